// Stand-in for the Shopify Buy SDK's Storefront client (not served here): an in-memory shop per shop domain, shared by every client of that domain, with its customers (passwords checked), access tokens and carts.
package com.shopify.buy3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class GraphClient {

    private static final Map<String, Shop> SHOPS = new HashMap<>();

    private final String shopDomain;
    private final Shop shop;

    private GraphClient(String shopDomain) {
        this.shopDomain = shopDomain;
        synchronized (SHOPS) {
            Shop s = SHOPS.get(shopDomain.toLowerCase(Locale.ROOT));
            if (s == null) {
                s = new Shop();
                SHOPS.put(shopDomain.toLowerCase(Locale.ROOT), s);
            }
            shop = s;
        }
    }

    /**
     * The shop's admin side, as the app's backend reaches it: adds the customer
     * {email, password, first_name, last_name, addresses}, or brings a known one's password and
     * addresses in step.
     */
    public static void adminUpsertCustomer(String shopDomain, JSONObject customer) {
        Shop shop = new GraphClient(shopDomain).shop;
        synchronized (shop) {
            String key = key(customer.optString("email"));
            Customer c = shop.customers.get(key);
            if (c == null) {
                c = new Customer(String.valueOf(++shop.lastId), customer.optString("email"),
                        customer.optString("first_name"), customer.optString("last_name"), "");
                shop.customers.put(key, c);
            }
            c.password = customer.optString("password");
            JSONArray addresses = customer.optJSONArray("addresses");
            for (int i = c.addresses.length(); addresses != null && i < addresses.length(); i++) {
                c.addresses.put(addresses.opt(i));
            }
        }
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    /** Registers a customer: {"id","email","firstName","lastName"}. */
    public JSONObject customerCreate(String firstName, String lastName, String email, String password) throws GraphError {
        String key = key(email);
        if (key.isEmpty() || !key.contains("@")) throw new GraphError("Email is invalid");
        if (password == null || password.length() < 5) throw new GraphError("Password is too short (minimum is 5 characters)");
        synchronized (shop) {
            if (shop.customers.containsKey(key)) throw new GraphError("Email has already been taken");
            Customer c = new Customer(String.valueOf(++shop.lastId), email.trim(), firstName, lastName, password);
            shop.customers.put(key, c);
            return c.toJson();
        }
    }

    /** Logs a customer in: a new access token, or "Unidentified customer". */
    public String customerAccessTokenCreate(String email, String password) throws GraphError {
        synchronized (shop) {
            Customer c = shop.customers.get(key(email));
            if (c == null || password == null || !c.password.equals(password)) {
                throw new GraphError("Unidentified customer");
            }
            // The token never expires here, unlike a Shopify customer access token, which carries
            // an expiry time.
            String token = UUID.randomUUID().toString();
            shop.tokens.put(token, c);
            return token;
        }
    }

    public JSONObject customer(String accessToken) throws GraphError {
        synchronized (shop) {
            Customer c = accessToken == null ? null : shop.tokens.get(accessToken);
            if (c == null) throw new GraphError("Invalid customer access token");
            return c.toJson();
        }
    }

    /** Sends the password-reset email of a customer (kept in the shop's outbox); unknown emails send nothing. */
    public void customerRecover(String email) throws GraphError {
        if (!key(email).contains("@")) throw new GraphError("Email is invalid");
        synchronized (shop) {
            if (shop.customers.containsKey(key(email))) shop.outbox.add(email.trim());
        }
    }

    /** The emails sent by the shop so far. */
    public java.util.List<String> sentEmails() {
        synchronized (shop) {
            return new java.util.ArrayList<>(shop.outbox);
        }
    }

    /** Adds an address {address1,address2,city,province,country,zip,phone,company} to the customer. */
    public JSONObject customerAddressCreate(String accessToken, JSONObject address) throws GraphError {
        synchronized (shop) {
            Customer c = accessToken == null ? null : shop.tokens.get(accessToken);
            if (c == null) throw new GraphError("Invalid customer access token");
            c.addresses.put(copy(address));
            return c.toJson();
        }
    }

    /** A new cart of lines [{variantId,quantity}]; remembered as the customer's cart when the token is known. */
    public JSONObject cartCreate(String accessToken, JSONArray lines) {
        String id = UUID.randomUUID().toString().replace("-", "");
        JSONObject cart = new JSONObject();
        try {
            cart.put("id", id);
            cart.put("token", UUID.randomUUID().toString());
            cart.put("lines", lines == null ? new JSONArray() : new JSONArray(lines.toString()));
            // The checkout URL is only put together from the shop domain and cart id; no Shopify
            // cart stands behind it.
            cart.put("checkoutUrl", "https://" + shopDomain + "/cart/c/" + id);
            synchronized (shop) {
                Customer c = accessToken == null ? null : shop.tokens.get(accessToken);
                if (c != null) c.cart = cart;
            }
            return copy(cart);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The customer's last cart, or null. */
    public JSONObject customerCart(String accessToken) {
        synchronized (shop) {
            Customer c = accessToken == null ? null : shop.tokens.get(accessToken);
            return c == null || c.cart == null ? null : copy(c.cart);
        }
    }

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {
        private String shopDomain;

        public Builder shopDomain(String shopDomain) {
            this.shopDomain = shopDomain;
            return this;
        }

        public Builder accessToken(String accessToken) {
            // Ignored: the in-memory shop needs no Storefront access token, which the Shopify
            // client sends with every request.
            return this;
        }

        public Builder httpCache(File directory, long maxSize) {
            // Ignored, as is the cache policy below: nothing is cached, since nothing goes over
            // the network.
            return this;
        }

        public Builder defaultHttpCachePolicy(HttpCachePolicy policy) {
            return this;
        }

        public GraphClient build() {
            return new GraphClient(shopDomain == null ? "" : shopDomain);
        }
    }

    private static final class Shop {
        final Map<String, Customer> customers = new HashMap<>();
        final Map<String, Customer> tokens = new HashMap<>();
        final java.util.List<String> outbox = new java.util.ArrayList<>();
        long lastId = 1000;
    }

    private static final class Customer {
        final String id, email, firstName, lastName;
        String password;
        JSONObject cart;
        final JSONArray addresses = new JSONArray();

        Customer(String id, String email, String firstName, String lastName, String password) {
            this.id = id;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
            this.password = password;
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("email", email);
                o.put("firstName", firstName == null ? "" : firstName);
                o.put("lastName", lastName == null ? "" : lastName);
                o.put("addresses", new JSONArray(addresses.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return o;
        }
    }
}
