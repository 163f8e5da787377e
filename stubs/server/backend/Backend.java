// Stand-in for the app's own backend (the service AppConstants.baseUrl names): a small JDK HTTP
// server on 127.0.0.1 with in-memory shops loaded from demo-shops.json.
package backend;

import com.shopify.buy3.GraphClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers HTTP requests from JSON state held in memory: loadData reads the shop file once, lays
 * each shop's config over the defaults and sends the customers of Shopify shops to GraphClient.
 * Each request is recorded in requests and then routed while this object's lock is held. The
 * exchange is kept in a field during routing so that signed() can rebuild the requested URL.
 * Endpoints read and change the shared JSON in place, so registrations, pushes and carts last for
 * the life of the server. A Fail becomes its own status code and any other exception becomes 500.
 */
public class Backend {

    private static final String[] DAYS =
            {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

    private final HttpServer server;
    private final JSONObject data;
    private final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpExchange exchange; // the request being routed

    /** An HTTP error answered as {"status":"error","message":...}. */
    private static class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private Backend(int port, JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server with a fresh copy of the demo data; port 0 picks a free port. */
    public static Backend start(int port) throws IOException {
        try {
            return new Backend(port, loadData());
        } catch (JSONException e) {
            throw new IOException("Bad demo data: " + e.getMessage(), e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** The live data of one shop (config, home, products, customers, areas, pushes...), or null. */
    public JSONObject shop(String appId) {
        return data.optJSONObject("shops").optJSONObject(appId);
    }

    /** The live list of store profiles served by /v1/stores. */
    public JSONArray stores() {
        return data.optJSONArray("stores");
    }

    /**
     * Every request received, oldest first: {method, path, query (raw, "" if none),
     * params {name: value}, body (raw text), authorization (header, "" if none)}. A copy taken under
     * the list's lock, as the server thread appends to it.
     */
    public List<JSONObject> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(backend.baseUrl());
    }

    // ---- data ----

    private static JSONObject loadData() throws IOException, JSONException {
        File file = new File(System.getProperty("backend.data", "stubs/server/demo-shops.json"));
        InputStream in = file.isFile() ? new FileInputStream(file)
                : Backend.class.getResourceAsStream("/demo-shops.json");
        if (in == null) throw new IOException("demo-shops.json not found");
        JSONObject data;
        try {
            data = new JSONObject(read(in));
        } finally {
            in.close();
        }
        // Each shop's config is laid over the default config
        JSONObject defaults = data.getJSONObject("defaults").getJSONObject("config");
        JSONObject shops = data.getJSONObject("shops");
        for (Iterator<String> it = shops.keys(); it.hasNext(); ) {
            JSONObject shop = shops.getJSONObject(it.next());
            JSONObject config = new JSONObject(defaults.toString());
            merge(config, shop.optJSONObject("config"));
            shop.put("config", config);
            JSONArray customers = list(shop, "customers");
            for (int i = 0; i < customers.length(); i++) toShopify(shop, customers.getJSONObject(i));
        }
        return data;
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        if (from == null) return;
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = from.get(key);
            if (value instanceof JSONObject && into.optJSONObject(key) != null) {
                merge(into.getJSONObject(key), (JSONObject) value);
            } else {
                into.put(key, value);
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith("/img/")) {
            image(ex);
            return;
        }
        int code = 200;
        JSONObject answer;
        try {
            String body = read(ex.getRequestBody());
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> params = parseQuery(query);
            JSONObject record = new JSONObject();
            record.put("method", ex.getRequestMethod());
            record.put("path", ex.getRequestURI().getPath());
            record.put("query", query == null ? "" : query);
            record.put("params", new JSONObject(params));
            record.put("body", body);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            record.put("authorization", auth == null ? "" : auth);
            requests.add(record);
            synchronized (this) {
                exchange = ex;
                answer = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), params, body);
            }
        } catch (Fail f) {
            code = f.code;
            answer = error(f.getMessage());
        } catch (Exception e) {
            code = 500;
            answer = error(String.valueOf(e.getMessage()));
        }
        // The demo data names its images on 127.0.0.1 without a port: they are served here.
        String text = answer.toString().replace("http:\\/\\/127.0.0.1\\/img\\/", baseUrl().replace("/", "\\/") + "\\/img\\/");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A placeholder picture: a 32x32 PNG of one colour, chosen from the image's name. */
    private static void image(HttpExchange ex) throws IOException {
        int rgb = ex.getRequestURI().getPath().hashCode() & 0x7F7F7F | 0x404040;
        byte[] row = new byte[1 + 32 * 3];
        for (int x = 0; x < 32; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(pixels)) {
            for (int y = 0; y < 32; y++) z.write(row);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(png, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(32).putInt(32).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream out = ex.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "error").put("message", message);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private JSONObject route(String method, String path, Map<String, String> params, String body)
            throws Fail, JSONException {
        boolean post = method.equals("POST");
        if (path.startsWith("/v1/stores")) {
            if (post && path.endsWith("/passcode")) return passcode(path, parseBody(body));
            if (post) throw new Fail(405, "Method not allowed");
            return stores(path, params);
        }
        // Product reviews and recurring orders (the body of the last one names the shop by its domain)
        if (path.equals("/getRecurringOrderBodyFormat") && post) return recurringBody(parseBody(body));
        JSONObject json = post && !path.equals("/v1/cart") ? parseBody(body) : new JSONObject();
        String appId = params.containsKey("appid") ? params.get("appid") : json.optString("appid");
        JSONObject shop = shop(appId);
        if (shop == null) throw new Fail(404, "Unknown app: " + appId);

        if (path.equals("/v1/config") && !post) return shop.getJSONObject("config");
        if (path.equals("/v1/home") && !post) return home(shop);
        if (path.equals("/v1/login") && post) return login(shop, json);
        if (path.equals("/v1/register") && post) return register(shop, json);
        if (path.equals("/v4/login/fb") && post) return fbLogin(shop, json);
        if (path.equals("/v1/products") && !post) return products(shop, params);
        if (path.startsWith("/v1/products/") && !post) {
            JSONObject product = product(shop, path.substring("/v1/products/".length()));
            if (product == null) throw new Fail(404, "No such product");
            return new JSONObject().put("product", product);
        }
        if (path.equals("/v1/areas") && !post) return areas(shop);
        if (path.equals("/v1/timeslots") && !post) return timeslots(shop, params);
        if (path.equals("/v1/push") && post) return push(shop, json);
        if (path.equals("/v1/reviews") && !post) return reviews(shop, params);
        if (path.equals("/get_recurring_order_info") && !post) return recurringInfo(shop, params);
        if (path.equals("/v4/analytics/fetchAll") && !post && signed(appId)) return success().put("data", analytics(shop));
        if (path.equals("/fetch_shopify_article") && !post) return articles(shop, params);
        if (path.equals("/trackShopifyLeads")) {
            shop.put("leads", shop.optInt("leads") + 1);
            return success();
        }
        // KartRocket web cart: session page and cart post (form field payload=<JSON>)
        if (path.equals("/v1/session")) return success();
        if (path.equals("/v1/cart") && post) {
            shop.put("webCart", parseBody(body.startsWith("payload=") ? body.substring(8) : body));
            return success();
        }
        // Delivery method (TelrivelHost): local delivery by zipcode, store pickup and its calendar
        if (path.equals("/delivery_options") && post) return deliveryOptions(shop, params, json);
        if (path.equals("/telrivel/store_pickup/fetchcalendar") && !post) return pickupCalendar(shop, params);
        throw new Fail(404, "Not found: " + method + " " + path);
    }

    private static JSONObject parseBody(String body) throws Fail {
        if (body.trim().isEmpty()) return new JSONObject();
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new Fail(400, "Body is not JSON");
        }
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("status", "success");
    }

    private static JSONArray list(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        return a != null ? a : new JSONArray();
    }

    // ---- endpoints ----

    /** Home data; product ids in sections of types 2 and 11 are replaced by the product JSON. */
    private JSONObject home(JSONObject shop) throws JSONException {
        JSONObject home = new JSONObject(shop.getJSONObject("home").toString());
        JSONObject pages = home.getJSONObject("pages");
        for (Iterator<String> it = pages.keys(); it.hasNext(); ) {
            JSONArray sections = list(pages.getJSONObject(it.next()), "sections");
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.getJSONObject(i);
                int type = section.optInt("type");
                if (type != 2 && type != 11) continue;
                JSONArray items = list(section, "items");
                JSONArray products = new JSONArray();
                for (int j = 0; j < items.length(); j++) {
                    Object item = items.get(j);
                    JSONObject product = item instanceof String ? product(shop, (String) item) : (JSONObject) item;
                    if (product != null) products.put(product);
                }
                section.put("items", products);
            }
        }
        return home;
    }

    /** The product with this id or handle, or null. */
    private static JSONObject product(JSONObject shop, String id) throws JSONException {
        JSONArray products = list(shop, "products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (p.optString("id").equals(id) || p.optString("handle").equals(id)) return p;
        }
        return null;
    }

    /** Filters by collection (handle or id) and by keyword in the title; both optional. */
    private static JSONObject products(JSONObject shop, Map<String, String> params) throws JSONException {
        String collection = params.get("collection");
        String handle = collection;
        JSONArray collections = list(shop, "collections");
        for (int i = 0; i < collections.length(); i++) {
            if (collections.getJSONObject(i).optString("id").equals(collection)) {
                handle = collections.getJSONObject(i).optString("handle");
            }
        }
        String q = params.containsKey("q") ? params.get("q").toLowerCase(Locale.ROOT) : null;
        JSONArray all = list(shop, "products");
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (collection != null) {
                String in = list(p, "collections").toString();
                if (!in.contains("\"" + collection + "\"") && !in.contains("\"" + handle + "\"")) continue;
            }
            if (q != null && !p.optString("title").toLowerCase(Locale.ROOT).contains(q)) continue;
            found.put(p);
        }
        return new JSONObject().put("products", found);
    }

    private JSONObject stores(String path, Map<String, String> params) throws JSONException {
        JSONArray all = list(data, "stores");
        JSONArray found = new JSONArray();
        String appId = path.startsWith("/v1/stores/") ? path.substring("/v1/stores/".length()) : null;
        String q = params.containsKey("q") ? params.get("q") : "";
        for (int i = 0; i < all.length(); i++) {
            JSONObject store = all.getJSONObject(i);
            boolean match = appId != null ? store.optString("app_id").equals(appId)
                    : store.optString("name").toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT));
            // A store's passcode stays here: the app sends what was typed to passcode()
            if (match) found.put(new JSONObject(store.toString()).put("passcode", null));
        }
        JSONObject answer = new JSONObject().put("stores", found);
        if (appId == null) answer.put("q", q);
        return answer;
    }

    /** POST /v1/stores/<app id>/passcode {"passcode"}: success for the store's own passcode, else 403. */
    private JSONObject passcode(String path, JSONObject body) throws Fail, JSONException {
        String appId = path.substring("/v1/stores/".length(), path.length() - "/passcode".length());
        JSONArray all = list(data, "stores");
        for (int i = 0; i < all.length(); i++) {
            JSONObject store = all.getJSONObject(i);
            if (store.optString("app_id").equals(appId) && !store.optString("passcode").isEmpty()
                    && store.optString("passcode").equals(body.optString("passcode"))) return success();
        }
        throw new Fail(403, "Wrong passcode");
    }

    private static JSONObject findCustomer(JSONObject shop, String email) throws JSONException {
        JSONArray customers = list(shop, "customers");
        for (int i = 0; i < customers.length(); i++) {
            if (customers.getJSONObject(i).optString("email").equalsIgnoreCase(email.trim())) {
                return customers.getJSONObject(i);
            }
        }
        return null;
    }

    /** The customer answer of login/register: the stored customer without its password. */
    private static JSONObject customerAnswer(JSONObject c) throws JSONException {
        JSONObject customer = new JSONObject(c.toString());
        customer.remove("password");
        JSONArray addresses = list(customer, "addresses");
        customer.put("addresses", addresses);
        if (addresses.length() > 0) customer.put("default_address", addresses.getJSONObject(0));
        return success().put("customer", customer);
    }

    private static JSONObject login(JSONObject shop, JSONObject body) throws Fail, JSONException {
        JSONObject c = findCustomer(shop, body.optString("email"));
        if (c == null || !c.optString("password").equals(body.optString("password"))) {
            throw new Fail(401, "Invalid credentials");
        }
        return customerAnswer(c);
    }

    private static JSONObject register(JSONObject shop, JSONObject body) throws Fail, JSONException {
        String email = body.optString("email").trim();
        String password = body.optString("password");
        if (email.isEmpty() || password.isEmpty()) throw new Fail(400, "Email and password are required");
        if (findCustomer(shop, email) != null) throw new Fail(409, "Email already registered");
        return customerAnswer(addCustomer(shop, email, password,
                body.optString("first_name"), body.optString("last_name"), body.optString("phone")));
    }

    private static JSONObject addCustomer(JSONObject shop, String email, String password,
                                          String firstName, String lastName, String phone) throws JSONException {
        JSONArray customers = list(shop, "customers");
        long id = 1;
        for (int i = 0; i < customers.length(); i++) {
            id = Math.max(id, customers.getJSONObject(i).optLong("id") + 1);
        }
        JSONObject c = new JSONObject()
                .put("id", String.valueOf(id)).put("customer_id", String.valueOf(id))
                .put("email", email).put("password", password)
                .put("first_name", firstName).put("last_name", lastName).put("phone", phone)
                .put("tags", new JSONArray()).put("note", "").put("addresses", new JSONArray());
        customers.put(c);
        shop.put("customers", customers);
        toShopify(shop, c);
        return c;
    }

    /**
     * A Shopify shop's customers are Shopify customers too: each one goes to the Shopify
     * stand-in, as the real backend puts them in the shop through Shopify's Admin API.
     */
    private static void toShopify(JSONObject shop, JSONObject customer) {
        JSONObject constants = shop.optJSONObject("config").optJSONObject("constants");
        if (constants != null && constants.optString("platform").equals("Shopify")) {
            GraphClient.adminUpsertCustomer(constants.optString("shopDomain"), customer);
        }
    }

    /** Social login: answers the customer's password, registering the customer on the fly. */
    private static JSONObject fbLogin(JSONObject shop, JSONObject body) throws Fail, JSONException {
        String email = body.optString("email").trim();
        if (email.isEmpty()) throw new Fail(400, "Email is required");
        JSONObject c = findCustomer(shop, email);
        if (c == null) {
            String password = "fb-" + UUID.randomUUID().toString().substring(0, 12);
            c = addCustomer(shop, email, password, body.optString("firstname"), body.optString("lastname"), "");
        }
        return success().put("data", c.optString("password"));
    }

    private static JSONObject areas(JSONObject shop) throws JSONException {
        JSONArray areas = list(shop, "areas");
        JSONArray names = new JSONArray();
        for (int i = 0; i < areas.length(); i++) {
            names.put(new JSONObject().put("name", areas.getJSONObject(i).optString("name")));
        }
        return new JSONObject().put("areas", names);
    }

    /**
     * Slots of the area (or of the shop when no area is given) for the weekday of the date,
     * taken in this JVM's time zone: the weekday's list, else the "default" list.
     */
    private static JSONObject timeslots(JSONObject shop, Map<String, String> params) throws Fail, JSONException {
        long seconds;
        try {
            seconds = Long.parseLong(params.get("date"));
        } catch (NumberFormatException e) {
            throw new Fail(400, "Bad date");
        }
        String areaName = params.containsKey("area") ? params.get("area") : "";
        JSONObject slots = shop.optJSONObject("slots");
        if (!areaName.isEmpty()) {
            slots = null;
            JSONArray areas = list(shop, "areas");
            for (int i = 0; i < areas.length(); i++) {
                if (areas.getJSONObject(i).optString("name").equals(areaName)) {
                    slots = areas.getJSONObject(i).optJSONObject("slots");
                }
            }
            if (slots == null) throw new Fail(404, "Unknown area: " + areaName);
        }
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(seconds * 1000);
        String weekday = DAYS[day.get(Calendar.DAY_OF_WEEK) - 1];
        JSONArray found = slots == null ? new JSONArray()
                : slots.has(weekday) ? list(slots, weekday) : list(slots, "default");
        return new JSONObject().put("slots", found);
    }

    /**
     * App analytics of a shop, computed from its products, customers and the demo counters of its
     * "analytics" object (views, wishlist, cart and sold counts per product id, searches per
     * keyword, sessions, installs, checkout clicks, orders, returning customers, campaign and
     * push sales). A shop without counters answers zeros and empty rankings.
     */
    private static JSONObject analytics(JSONObject shop) throws JSONException {
        JSONObject counters = shop.optJSONObject("analytics");
        if (counters == null) counters = new JSONObject();
        JSONObject views = counters.optJSONObject("views");
        JSONObject wishlist = counters.optJSONObject("wishlist");
        JSONObject cart = counters.optJSONObject("cart");
        JSONObject sold = counters.optJSONObject("sold");
        double sales = 0, abandoned = 0;
        JSONArray products = list(shop, "products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            String id = p.optString("id");
            int soldCount = count(sold, id);
            sales += soldCount * p.optDouble("price", 0);
            abandoned += Math.max(0, count(cart, id) - soldCount) * p.optDouble("price", 0);
        }
        int orders = counters.optInt("orders");
        int customers = list(shop, "customers").length();
        JSONObject settings = shop.getJSONObject("config").optJSONObject("settings");
        String currency = settings == null ? "" : settings.optString("currencySymbol");

        JSONObject data = new JSONObject()
                .put("currency_format", currency + "{{amount}}")
                .put("total_sales_from_campaign", counters.optDouble("campaign_sales", 0))
                .put("mobile_session_count", counters.optInt("sessions"))
                .put("abandoned_cart_value", round(abandoned))
                .put("total_wishlist_count", total(wishlist))
                .put("total_sales_from_push_notifications", counters.optDouble("push_sales", 0))
                .put("total_orders", orders)
                .put("total_sales", round(sales))
                .put("return_customer_rate", customers == 0 ? 0 : counters.optInt("returning_customers") * 100 / customers)
                .put("average_order_value", orders == 0 ? 0 : round(sales / orders))
                .put("total_installs", counters.optInt("installs"));
        data.put("app_funnel", new JSONObject()
                .put("most_product_visited_count", total(views))
                .put("add_to_cart_products_count", total(cart))
                .put("checkout_click_count", counters.optInt("checkout_clicks"))
                .put("order_data_count", orders));
        // Viewed products carry title and handle, each with the count; the other rankings key/doc_count
        JSONArray viewed = new JSONArray();
        for (String id : ranking(shop, views, true)) {
            JSONObject p = product(shop, id);
            viewed.put(new JSONObject().put("label", p.optString("title")).put("label_doc_count", count(views, id))
                    .put("handle", p.optString("handle")).put("handle_doc_count", count(views, id)));
        }
        data.put("most_visited_products", viewed);
        data.put("most_favorite_product", keyCounts(shop, wishlist, true));
        data.put("most_added_cart_products", keyCounts(shop, cart, true));
        data.put("top_sold_products", keyCounts(shop, sold, true));
        data.put("products_by_keyword_chart", keyCounts(shop, counters.optJSONObject("searches"), false));
        return data;
    }

    private static int count(JSONObject counts, String key) {
        return counts == null ? 0 : counts.optInt(key);
    }

    private static int total(JSONObject counts) {
        int sum = 0;
        for (Iterator<String> it = counts == null ? Collections.<String>emptyIterator() : counts.keys(); it.hasNext(); ) {
            sum += counts.optInt(it.next());
        }
        return sum;
    }

    private static double round(double money) {
        return Math.round(money * 100) / 100.0;
    }

    /** The keys by count, highest first; with byProduct the keys are product ids and unknown ones are left out. */
    private static List<String> ranking(JSONObject shop, JSONObject counts, boolean byProduct) throws JSONException {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = counts == null ? Collections.<String>emptyIterator() : counts.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!byProduct || product(shop, key) != null) keys.add(key);
        }
        keys.sort((a, b) -> counts.optInt(b) - counts.optInt(a));
        return keys;
    }

    /** [{key, doc_count}] by count, highest first; a product's key is its title. */
    private static JSONArray keyCounts(JSONObject shop, JSONObject counts, boolean byProduct) throws JSONException {
        JSONArray entries = new JSONArray();
        for (String key : ranking(shop, counts, byProduct)) {
            String name = byProduct ? product(shop, key).optString("title") : key;
            entries.put(new JSONObject().put("key", name).put("doc_count", counts.optInt(key)));
        }
        return entries;
    }

    /**
     * True when the request's Authorization is the app's signature of the URL it asked for
     * (Base64 of HMAC-SHA256 over the URL, keyed with the app id, as AppUtils.sign makes it);
     * else the request is refused.
     */
    private boolean signed(String appId) throws Fail {
        String query = exchange.getRequestURI().getRawQuery();
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath()
                + (query == null ? "" : "?" + query);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appId.isEmpty() ? new byte[1] : appId.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(url.getBytes(StandardCharsets.UTF_8)));
            if (signature.equals(exchange.getRequestHeaders().getFirst("Authorization"))) return true;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new Fail(401, "Authorization is not the signature of the URL");
    }

    /**
     * Articles of the shop's blogs: those with the article handle ("handle"), else all of the blog
     * named by "blog_handle" or by id ("blogId"); an unknown blog is not found.
     */
    private static JSONObject articles(JSONObject shop, Map<String, String> params) throws Fail, JSONException {
        JSONArray blogs = list(shop, "blogs");
        JSONArray found = new JSONArray();
        for (int i = 0; i < blogs.length(); i++) {
            JSONObject blog = blogs.getJSONObject(i);
            JSONArray articles = list(blog, "articles");
            if (params.containsKey("handle")) {
                for (int j = 0; j < articles.length(); j++) {
                    if (articles.getJSONObject(j).optString("handle").equals(params.get("handle"))) {
                        found.put(articles.getJSONObject(j));
                    }
                }
            } else if (params.containsKey("blog_handle") ? blog.optString("handle").equals(params.get("blog_handle"))
                    : blog.optString("id").equals(params.get("blogId"))) {
                return new JSONObject().put("articles", articles);
            }
        }
        if (!params.containsKey("handle")) throw new Fail(404, "No such blog");
        return new JSONObject().put("articles", found);
    }

    private static JSONObject push(JSONObject shop, JSONObject body) throws Fail, JSONException {
        if (body.optString("title").isEmpty() || body.optString("message").isEmpty()) {
            throw new Fail(400, "Title and message are required");
        }
        JSONArray pushes = list(shop, "pushes");
        pushes.put(new JSONObject().put("title", body.optString("title"))
                .put("message", body.optString("message")).put("url", body.optString("url")));
        shop.put("pushes", pushes);
        return success();
    }

    // ---- product reviews and recurring orders ----

    /** A product's reviews, 10 a page (page from 1), with their average rating and count. */
    private static JSONObject reviews(JSONObject shop, Map<String, String> params) throws JSONException {
        JSONArray all = list(shop, "reviews");
        List<JSONObject> found = new ArrayList<>();
        double sum = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject review = all.getJSONObject(i);
            if (!review.optString("product_id").equals(params.get("productid"))) continue;
            found.add(review);
            sum += review.optDouble("rating");
        }
        int page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1")));
        JSONArray reviews = new JSONArray();
        for (int i = (page - 1) * 10; i < Math.min(found.size(), page * 10); i++) reviews.put(found.get(i));
        String rating = String.format(Locale.US, "%.1f", found.isEmpty() ? 0 : sum / found.size());
        return new JSONObject().put("rating", rating).put("review_count", String.valueOf(found.size()))
                .put("reviews", reviews);
    }

    /** The recurring plan of the product's type, with the shop's token and Shopify domain; "failure" without one. */
    private static JSONObject recurringInfo(JSONObject shop, Map<String, String> params) throws JSONException {
        JSONObject recurring = shop.optJSONObject("recurring");
        JSONArray plans = recurring == null ? new JSONArray() : list(recurring, "plans");
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = new JSONObject(plans.getJSONObject(i).toString());
            if (!list(plan, "product_types").toString().contains("\"" + params.get("product_type") + "\"")) continue;
            plan.remove("product_types");
            plan.put("csrf_token", recurring.getString("csrf_token"));
            plan.put("shop_url", shop.getJSONObject("config").getJSONObject("constants").getString("shopDomain"));
            return success().put("data", plan);
        }
        return new JSONObject().put("status", "failure").put("message", "No subscription for this product");
    }

    /**
     * The recurring checkout of a cart: its page and the form body of its subscription lines (those
     * whose attributes carry the shop's token) with the customer's fields.
     */
    private JSONObject recurringBody(JSONObject json) throws Fail, JSONException {
        JSONObject shop = null;
        for (Iterator<String> it = data.getJSONObject("shops").keys(); it.hasNext(); ) {
            JSONObject s = data.getJSONObject("shops").getJSONObject(it.next());
            if (s.getJSONObject("config").getJSONObject("constants").optString("storeDomain")
                    .equals(json.optString("domain"))) shop = s;
        }
        JSONObject recurring = shop == null ? null : shop.optJSONObject("recurring");
        if (recurring == null) throw new Fail(404, "No recurring orders for " + json.optString("domain"));
        String token = recurring.getString("csrf_token");
        JSONObject bold = json.optJSONObject("bold_subscription_object");
        if (bold == null || !token.equals(bold.optString("csrf_token"))) throw new Fail(403, "Invalid token");
        StringBuilder form = new StringBuilder();
        JSONObject plan = null;
        JSONObject cart = json.optJSONObject("cart_object");
        JSONArray lines = cart == null ? new JSONArray() : list(cart, "lines");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject attributes = line.optJSONObject("attributes");
            if (attributes == null || !token.equals(attributes.optString("csrf_token"))) continue;
            plan = attributes;
            form.append("&product_id[]=").append(encode(line.optString("productId")))
                    .append("&variant_id[]=").append(encode(line.optString("variantId")))
                    .append("&quantities[]=").append(line.optInt("quantity", 1));
        }
        if (plan == null) throw new Fail(400, "No subscription items in the cart");
        for (String key : new String[]{"frequency_num", "frequency_type", "frequency_type_text", "total_recurrences", "group_id"}) {
            form.append('&').append(key).append('=').append(encode(plan.optString(key)));
        }
        JSONObject customer = json.optJSONObject("customer_object");
        for (Iterator<String> it = customer == null ? Collections.<String>emptyIterator() : customer.keys(); it.hasNext(); ) {
            String key = it.next();
            form.append('&').append(key).append('=').append(encode(customer.optString(key)));
        }
        String shopUrl = shop.getJSONObject("config").getJSONObject("constants").getString("shopDomain");
        return success().put("url", "https://recurringcheckout.com/s/" + shopUrl.replace(".myshopify.com", "")
                + "/checkout/recurring_cart?shop_url=" + shopUrl).put("body", form.substring(1));
    }

    private static String encode(String value) {
        try {
            return java.net.URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- delivery method: the shop's "delivery" (zipcodes, slots by weekday, blackouts, lead
    // days) and "pickup" (stores with opening hours, pickup hours, disabled dates) ----

    private static JSONObject deliveryOptions(JSONObject shop, Map<String, String> params, JSONObject body)
            throws Fail, JSONException {
        String method = params.containsKey("method_name") ? params.get("method_name") : "";
        if (method.equals("store_pickup")) {
            JSONObject pickup = shop.optJSONObject("pickup");
            JSONArray stores = pickup == null || !"1".equals(params.get("page")) ? new JSONArray() : list(pickup, "stores");
            return success().put("locations", stores)
                    .put("calendar", new JSONObject().put("minDate", day(Calendar.getInstance())));
        }
        if (!method.equals("local_delivery")) throw new Fail(400, "Unknown method: " + method);
        JSONObject delivery = shop.optJSONObject("delivery");
        String zipcode = body.optString("pincode").trim();
        if (delivery == null || !list(delivery, "zipcodes").toString().contains("\"" + zipcode + "\"")) {
            return new JSONObject().put("status", "failure").put("message", "We do not deliver to " + zipcode + " yet.");
        }
        JSONObject slots = delivery.optJSONObject("slots");
        JSONArray blackouts = list(delivery, "blackouts");
        JSONObject days = new JSONObject().put("blackouts", blackouts);
        for (String weekday : DAYS) {
            days.put(weekday, new JSONObject().put("slots", new JSONObject().put("slots", list(slots, weekday))));
        }
        // The first day after the lead days that has slots and is not blacked out
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, delivery.optInt("lead_days"));
        for (int i = 0; i < 14 && (list(slots, DAYS[date.get(Calendar.DAY_OF_WEEK) - 1]).length() == 0
                || blackouts.toString().contains(day(date))); i++) {
            date.add(Calendar.DATE, 1);
        }
        String weekday = DAYS[date.get(Calendar.DAY_OF_WEEK) - 1];
        JSONArray minDateSlots = new JSONArray();
        for (int i = 0; i < list(slots, weekday).length(); i++) {
            JSONObject slot = list(slots, weekday).getJSONObject(i);
            minDateSlots.put(new JSONObject().put("day_of_week", weekday)
                    .put("available_from", slot.optString("from")).put("available_until", slot.optString("until")));
        }
        return success()
                .put("locations", new JSONObject().put("id", delivery.optString("location_id")).put("delivery", days))
                .put("calendar", new JSONObject().put("minDate", day(date)).put("minDateSlots", minDateSlots));
    }

    /** A store's pickup hours for each weekday and its disabled dates ([year, month from 0, day]). */
    private static JSONObject pickupCalendar(JSONObject shop, Map<String, String> params) throws JSONException {
        JSONObject pickup = shop.optJSONObject("pickup");
        JSONArray stores = pickup == null ? new JSONArray() : list(pickup, "stores");
        for (int i = 0; i < stores.length(); i++) {
            if (!stores.getJSONObject(i).optString("id").equals(params.get("store_id"))) continue;
            JSONArray daysOfWeek = new JSONArray();
            for (String weekday : DAYS) {
                daysOfWeek.put(new JSONObject().put("day", weekday).put("timeInterval", list(pickup, "pickup_hours")));
            }
            return success().put("calendar", new JSONObject()
                    .put("daysOfWeek", daysOfWeek).put("disabled", list(pickup, "disabled")));
        }
        return new JSONObject().put("status", "failure").put("message", "Unknown store: " + params.get("store_id"));
    }

    private static String day(Calendar date) {
        return String.format(Locale.ROOT, "%1$tY-%1$tm-%1$td", date);
    }
}
