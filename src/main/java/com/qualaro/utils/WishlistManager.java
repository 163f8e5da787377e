package com.qualaro.utils;

import android.content.Context;

import app.catalog.data.db.EventTracker;
import app.catalog.data.db.ProductDao;
import app.catalog.model.Product;

/** The wishlist, kept in the local store's wishlist table (EventTracker through ProductDao). */
public class WishlistManager {
    /** E-mail of the signed-in customer whose wishlist this is ("" = guest). */
    public static String email = "";

    private static EventTracker store;
    private static Context storeContext;

    public static void addToWishlist(Product product, Context context) {
        EventTracker tracker = store(context);
        if (product == null || tracker == null) return;
        if (!ProductDao.containsProduct(product.getProductId(), tracker)) {
            ProductDao.addProduct(product, tracker);
        }
    }

    public static void removeItem(Product product) {
        EventTracker tracker = store(null);
        if (product == null || tracker == null) return;
        try {
            ProductDao.removeProduct(product.getProductId(), tracker);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public static void removeProduct(Product product) {
        removeItem(product);
    }

    public static void clearSession(Context context) {
        store(context);
        email = "";
    }

    public static void loadWishlist(String customerEmail) {
        email = customerEmail != null ? customerEmail : "";
    }

    /** The store of the given context, else of the one AppUtils.initialize remembered. */
    private static synchronized EventTracker store(Context context) {
        Context app = context != null ? context.getApplicationContext() : null;
        if (app == null) app = context;
        if (app == null) app = AppUtils.getContext();
        if (app == null) app = storeContext;
        if (app == null) return null;
        if (store == null || storeContext != app) {
            store = new EventTracker(app);
            storeContext = app;
        }
        return store;
    }
}
