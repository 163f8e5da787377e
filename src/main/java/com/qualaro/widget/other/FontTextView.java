/*
 * Gives text views the shared regular typeface from either constructor when it is non-null,
 * leaving the default font otherwise. A typeface set later in code replaces it.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.catalog.model.AppConstants;

/**
 * A TextView that starts with the app's regular typeface, when one is loaded.
 */
public class FontTextView extends TextView {

    public FontTextView(Context context) {
        super(context);
        applyFont();
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    /**
     * The shared typeface is read at construction only, so views created before it is loaded keep
     * the default font.
     */
    private void applyFont() {
        if (AppConstants.regularTypeface != null) {
            setTypeface(AppConstants.regularTypeface);
        }
    }
}
