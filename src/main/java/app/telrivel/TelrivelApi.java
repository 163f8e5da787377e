/*
 * Talks to the pickup and local-delivery backend and the shop cart, turning JSON responses into
 * DeliveryCalendar, StoreLocation, DaySlots or Product objects for an ApiCallback. Each fetch
 * method reports a "failure" status through onError with the server message and transport errors
 * as onError("generic"). In every other case it calls onSuccess, even if parsing stopped partway,
 * so callers may get partly filled results. Checkout runs startCheckout, then createCartToken,
 * then sendCheckoutUpdate, with the static host carrying state between them. That path never calls
 * onError and reports a missing token as an empty string.
 */
package app.telrivel;

import android.util.Log;

import app.catalog.data.remote.shopify.CartApi;
import app.catalog.data.network.ApiCallback;
import app.catalog.data.network.ApiClient;
import app.catalog.model.AppConstants;
import app.catalog.model.PriceTier;
import app.catalog.model.Product;
import com.qualaro.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelrivelApi {

    /**
     * Shared pattern used both to parse the server's minDate values and to format blackout dates
     * into the same yyyy-MM-dd strings.
     */
    final static SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyy-MM-dd");
    // Browser user agent sent with the cart requests
    static JSONObject headers = null;
    /**
     * Set by startCheckout and read by sendCheckoutUpdate for the checkout method and selected
     * store; it is null until startCheckout has run.
     */
    static TelrivelHost host = null;
    /**
     * Copied into the note of every DaySlots built by fetchStoreCalendar; it is null until
     * assigned.
     */
    static public String defaultNote;

    static {
        try {
            // A JSONException here is only logged, leaving headers null for the add-to-cart
            // requests.
            TelrivelApi.headers = new JSONObject("{'User-Agent': 'Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_5) "+
                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.99 Safari/537.36'}");
        }catch (JSONException ex){
            ex.printStackTrace();
        }
    }

    public static class StoreLocation {
        String companyName = "", addressLine1 = "", addressLine2 = "", city = "", country = "", id = "", state = "";
        /**
         * Unlike the other fields, postalCode has no empty-string default and is null until
         * setPostalCode runs.
         */
        String postalCode;
        /**
         * Created lazily by addOpeningHour, so a location whose opening_hours array is empty keeps
         * this null.
         */
        List<OpeningHour> openingHours;

        public String getAddressLine1() { return this.addressLine1; }
        public String getAddressLine2() { return this.addressLine2; }
        public String getCity() { return this.city; }
        public String getCompanyName() { return this.companyName; }
        public String getCountry() { return this.country; }
        public String getId() { return this.id; }
        public String getPostalCode() { return this.postalCode; }
        public String getState() { return this.state; }

        public void setAddressLine1(String l) { this.addressLine1 = l; }
        public void setAddressLine2(String l) { this.addressLine2 = l; }
        public void setCity(String city) { this.city = city; }
        public void setCompanyName(String company) { this.companyName = company; }
        public void setCountry(String country) { this.country = country; }
        public void setId(String id) { this.id = id; }
        public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
        public void setState(String s) { this.state = s; }
        public void setTimezone(String tz) {  }

        public void addOpeningHour(OpeningHour hour){
            if(this.openingHours == null){
                this.openingHours = new ArrayList<>();
            }
            this.openingHours.add(hour);
        }
    }

    private static class OpeningHour{
        String day;
        Boolean closed = false;

        private OpeningHour(String day, String hours, Boolean closed){
            this.day = day;
            this.closed = closed;
        }
    }

    /**
     * One weekday's time windows as display strings plus a note. The note holds defaultNote for
     * store calendars and the location id for local delivery.
     */
    public static class DaySlots{
        String day, note;
        List<String> slots;

        public DaySlots(){
            // Starts with an empty list and empty note, so getSlots and getNote return non-null
            // values until replaced.
            this.slots = new ArrayList<>();
            this.note = "";
        }

        public void setSlots(List<String> slots){
            this.slots = slots;
        }

        public String getDay() { return this.day; }
        public List<String> getSlots() { return this.slots; }
        public String getNote() { return this.note; }
        public void setDay(String day) { this.day = day; }
        public void setNote(String n) { this.note = n; }
    }

    /**
     * Result type for fetchStoreCalendar, fetchStoreLocations and fetchDeliveryOptions. Each fills
     * only what its endpoint provides, and minDate and minDateSlots stay null when not parsed.
     */
    public static class DeliveryCalendar{
        public Date minDate;
        public List<StoreLocation> stores;
        public List<DaySlots> days;
        public List<String> blackouts;
        public DaySlots minDateSlots;

        /**
         * The lists start empty, so consumers can iterate them even after a parse failure left
         * them unfilled.
         */
        public DeliveryCalendar(){
            this.stores = new ArrayList<>();
            this.days = new ArrayList<>();
            this.blackouts = new ArrayList<>();
        }
    }

    /**
     * Fetches one store's weekly calendar. daysOfWeek entries become DaySlots holding the raw
     * timeInterval values. Entries in "disabled" become yyyy-MM-dd blackout strings.
     */
    public static void fetchStoreCalendar(String storeId, final ApiCallback<DeliveryCalendar> callback){
        String url = AppConstants.baseUrl + "/telrivel/store_pickup/fetchcalendar?domain=" + AppConstants.shopDomain
                + "&appid=" + AppConstants.appId + "&store_id=" + storeId;
        ApiClient.get(url, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                DeliveryCalendar deliveryCalendar = new DeliveryCalendar();
                try {
                    String status = response.getString("status");

                    // A failure status stops parsing and reports the server's message; any other
                    // status value is treated as success.
                    if(status.equals("failure")){
                        callback.onError(response.getString("message"));
                        return;
                    }

                    JSONObject calendar = response.getJSONObject("calendar");
                    JSONArray daysOfWeek = calendar.getJSONArray("daysOfWeek");

                    for(int i = 0; i < daysOfWeek.length(); i++){
                        List<String> slots = new ArrayList<>();
                        DaySlots daySlots = new DaySlots();
                        daySlots.setDay(daysOfWeek.getJSONObject(i).getString("day"));
                        JSONArray timeIntervals = daysOfWeek.getJSONObject(i).getJSONArray("timeInterval");

                        for(int j = 0; j < timeIntervals.length(); j++){
                            // Each interval is kept as String.valueOf of the JSON value, so a
                            // nested array or object appears in its JSON text form.
                            String hours = String.valueOf(timeIntervals.get(j));
                            slots.add(hours);
                        }

                        daySlots.setNote(defaultNote);
                        daySlots.setSlots(slots);
                        deliveryCalendar.days.add(daySlots);
                    }

                    JSONArray blackouts = calendar.getJSONArray("disabled");

                    for(int j = 0; j < blackouts.length(); j++){
                        // Each blackout is parsed in its own try, so one malformed entry is
                        // skipped without losing the rest.
                        try {
                            // Disabled dates arrive as "[year,month,day]"
                            String date = String.valueOf(blackouts.get(j));
                            date = date.replace("[", "");
                            date = date.replace("]", "");
                            String[] dateArr = date.split(",");

                            // Entries that do not split into exactly three comma-separated parts
                            // are dropped without notice.
                            if (dateArr.length == 3) {
                                // Calendar.getInstance starts from the current time; only the date
                                // part survives the yyyy-MM-dd formatting.
                                Calendar c = Calendar.getInstance();
                                c.set(Calendar.YEAR, Integer.parseInt(dateArr[0]));
                                // The month number goes straight into Calendar.MONTH, which counts
                                // from zero, so a month value of 0 yields January and 11 yields
                                // December.
                                c.set(Calendar.MONTH, Integer.parseInt(dateArr[1]));
                                c.set(Calendar.DATE, Integer.parseInt(dateArr[2]));
                                Date d = c.getTime();
                                String dateString = dateFormat.format(d);
                                deliveryCalendar.blackouts.add(dateString);
                            }
                        }catch(Exception ex){ ex.printStackTrace(); }
                    }
                }catch(Exception ex){ ex.printStackTrace(); }

                // Also runs after a parsing exception, handing over whatever was filled before it.
                callback.onSuccess(deliveryCalendar);
            }

            @Override
            public void onError(String error) {
                // The transport error text is replaced by the "generic" marker, which
                // CalendarCallback turns into the built-in error message.
                callback.onError("generic");
            }
        });
    }

    /**
     * Fetches one page of pickup locations into the stores list. days and blackouts stay empty on
     * this path.
     */
    public static void fetchStoreLocations(final ApiCallback<DeliveryCalendar> callback, final int page){
        try {
            final DeliveryCalendar deliveryCalendar = new DeliveryCalendar();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appid", AppConstants.appId);
            jsonObject.put("method_name", "store_pickup");

            String url = AppConstants.baseUrl + "/delivery_options?appid=" + AppConstants.appId + "&method_name=store_pickup&version=v2&page=" + page;
            ApiClient.post(url, jsonObject, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {

                    try {
                        String status = response.getString("status");

                        if (status.equals("failure")) {
                            callback.onError(response.getString("message"));
                            return;
                        }

                        JSONArray locations = response.getJSONArray("locations");

                        for (int i = 0; i < locations.length(); i++) {
                            StoreLocation storeLocation = new StoreLocation();
                            storeLocation.setId(locations.getJSONObject(i).getString("id"));
                            storeLocation.setCompanyName(locations.getJSONObject(i).getString("company_name"));
                            storeLocation.setAddressLine1(locations.getJSONObject(i).getString("address_line_1"));
                            storeLocation.setAddressLine2(locations.getJSONObject(i).getString("address_line_2"));
                            storeLocation.setCity(locations.getJSONObject(i).getString("city"));
                            storeLocation.setPostalCode(locations.getJSONObject(i).getString("postal_code"));
                            storeLocation.setCountry(locations.getJSONObject(i).getString("country"));
                            storeLocation.setTimezone(locations.getJSONObject(i).getString("timezone"));

                            // state is preferred over province; when neither key exists the state
                            // keeps its empty default.
                            if (locations.getJSONObject(i).has("state")) {
                                storeLocation.setState(locations.getJSONObject(i).getString("state"));
                            } else if (locations.getJSONObject(i).has("province")) {
                                storeLocation.setState(locations.getJSONObject(i).getString("province"));
                            }

                            JSONArray openingHours = locations.getJSONObject(i).getJSONArray("opening_hours");

                            for (int j = 0; j < openingHours.length(); j++) {
                                String day = openingHours.getJSONObject(j).getString("day");
                                String open = openingHours.getJSONObject(j).getString("open")
                                        + " - " + openingHours.getJSONObject(j).getString("close");
                                // getBoolean throws when closed is missing or not boolean. That
                                // aborts parsing of this and all later locations, but the stores
                                // already added are still delivered.
                                Boolean isClosed = openingHours.getJSONObject(j).getBoolean("closed");
                                storeLocation.addOpeningHour(new OpeningHour(day, open, isClosed));
                            }

                            deliveryCalendar.stores.add(storeLocation);
                        }

                        // minDate comes from the optional calendar object in yyyy-MM-dd form.
                        if (response.has("calendar")) {
                            String minDate = response.getJSONObject("calendar").getString("minDate");
                            deliveryCalendar.minDate = dateFormat.parse(minDate);
                        }
                        else {
                            deliveryCalendar.minDate = g.a.a.b_2.d().a();
                        }
                    }catch(Exception ex){ ex.printStackTrace(); }

                    // Also called after a parse failure, so the stores list may be partial.
                    callback.onSuccess(deliveryCalendar);
                }

                @Override
                public void onError(String error) {
                    callback.onError("generic");
                }
            });
        }catch(JSONException ex){
            ex.printStackTrace();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Checks a zipcode for local delivery. The single locations object supplies the id, stored as
     * the note of each parsed day, and a delivery object keyed by lowercase weekday name. The
     * calendar object supplies minDate and the earliest day's slots.
     */
    static void fetchDeliveryOptions(String zipcode, final ApiCallback<DeliveryCalendar> callback){
        try {
            final DeliveryCalendar deliveryCalendar = new DeliveryCalendar();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pincode", zipcode);
            String url = AppConstants.baseUrl + "/delivery_options?appid=" + AppConstants.appId + "&method_name=local_delivery";

            ApiClient.post(url, jsonObject, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {

                    try {
                        String status = response.getString("status");

                        if (status.equals("failure")) {
                            callback.onError(response.getString("message"));
                            return;
                        }

                        String locationId = response.getJSONObject("locations").getString("id");
                        JSONObject delivery = response.getJSONObject("locations").getJSONObject("delivery");
                        List<DaySlots> days = new ArrayList<>();

                        // Always adds seven entries in Sunday-to-Saturday order. A missing day
                        // object adds null. Missing slots add a DaySlots with its day set but an
                        // empty slot list and note.
                        for (String dayName : new String[]{"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"}) {
                            DaySlots daySlots = null;
                            try {
                                JSONObject day = delivery.getJSONObject(dayName);
                                daySlots = new TelrivelApi.DaySlots();
                                daySlots.setDay(dayName);
                                List<String> slots = new ArrayList<>();
                                JSONArray slotsArray = day.getJSONObject("slots").getJSONArray("slots");

                                for (int i = 0; i < slotsArray.length(); i++) {
                                    JSONObject slot = slotsArray.getJSONObject(i);
                                    String slot_str = "";

                                    try {
                                        // A slot lacking from or until leaves slot_str empty, so
                                        // the length check below skips it instead of adding a
                                        // partial string.
                                        slot_str = slot.getString("from") + " - " + slot.getString("until");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    if (slot_str.length() > 0)
                                        slots.add(slot_str);
                                }

                                daySlots.setNote(locationId);
                                daySlots.setSlots(slots);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            days.add(daySlots);
                        }

                        try {
                            // Built apart from days. Each slot overwrites the day, so it ends as
                            // the last slot's day_of_week. minDateSlots stays null when calendar
                            // or minDateSlots is absent.
                            JSONArray minDateSlots = response.getJSONObject("calendar").getJSONArray("minDateSlots");
                            DaySlots daySlots = new TelrivelApi.DaySlots();
                            List<String> slots = new ArrayList<>();

                            for (int i = 0; i < minDateSlots.length(); i++) {
                                JSONObject slot = minDateSlots.getJSONObject(i);
                                daySlots.setDay(slot.getString("day_of_week"));
                                String slot_str = "";

                                try {
                                    slot_str = slot.getString("available_from") + " - " + slot.getString("available_until");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                if (slot_str.length() > 0)
                                    slots.add(slot_str);
                            }

                            daySlots.setNote(locationId);
                            daySlots.setSlots(slots);
                            deliveryCalendar.minDateSlots = daySlots;
                        }catch(Exception e){
                            e.printStackTrace();
                        }

                        try {
                            List<String> blackouts = new ArrayList<>();

                            // Blackouts here are kept as String.valueOf of each raw entry, unlike
                            // fetchStoreCalendar, which reformats them.
                            for(int i = 0; i < delivery.getJSONArray("blackouts").length(); i++) {
                                blackouts.add(String.valueOf(delivery.getJSONArray("blackouts").get(i)));
                            }

                            // days and minDate share this try with blackouts. A missing blackouts
                            // array therefore leaves days at its empty default and minDate null,
                            // though the weekdays were parsed.
                            deliveryCalendar.blackouts = blackouts;
                            deliveryCalendar.days = days;

                            String minDateStr = response.getJSONObject("calendar").getString("minDate");
                            deliveryCalendar.minDate = dateFormat.parse(minDateStr);
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }

                    }catch(Exception ex){ ex.printStackTrace(); }

                    callback.onSuccess(deliveryCalendar);
                }

                @Override
                public void onError(String error) {
                    Log.d("Telrivel_Delivery", error);
                    callback.onError("generic");
                }
            });
        }catch(Exception e1){
            // Failing to build the request is reported as a generic error, whereas
            // fetchStoreLocations only logs it.
            e1.printStackTrace();
            callback.onError("generic");
        }
    }

    /**
     * Adds each product to the web cart with one add.js GET, keeping each returned line key as a
     * line item with empty properties. After the last answer it fetches the cart token and hands
     * over to sendCheckoutUpdate.
     */
    private static void createCartToken(List<Product> productList, final ApiCallback<String> callback){
        try {
            final String url = AppConstants.storeUrl + "/cart/add.js?id=%s&quantity=%d";
            // Number of add-to-cart requests still waiting for an answer
            final int[] pending = {0};
            final JSONArray lineItems = new JSONArray();
            Iterator<Product> iterator = productList.iterator();

            while (iterator.hasNext()) {
                Product product = iterator.next();
                String url2 = String.format(url, AppUtils.encodeId(product.variantId), product.quantity);

                // Forces HTTPS when storeUrl is plain HTTP.
                if (url2.contains("http://"))
                    url2 = url2.replace("http://", "https://");

                String finalUrl = url2;
                // Raised before each request and lowered in either callback; the step after the
                // requests runs only when it returns to zero.
                pending[0]++;

                ApiClient.get(finalUrl, TelrivelApi.headers, new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            String key = response.getString("key");

                            JSONObject lineItem = new JSONObject();
                            lineItem.put("key", key);
                            lineItem.put("properties", new JSONArray());
                            // A response without a key leaves that product out of the line items,
                            // but it still counts as answered.
                            lineItems.put(lineItem);
                        }catch(Exception ex){ ex.printStackTrace(); }

                        pending[0]--;

                        // Only a successful last answer leads here. If the last answer is an
                        // error, the onError branch ends the flow with an empty string even when
                        // earlier items were added.
                        if(pending[0] == 0){
                            CartApi.fetchToken(true, new ApiCallback<JSONObject>() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    try {
                                        // If the token response lacks a token, the exception is
                                        // only logged and the callback is not called.
                                        TelrivelApi.sendCheckoutUpdate(response.getString("token"), lineItems, callback);
                                    }catch(Exception ex){ ex.printStackTrace(); }
                                }

                                @Override
                                public void onError(String error) {
                                    // A failed token fetch still ends through onSuccess, with an
                                    // empty string meaning no token.
                                    callback.onSuccess("");
                                    Log.e("Error cart token", error);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String error) {
                        pending[0]--;

                        if(pending[0] == 0){
                            callback.onSuccess("");
                            Log.e("Error cart token", error);
                        }
                    }
                });
            }

            // An empty cart has no line to wait for
            if (pending[0] == 0) callback.onSuccess("");
        }catch(Exception ex){ ex.printStackTrace();
            callback.onSuccess(""); }
    }

    /**
     * Posts a checkout update for the cart token to the pickup rates service, carrying the line
     * items and a Checkout-Method note attribute. The token is then reported to the callback
     * whatever the outcome.
     */
    private static void sendCheckoutUpdate(final String token, JSONArray lineItems, final ApiCallback callback){
        try {
            JSONObject headers = new JSONObject();
            headers.put("Content-Type", "application/json");
            headers.put("X-Shopify-Shop-Domain", AppConstants.shopDomain);
            headers.put("X-Shopify-Topic", "checkouts/update");
            String tokenAttribute = "[{\"name\":\"_TelrivelId\", \"value\":\"" + token + "\"}]";
            String data = String.format("{\"cart_token\":\"%s\",\"line_items\":%s,\"note_attributes\":[{\"name\":\"Checkout-Method\",\"value\":\"shipping\"}]}",
                    token, lineItems.toString());
            // Each line item's empty properties array becomes a one-entry list carrying the cart
            // token under "_TelrivelId". This relies on JSONArray.toString writing "properties":[]
            // with no spaces inside.
            String ins = data.replace("\"properties\":[]", "\"properties\":" + tokenAttribute);

            JSONObject jsonObject;
            jsonObject = new JSONObject(ins);

            // Method 2 is pickup, as in checkoutMethodName. In that case the shipping note is
            // replaced by pickup attributes, which needs a selected store on the host.
            if(TelrivelApi.host.checkoutMethod == 2){
                String pickupAttributes = "[{\"name\":\"Checkout-Method\",\"value\":\"pickup\"},"+
                        "{\"name\":\"Pickup-Location-Id\",\"value\":\"" + TelrivelApi.host.getSelectedStore().getId() + "\"}]";
                jsonObject.put("note_attributes", new JSONArray(pickupAttributes));
            }

            // Formatted in UTC with a literal Z suffix and milliseconds, the ISO 8601 timestamp
            // form.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String currentDateandTime = sdf.format(new Date());
            jsonObject.put("updated_at", currentDateandTime);

            // Success and failure both report the token, so the caller cannot tell whether the
            // update was accepted.
            ApiClient.postWithHeaders("https://rates.storepickup.io/v1/checkouts", headers, jsonObject, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onSuccess(token);
                }

                @Override
                public void onError(String error) {
                    callback.onSuccess(token);
                }
            });
        }catch(Exception ex) { ex.printStackTrace();
            // Any exception while building the payload, including a null host when the method is
            // read, still ends with the token reported.
            callback.onSuccess(token); }
    }

    /**
     * Loads one page of reviews and packs them into a Product. The overall rating goes in rating,
     * each review becomes a PriceTier, and the review count goes in maxQuantity.
     */
    public static void fetchReviews(final ApiCallback<Product> callback, String productid, int currentPageNumber){
        try {
            String url = AppConstants.baseUrl + "/v1/reviews?appid=" + AppConstants.appId + "&productid=" + productid + "&page=" + currentPageNumber;

            ApiClient.get(url, new ApiCallback<JSONObject>() {
                // Held by the anonymous callback, so each request fills its own Product.
                Product product = new Product();

                @Override
                public void onSuccess(JSONObject response) {

                    try {
                        // Defaults are set first, so a parse failure below still yields zero
                        // rating, zero quantities and an empty tier list.
                        product.setRating(0f);
                        product.setMinQuantity(0);
                        product.setMaxQuantity(0);
                        product.setPriceTiers(new ArrayList<PriceTier>());
                        product.setRating(Float.parseFloat(response.getString("rating")));
                        List<PriceTier> priceTierList = new ArrayList<>();
                        PriceTier priceTier;

                        for(int i = 0; i < response.getJSONArray("reviews").length(); i++){
                            try {
                                priceTier = new PriceTier();
                                JSONObject review = response.getJSONArray("reviews").getJSONObject(i);
                                priceTier.setName(review.getString("customer_name"));
                                priceTier.setLabel(review.getString("content"));
                                priceTier.setCode(review.getString("title"));
                                priceTier.setComment(review.getString("date"));
                                priceTier.setPrice((float) review.getDouble("rating"));
                                priceTierList.add(priceTier);
                            }catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }

                        product.setPriceTiers(priceTierList);

                        // Without review_count, maxQuantity is the number of reviews parsed on
                        // this page; five entries with one malformed give 4.
                        if(response.has("review_count")){
                            product.setMaxQuantity(Integer.parseInt(response.getString("review_count")));
                        }else{
                            product.setMaxQuantity(priceTierList.size());
                        }
                    }catch(Exception ex){ ex.printStackTrace(); }

                    callback.onSuccess(product);
                }

                @Override
                public void onError(String error) {
                    callback.onError("generic");
                }
            });
        }catch(Exception ex){ ex.printStackTrace(); }
    }

    /**
     * The host is stored before anything else because the later checkout update reads it. The
     * cart is built whether or not the token fetch succeeds.
     */
    public static void startCheckout(TelrivelHost host, final List<Product> productList, final ApiCallback<String> callback){
        TelrivelApi.host = host;
        CartApi.fetchToken(new ApiCallback() {

            @Override
            public void onSuccess(Object object) {
                TelrivelApi.createCartToken(productList, callback);
            }

            @Override
            public void onError(String error) {
                TelrivelApi.createCartToken(productList, callback);
            }
        });
    }

    /**
     * 0 maps to shipping and 1 to delivery; every other value, such as 2 or -1, maps to pickup.
     */
    static String checkoutMethodName(int method){
        if(method == 0)
            return "shipping";
        else if(method == 1)
            return "delivery";
        else
            return "pickup";
    }

    /**
     * Returns false only when an entry for this day, matched case-sensitively, has closed set.
     * There must have been at least one addOpeningHour call, because openingHours is null until
     * then.
     */
    static boolean isDayAvailable(StoreLocation location, String day){
        for(OpeningHour hour : location.openingHours){
            if(hour.day.equals(day) && hour.closed == true){
                return false;
            }
        }

        return true;
    }
}
