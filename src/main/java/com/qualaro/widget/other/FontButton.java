/*
 * Applies the shared regular typeface at inflation when it has been loaded; otherwise the button
 * keeps the font from its layout or style. Only the XML constructor exists.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import app.catalog.model.AppConstants;

/**
 * A Button that starts with the app's regular typeface, when one is loaded.
 */
public class FontButton extends Button {

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (AppConstants.regularTypeface != null) {
            setTypeface(AppConstants.regularTypeface);
        }
    }
}
