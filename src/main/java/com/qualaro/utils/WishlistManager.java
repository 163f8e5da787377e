/*
 * Adds and removes products in the wishlist table of ProductDao's default store, and keeps the
 * signed-in customer's e-mail in a static field. loadWishlist and clearSession only set that
 * field.
 */
package com.qualaro.utils;

import android.content.Context;

import app.catalog.data.db.EventTracker;
import app.catalog.data.db.ProductDao;
import app.catalog.model.Product;

/** The wishlist, kept in the local store's wishlist table (EventTracker through ProductDao). */
public class WishlistManager {
    /** E-mail of the signed-in customer whose wishlist this is ("" = guest). */
    public static String email = "";

    public static void addToWishlist(Product product, Context context) {
        EventTracker store = ProductDao.defaultStore();
        if (product == null) return;
        // The containment check keeps a product from being stored twice.
        if (!ProductDao.containsProduct(product.getProductId(), store)) {
            ProductDao.addProduct(product, store);
        }
    }

    public static void removeItem(Product product) {
        if (product == null) return;
        try {
            ProductDao.removeProduct(product.getProductId(), ProductDao.defaultStore());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public static void removeProduct(Product product) {
        removeItem(product);
    }

    public static void clearSession(Context context) {
        email = "";
    }

    public static void loadWishlist(String customerEmail) {
        email = customerEmail != null ? customerEmail : "";
    }
}
