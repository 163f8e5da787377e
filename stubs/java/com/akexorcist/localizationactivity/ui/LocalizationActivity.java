// Stand-in for the localization library's LocalizationActivity (not served here): an AppCompatActivity
// whose setLanguage(String) stores the chosen language where LocalizationApplicationDelegate reads it,
// and applies it to this screen.
package com.akexorcist.localizationactivity.ui;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.akexorcist.localizationactivity.core.LocalizationApplicationDelegate;

public class LocalizationActivity extends AppCompatActivity {

    /** Sets the language (a language tag such as "en"); called before super.onCreate. */
    public void setLanguage(String language) {
        if (language == null || language.isEmpty()) return;
        getSharedPreferences(LocalizationApplicationDelegate.PREFS, Context.MODE_PRIVATE).edit()
                .putString(LocalizationApplicationDelegate.KEY_LANGUAGE, language).apply();
        new LocalizationApplicationDelegate(getApplication()).onConfigurationChanged(this);
    }
}
