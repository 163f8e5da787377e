/*
 * Keeps the shop's settings and the state that screens share as statics. load swaps in the whole
 * config and sets every switch from its "settings" object. The cart, product lists and categories
 * stay in memory here and are read and replaced through the accessors.
 */
package app.catalog.model;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** The shop's switches and the app-wide state that its screens share. */
public class AppSettings {
    public static JSONObject config = new JSONObject();
    /**
     * appConfig starts as the same object as config, and load keeps the two pointing at the same
     * JSON.
     */
    public static JSONObject appConfig = config;

    /**
     * Both lists are shared, mutable instances, so every screen sees the changes any other screen
     * makes.
     */
    public static List<Product> cartItems = new ArrayList<>();
    public static List<Product> productList = new ArrayList<>();
    public static Drawable splashImage;
    public static String splashImageUrl = "";
    public static String googleClientId;
    public static boolean developerMode;

    public static boolean areaRequired, deliveryScheduled, directCheckout, channelTracking, mappEnabled;
    public static boolean boldSubscriptionEnabled, hiddenProductsEnabled;
    public static boolean branchEnabled, facebookLoginEnabled, googleLoginEnabled;
    public static boolean guestCheckoutEnabled, loginEnabled, subscriptionEnabled;
    public static boolean htmlTemplatesEnabled, keepProductList, reloadOnResume, nativeCollectionsEnabled;
    public static boolean refreshCustomerAfterLogin, syncCustomerAfterLogin;
    public static boolean loggedInShopify, loggedInServer;

    private static String currencySymbol = "";
    /**
     * saveCart replaces this reference, and getCart returns the live object rather than a copy.
     */
    private static Cart cart = new Cart();
    private static List<CategoryItem> categories = new ArrayList<>();

    public static Cart getCart() {
        return cart;
    }

    public static void saveCart(Cart c) {
        cart = c;
    }

    public static List<CategoryItem> getCategories() {
        return categories;
    }

    public static void setCategories(List<CategoryItem> items) {
        categories = items;
    }

    public static String getCurrencySymbol() {
        return currencySymbol;
    }

    /** Copies the shop's switches from its config. */
    public static void load(JSONObject configJson) {
        config = configJson;
        appConfig = configJson;
        JSONObject s = configJson.optJSONObject("settings");
        // Without a "settings" object every switch reads false and every string takes its
        // fallback.
        if (s == null) s = new JSONObject();
        areaRequired = s.optBoolean("areaRequired");
        deliveryScheduled = s.optBoolean("deliveryScheduled");
        directCheckout = s.optBoolean("directCheckout");
        channelTracking = s.optBoolean("channelTracking");
        mappEnabled = s.optBoolean("mappEnabled");
        boldSubscriptionEnabled = s.optBoolean("boldSubscriptionEnabled");
        hiddenProductsEnabled = s.optBoolean("hiddenProductsEnabled");
        branchEnabled = s.optBoolean("branchEnabled");
        facebookLoginEnabled = s.optBoolean("facebookLoginEnabled");
        googleLoginEnabled = s.optBoolean("googleLoginEnabled");
        guestCheckoutEnabled = s.optBoolean("guestCheckoutEnabled");
        loginEnabled = s.optBoolean("loginEnabled");
        subscriptionEnabled = s.optBoolean("subscriptionEnabled");
        htmlTemplatesEnabled = s.optBoolean("htmlTemplatesEnabled");
        keepProductList = s.optBoolean("keepProductList");
        reloadOnResume = s.optBoolean("reloadOnResume");
        nativeCollectionsEnabled = s.optBoolean("nativeCollectionsEnabled");
        refreshCustomerAfterLogin = s.optBoolean("refreshCustomerAfterLogin");
        syncCustomerAfterLogin = s.optBoolean("syncCustomerAfterLogin");
        // The two logged-in flags are copied from the after-login switches of the config, not from
        // an actual sign-in.
        loggedInShopify = refreshCustomerAfterLogin;
        loggedInServer = syncCustomerAfterLogin;
        splashImageUrl = s.optString("splashImageUrl", "");
        // googleClientId is null when the key is absent, which callers can tell apart from an
        // empty value.
        googleClientId = s.has("googleClientId") ? s.optString("googleClientId") : null;
        // The currency symbol can be set only here, from the config's settings.
        currencySymbol = s.optString("currencySymbol", "");
    }
}
