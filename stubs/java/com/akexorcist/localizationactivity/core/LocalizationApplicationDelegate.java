// Stand-in for the localization library's LocalizationApplicationDelegate (not served here): applies the language code stored in SharedPreferences "locale", key "language" (none stored = no change).
package com.akexorcist.localizationactivity.core;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocalizationApplicationDelegate {

    public static final String PREFS = "locale";
    public static final String KEY_LANGUAGE = "language";

    // Runs in a field initializer, before the application has a base context: reads nothing here.
    public LocalizationApplicationDelegate(Application application) {
    }

    /** Base context for attachBaseContext. */
    public Context attachBaseContext(Context base) {
        return wrap(base);
    }

    public Context getApplicationContext(Context appContext) {
        return wrap(appContext);
    }

    /** After a configuration change: puts the stored language back on the context's resources. */
    @SuppressWarnings("deprecation")
    public void onConfigurationChanged(Context context) {
        Locale locale = storedLocale(context);
        if (locale == null) return;
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration conf = new Configuration(res.getConfiguration());
        conf.setLocale(locale);
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    private static Context wrap(Context context) {
        Locale locale = storedLocale(context);
        if (locale == null) return context;
        Locale.setDefault(locale);
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(locale);
        return context.createConfigurationContext(conf);
    }

    private static Locale storedLocale(Context context) {
        if (context == null) return null;
        String lang = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null);
        return lang == null || lang.isEmpty() ? null : Locale.forLanguageTag(lang);
    }
}
