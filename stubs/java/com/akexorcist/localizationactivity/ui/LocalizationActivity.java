// Stand-in for the localization library's LocalizationActivity (not served here): an AppCompatActivity
// whose b(String) stores the chosen language where c.a.a.c.c_2 (the app's locale helper) reads it,
// and applies it to this screen.
package com.akexorcist.localizationactivity.ui;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import c.a.a.c.c_2;

public class LocalizationActivity extends AppCompatActivity {

    /** Sets the language (a language tag such as "en"); called before super.onCreate. */
    public void b(String language) {
        if (language == null || language.isEmpty()) return;
        getSharedPreferences(c_2.PREFS, Context.MODE_PRIVATE).edit()
                .putString(c_2.KEY_LANGUAGE, language).apply();
        new c_2(this).c(this);
    }

    /** RegisterActivity hands a theme here. */
    public void b(int themeResId) {
        setTheme(themeResId);
    }
}
