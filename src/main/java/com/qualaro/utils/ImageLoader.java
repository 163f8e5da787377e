/*
 * Keeps one Picasso instance built on the application context and hands it out from with and its
 * alias getPicasso. A call with a different application context builds a new instance.
 */
package com.qualaro.utils;

import android.content.Context;

import com.squareup.picasso.Picasso;

/** One Picasso for the application (built directly: Picasso.get() needs a merged manifest). */
public class ImageLoader {
    private static Picasso picasso;
    private static Context owner;

    public static synchronized Picasso with(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (picasso == null || owner != app) {
            picasso = new Picasso.Builder(app).build();
            owner = app;
        }
        return picasso;
    }

    public static Picasso getPicasso(Context context) {
        return with(context);
    }
}
