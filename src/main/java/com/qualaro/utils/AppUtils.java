package com.qualaro.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.catalog.data.prefs.PreferenceUtils;
import app.catalog.model.AppSettings;
import in.greenbee.R;

/** App-wide helpers: translations from the shop config, language, titles, templates. */
public class AppUtils {
    private static final Pattern ITEM_PLACEHOLDER = Pattern.compile("\\{\\{(\\d{1,6})\\.([^{}\\s]+)\\}\\}");

    // translations looked up so far, valid for the config object they came from
    private static final Map<String, String> translationCache = new HashMap<>();
    private static JSONObject cachedConfig;

    /** Nothing to set up: translations come from AppSettings.config and are cached per config. */
    public static void initialize(Context context) {
    }

    public static void resetState() {
        clearCache();
    }

    public static void clearCache() {
        synchronized (translationCache) {
            translationCache.clear();
            cachedConfig = null;
        }
    }

    /** Closes the soft keyboard before the splash hands over. */
    public static void prepareNavigation(Activity activity) {
        if (activity == null || activity.getWindow() == null) return;
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static String getLanguage() {
        String language = "";
        try {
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
            if (config != cachedConfig) {
                translationCache.clear();
                cachedConfig = config;
            }
            if (translationCache.containsKey(key)) return translationCache.get(key);
            JSONObject translations = config.optJSONObject("translations");
            String text = translations != null ? translations.optString(key, "") : "";
            translationCache.put(key, text);
            return text;
        }
    }

    // --- item and header titles ---

    public static String getTitle(JSONObject item) {
        if (item == null) return "";
        String title = item.optString("title", "");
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
            JSONObject item = items.optJSONObject(Integer.parseInt(m.group(1)));
            String value = item != null ? item.optString(m.group(2), "") : "";
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }
}
