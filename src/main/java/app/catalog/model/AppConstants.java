/*
 * Holds app-wide settings as mutable statics that any class reads directly. init must run first,
 * during MyApplication.onCreate: it sets up PreferenceUtils and reads the app's identity, platform
 * and base URL from its resources. load runs later with the shop's config and overwrites the shop
 * fields. Most of those fields keep their current value when the config lacks their key, so a
 * partial config changes only what it names.
 */
package app.catalog.model;

import android.content.Context;
import android.graphics.Typeface;

import org.json.JSONObject;

import app.catalog.data.prefs.PreferenceUtils;
import in.greenbee.R;

/**
 * The app's constants: set from the app's own resources by init, then from the shop's config by
 * HomeDataRepository.parseConfig.
 */
public class AppConstants {
    public static String appId = "";
    public static String platform = "";
    public static boolean previewMode;
    public static String baseUrl = "";
    public static String apiBaseUrl = "";
    public static String packageName = "";

    public static boolean appInactive;
    public static boolean appOnline;
    public static String appName = "";
    public static String storeType;
    public static String storeUrl = "";
    public static String shopDomain = "";
    public static String storeDomain = "";
    public static String storefrontAccessToken = "";
    public static String storeLogoUrl = "";
    /**
     * These colours are the defaults until load finds the shop's own in its config.
     */
    public static String primaryColor = "#2E7D32";
    public static String secondaryColor = "#FFFFFF";
    public static String accentColor = "#FF6F00";
    public static String buttonColor = "#2E7D32";
    public static String themeColor = "#2E7D32";
    public static String facebookAppId = "";
    public static String gaTrackingId = "";
    /**
     * Declared as Object, but load always stores a String here.
     */
    public static Object channelId = "";
    public static String cartPostPath = "";
    public static String sessionPath = "";
    public static String checkoutPath = "";
    public static JSONObject pageConfig = new JSONObject();
    public static int splashDelay;
    public static int itemCount;
    public static boolean refreshEnabled = true;
    public static boolean refreshRestricted;
    public static boolean forceUpdateEnabled;
    public static boolean facebookDeferredLinkEnabled;

    /**
     * The platform typefaces are the defaults; nothing in this class changes them.
     */
    public static Typeface regularTypeface = Typeface.DEFAULT;
    public static Typeface boldTypeface = Typeface.DEFAULT_BOLD;
    public static Typeface defaultTypeface = Typeface.DEFAULT;
    public static Typeface selectedTypeface = Typeface.DEFAULT_BOLD;
    public static Typeface fontTypeface = Typeface.DEFAULT;
    public static Typeface typeface = Typeface.DEFAULT;

    /** Reads the app's own settings (res/values/config.xml); runs first in MyApplication.onCreate. */
    public static void init(Context context) {
        // PreferenceUtils is initialised before anything else so that preference reads work from
        // here on.
        PreferenceUtils.init(context);
        appId = context.getString(R.string.config_app_id);
        platform = context.getString(R.string.config_platform);
        previewMode = context.getResources().getBoolean(R.bool.config_preview_mode);
        facebookDeferredLinkEnabled = context.getResources().getBoolean(R.bool.config_facebook_deferred_link);
        baseUrl = context.getString(R.string.config_base_url);
        // apiBaseUrl starts as the same URL as baseUrl.
        apiBaseUrl = baseUrl;
        packageName = context.getPackageName();
    }

    /** Copies the shop's constants from its config. */
    public static void load(JSONObject c) {
        appName = c.optString("appName", appName);
        platform = c.optString("platform", platform);
        // storeType always mirrors platform, whether or not the config names one.
        storeType = platform;
        storeUrl = c.optString("storeUrl", storeUrl);
        shopDomain = c.optString("shopDomain", shopDomain);
        // storeDomain falls back to the new shopDomain, not to its own old value; a config with
        // shopDomain "a" and no storeDomain leaves both as "a".
        storeDomain = c.optString("storeDomain", shopDomain);
        storefrontAccessToken = c.optString("storefrontAccessToken", storefrontAccessToken);
        storeLogoUrl = c.optString("storeLogoUrl", storeLogoUrl);
        primaryColor = c.optString("primaryColor", primaryColor);
        // themeColor likewise falls back to the primaryColor just loaded.
        themeColor = c.optString("themeColor", primaryColor);
        secondaryColor = c.optString("secondaryColor", secondaryColor);
        accentColor = c.optString("accentColor", accentColor);
        buttonColor = c.optString("buttonColor", buttonColor);
        facebookAppId = c.optString("facebookAppId", facebookAppId);
        gaTrackingId = c.optString("gaTrackingId", gaTrackingId);
        // Unlike the fields above, these reset when their key is absent: channelId becomes "",
        // refreshEnabled true, and refreshRestricted and forceUpdateEnabled false.
        channelId = c.optString("channelId", "");
        cartPostPath = c.optString("cartPostPath", cartPostPath);
        sessionPath = c.optString("sessionPath", sessionPath);
        checkoutPath = c.optString("checkoutPath", checkoutPath);
        splashDelay = c.optInt("splashDelay", splashDelay);
        refreshEnabled = c.optBoolean("refreshEnabled", true);
        refreshRestricted = c.optBoolean("refreshRestricted");
        forceUpdateEnabled = c.optBoolean("forceUpdateEnabled");
        JSONObject pages = c.optJSONObject("pageConfig");
        // pageConfig is never null, so readers can call opt methods on it without checking.
        pageConfig = pages == null ? new JSONObject() : pages;
    }
}
