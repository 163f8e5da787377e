/*
 * Static helpers shared by the screens. Translations are read from the "translations" object of
 * AppSettings.config and memoized in translationCache. The cache is tied to the config instance it
 * was filled from and emptied when a different config object appears or clearCache runs. The
 * offline dialog reports Retry through ActionListener. sign computes an HMAC-SHA256 of a URL keyed
 * with AppConstants.appId, which encode turns into Base64. The rest are independent toolbar,
 * colour, drawable, id and template utilities, several under alias names that forward to one
 * implementation.
 */
package com.qualaro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.catalog.data.prefs.PreferenceUtils;
import app.catalog.model.AppConstants;
import app.catalog.model.AppSettings;
import com.qualaro.robin.activity.CartActivity;
import in.greenbee.R;

/**
 * App-wide helpers: translations from the shop config, language, titles, templates; device,
 * network, drawing and id helpers, and the offline dialog.
 */
public class AppUtils {
    /**
     * Matches {{index.key}} with a one-to-six digit index and a key without braces or whitespace;
     * for example, {{0.price}} gives index 0 and key "price".
     */
    private static final Pattern ITEM_PLACEHOLDER = Pattern.compile("\\{\\{(\\d{1,6})\\.([^{}\\s]+)\\}\\}");

    // translations looked up so far, valid for the config object they came from
    private static final Map<String, String> translationCache = new HashMap<>();
    /**
     * The config object whose translations translationCache currently holds, compared by identity
     * in lookup.
     */
    private static JSONObject cachedConfig;
    private static final Random random = new Random();

    /** Nothing to set up: translations come from AppSettings.config and are cached per config. */
    public static void initialize(Context context) {
    }

    /**
     * Resetting state means only dropping the cached translations.
     */
    public static void resetState() {
        clearCache();
    }

    public static void clearCache() {
        synchronized (translationCache) {
            // Clearing cachedConfig as well makes the next lookup start again from the current
            // config.
            translationCache.clear();
            cachedConfig = null;
        }
    }

    /** Closes the soft keyboard before the splash hands over. */
    public static void prepareNavigation(Activity activity) {
        if (activity == null || activity.getWindow() == null) return;
        View view = activity.getCurrentFocus();
        // Falls back to the decor view when nothing has focus, so a window token is still
        // available for hiding the keyboard.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String getLanguage() {
        String language = "";
        try {
            // Reading preferences may throw before they are set up; that case counts as no stored
            // language, and null or empty becomes "en".
            language = PreferenceUtils.getString("language");
        } catch (RuntimeException e) {
            // preferences not set up yet
        }
        return language == null || language.isEmpty() ? "en" : language;
    }

    public static int getThemeResId() {
        return R.style.AppTheme;
    }

    // --- translations: the config's "translations" text for a key, else the fallback ---

    public static String getString(String key, String fallback) {
        String text = lookup(key);
        // An empty translation counts as missing, so a key present with "" still yields the
        // fallback; a null fallback becomes "".
        if (text == null || text.isEmpty()) return fallback != null ? fallback : "";
        return text;
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getLocalizedString(String key, String fallback) {
        return getString(key, fallback);
    }

    public static String getTranslation(String key, String fallback) {
        return getString(key, fallback);
    }

    public static String getTranslation(String key) {
        return getString(key, "");
    }

    private static String lookup(String key) {
        JSONObject config = AppSettings.config;
        if (key == null || config == null) return null;
        synchronized (translationCache) {
            // A different config object invalidates every cached entry, so cached translations
            // never outlive the config they came from.
            if (config != cachedConfig) {
                translationCache.clear();
                cachedConfig = config;
            }
            if (translationCache.containsKey(key)) return translationCache.get(key);
            JSONObject translations = config.optJSONObject("translations");
            // Missing keys are cached as "" too, so repeated misses do not read the JSON again.
            String text = translations != null ? translations.optString(key, "") : "";
            translationCache.put(key, text);
            return text;
        }
    }

    // --- item and header titles ---

    public static String getTitle(JSONObject item) {
        if (item == null) return "";
        String title = item.optString("title", "");
        // name is used when title is missing or empty.
        if (title.isEmpty()) title = item.optString("name", "");
        return title;
    }

    public static String getHeaderTitle(JSONObject header) {
        return getTitle(header);
    }

    /** Replaces each {{i.key}} in the HTML by the value of key in items[i]. */
    public static String applyTemplate(String html, JSONArray items) {
        if (html == null || items == null) return html;
        Matcher m = ITEM_PLACEHOLDER.matcher(html);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // An index past the array gives a null item and an empty replacement; for example,
            // "{{1.name}}" with items [{}, {"name":"Tea"}] gives "Tea".
            JSONObject item = items.optJSONObject(Integer.parseInt(m.group(1)));
            String value = item != null ? item.optString(m.group(2), "") : "";
            // quoteReplacement keeps $ and backslashes in values literal instead of reading them
            // as group references.
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Retry callback of the offline dialog. Implementers override any one of the three names;
     * the dialog calls onRetryRequested, whose default hands on to onRetry, then onAction.
     */
    public interface ActionListener {
        /**
         * Because of the default chain, overriding any one of the three methods is enough to
         * receive the retry.
         */
        default void onRetryRequested(String tag) {
            onRetry(tag);
        }

        default void onRetry(String tag) {
            onAction(tag);
        }

        default void onAction(String tag) {
        }
    }

    // --- network and the offline dialog ---

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showNoInternetDialog(Activity activity, ActionListener listener, String tag) {
        // Nothing is shown for a missing or finishing activity.
        if (activity == null || activity.isFinishing()) return;
        // The dialog cannot be dismissed with back or an outside tap; only Retry, which calls the
        // listener, or Cancel, which does not, closes it. Its texts are translations with English
        // fallbacks.
        new AlertDialog.Builder(activity)
                .setTitle(getString("popup_key_no_internet_title", "No internet connection"))
                .setMessage(getString("popup_key_no_internet_msg",
                        "Please check your internet connection and try again."))
                .setCancelable(false)
                .setPositiveButton(getString("popup_key_retry", "Retry"), (dialog, which) -> {
                    dialog.dismiss();
                    if (listener != null) listener.onRetryRequested(tag);
                })
                .setNegativeButton(getString("popup_key_cancel", "Cancel"), (dialog, which) -> dialog.dismiss())
                .show();
    }

    public static void showNoInternet(Activity activity, ActionListener listener, String tag) {
        showNoInternetDialog(activity, listener, tag);
    }

    public static void showNoConnectionDialog(Activity activity, ActionListener listener, String tag) {
        showNoInternetDialog(activity, listener, tag);
    }

    public static void showNoNetworkDialog(Activity activity, ActionListener listener, String tag) {
        showNoInternetDialog(activity, listener, tag);
    }

    // --- request signing: Authorization = Base64(HMAC-SHA256(url, key = AppConstants.appId)) ---

    public static byte[] sign(String url) throws NoSuchAlgorithmException {
        // A new Mac is made on every call, so concurrent callers share no state.
        Mac mac = Mac.getInstance("HmacSHA256");
        String appId = AppConstants.appId != null ? AppConstants.appId : "";
        // HMAC pads short keys with zeros, so {0} is the same key as an empty one
        byte[] key = appId.isEmpty() ? new byte[1] : appId.getBytes(StandardCharsets.UTF_8);
        try {
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
        } catch (InvalidKeyException e) {
            // An unusable key is rethrown unchecked, so callers only declare
            // NoSuchAlgorithmException.
            throw new IllegalStateException(e);
        }
        // The UTF-8 bytes of the URL are signed; the 32-byte result is what encode turns into
        // Base64.
        return mac.doFinal(url.getBytes(StandardCharsets.UTF_8));
    }

    public static String encode(byte[] signature) {
        // NO_WRAP keeps the Base64 on one line with no trailing newline, as a header value needs.
        return Base64.encodeToString(signature, Base64.NO_WRAP);
    }

    public static byte[] generateHash(String url) throws NoSuchAlgorithmException {
        return sign(url);
    }

    public static String buildAuthorization(byte[] signature) {
        return encode(signature);
    }

    // --- screens and windows ---

    public static void trackScreen(Activity activity, String screen) {
        Analytics.trackScreen(screen, activity);
    }

    public static void setToolbarTitle(Activity activity, String title) {
        if (activity == null) return;
        activity.setTitle(title);
        if (activity instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) bar.setTitle(title);
        }
    }

    public static void setActivityTitle(Activity activity, String title) {
        setToolbarTitle(activity, title);
    }

    /**
     * Makes the screen's R.id.toolbar its action bar in the shop's primary colour; with up, its
     * arrow goes back.
     */
    public static Toolbar setupToolbar(AppCompatActivity activity, boolean up) {
        // The layout must contain R.id.toolbar, and setSupportActionBar must run before
        // getSupportActionBar is used below.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        try {
            toolbar.setBackgroundColor(Color.parseColor(AppConstants.primaryColor));
        } catch (Exception e) {
            // keep the theme colour
        }
        if (up) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The up arrow behaves like the back key.
            toolbar.setNavigationOnClickListener(v -> activity.onBackPressed());
        }
        return toolbar;
    }

    /** Status bar in the shop's primary colour. */
    public static void prepareWindow(Activity activity) {
        if (activity == null) return;
        Window window = activity.getWindow();
        // The status bar is left unchanged when the primary colour is missing or unparsable.
        Integer color = parseColorOrNull(AppConstants.primaryColor);
        if (window == null || color == null) return;
        // Setting FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint its own status bar, so
        // setStatusBarColor takes effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /** Opens the cart (the only target an HTML cell of a product list has). */
    public static void handleHtmlItemClick(Context context, Activity activity) {
        context.startActivity(new Intent(context, CartActivity.class));
    }

    // --- device ---

    public static boolean isValidEmail(String email) {
        // Surrounding spaces are trimmed before matching Android's EMAIL_ADDRESS pattern, and null
        // is invalid.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Finding package info means installed; NameNotFoundException means not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isTablet(Context context) {
        // A smallest width of 600dp or more counts as a tablet.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Column count of product and image grids. */
    public static int getDisplayConfig() {
        return 2;
    }

    public static int dpToPx(double dp) {
        // Uses the system display metrics, so no Context is needed; for example, 1 dp at density
        // 2.0 is 2 px, and 1.5 dp at density 1.5 rounds 2.25 down to 2.
        return (int) Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    // --- drawables ---

    public static Drawable createBorderDrawable(String edgeColor, String fillColor) {
        GradientDrawable drawable = new GradientDrawable();
        // An empty or unparsable fill colour becomes transparent, which is how getBorderDrawable
        // gets an outline only.
        drawable.setColor(parseColor(fillColor));
        // The stroke is at least 1 px, so the outline never rounds away to 0 on very low
        // densities.
        drawable.setStroke(Math.max(1, dpToPx(1)), parseColor(edgeColor));
        return drawable;
    }

    public static Drawable createBackgroundDrawable(String edgeColor, String fillColor) {
        return createBorderDrawable(edgeColor, fillColor);
    }

    /** Thin grey outline, transparent inside. */
    public static Drawable getBorderDrawable(Context context) {
        return createBorderDrawable("#DDDDDD", "");
    }

    /** Placeholder handed to the image loader's options. */
    public static int getDefaultImageOption() {
        return android.R.color.transparent;
    }

    // --- URLs, ids, templates ---

    public static boolean isCollectionUrl(String url) {
        if (url == null) return false;
        // Only the URL path is checked, so "/collections/" appearing in a query string does not
        // count.
        String path = Uri.parse(url).getPath();
        return path != null && path.contains("/collections/");
    }

    /** Replaces {0}, {1}, ... in the template by the item's overlay strings. */
    public static String buildOverlayHtml(JSONArray options, String template) {
        if (template == null) return "";
        String html = template;
        for (int i = 0; options != null && i < options.length(); i++) {
            // Placeholders are replaced in index order, and a missing entry gives "" from
            // optString; for example, "{0} off" with ["10%"] becomes "10% off".
            html = html.replace("{" + i + "}", options.optString(i));
        }
        return html;
    }

    /** The numeric id of a Shopify gid ("gid://shopify/ProductVariant/123" -> "123"), else the id. */
    public static String normalizeId(String id) {
        if (id == null) return "";
        if (id.startsWith("gid://")) {
            String tail = id.substring(id.lastIndexOf('/') + 1);
            int query = tail.indexOf('?');
            return query >= 0 ? tail.substring(0, query) : tail;
        }
        return id;
    }

    public static String encodeId(String variantId) {
        return normalizeId(variantId);
    }

    /** A random int from min to max, both included. */
    public static int randomBetween(int min, int max) {
        // Reversed bounds return min instead of throwing; for example, (3, 5) adds nextInt(3) to
        // 3, giving 3, 4 or 5.
        if (max < min) return min;
        return min + random.nextInt(max - min + 1);
    }

    private static int parseColor(String color) {
        Integer c = parseColorOrNull(color);
        // Null or unparsable colours become fully transparent.
        return c != null ? c : Color.TRANSPARENT;
    }

    private static Integer parseColorOrNull(String color) {
        // Returns null rather than throwing, so each caller picks its own fallback.
        if (color == null || color.trim().isEmpty()) return null;
        try {
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
