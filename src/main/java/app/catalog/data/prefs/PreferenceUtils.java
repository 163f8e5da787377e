/*
 * Wraps one private SharedPreferences file that every caller reads and writes through static
 * methods. init must run before any get or put, because prefs stays null until then. Writes use
 * apply, so they show up in memory at once and reach disk in the background.
 */
package app.catalog.data.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's saved preferences; set up by AppConstants.init with the application context. */
public class PreferenceUtils {
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        // A missing key reads as the empty string, which callers such as CartApi.token test with
        // length() == 0.
        return getString(key, "");
    }

    public static String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
