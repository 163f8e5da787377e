/*
 * Static helpers that record customer state. Tags go to preferences as one comma-separated string.
 * The customer id for a cart load is only stored in a field. A wishlist addition appends a short
 * entry to Analytics.events.
 */
package com.qualaro.utils;

import org.json.JSONArray;

import app.catalog.data.prefs.PreferenceUtils;
import app.catalog.model.Product;

/** Customer and product bookkeeping after sign-in and wishlist changes. */
public class ProductUtils {
    /** The signed-in customer whose cart is to be loaded (CartApi's loaders need an Activity). */
    public static Object customerId;

    /** Keeps the customer's tags for the session, comma-separated, under "customer_tags". */
    public static void updateCustomerTags(Object tags) {
        StringBuilder sb = new StringBuilder();
        if (tags instanceof Iterable) {
            for (Object tag : (Iterable<?>) tags) {
                if (sb.length() > 0) sb.append(',');
                // Example: the tags ["vip", "b2b"] are stored as "vip,b2b"; a single non-list
                // value is stored as its string, and null as "".
                sb.append(tag);
            }
        } else if (tags instanceof JSONArray) {
            JSONArray array = (JSONArray) tags;
            for (int i = 0; i < array.length(); i++) {
                if (sb.length() > 0) sb.append(',');
                sb.append(array.opt(i));
            }
        } else if (tags != null) {
            sb.append(tags);
        }
        try {
            PreferenceUtils.putString("customer_tags", sb.toString());
        } catch (RuntimeException e) {
            e.printStackTrace(); // preferences not set up
        }
    }

    public static void loadCustomerCart(Object id) {
        customerId = id;
    }

    public static void onWishlistAdded(Product product) {
        // the caller records the "Added To Wishlist" event with its details itself
        Analytics.events.add("wishlist:" + (product != null ? product.getProductId() : ""));
    }
}
