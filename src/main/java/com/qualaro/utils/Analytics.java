/*
 * Each track method appends one formatted string to the synchronized events list, in call order,
 * so the list doubles as a log of what the screens reported.
 */
package com.qualaro.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.catalog.model.Product;

/** The app's analytics: events are recorded in memory (no analytics service is reachable). */
public class Analytics {
    /** Recorded entries: "event:NAME PROPS", "screen:NAME", "login", "remove:ID". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /**
     * init stores the Application when one is passed and the given context only otherwise.
     */
    private static Context context;

    public static void init(Context ctx, Application application) {
        context = application != null ? application : ctx;
    }

    public static void trackEvent(String event, JSONObject props, Activity activity) {
        // Null props are written as {}; for example, trackEvent("add", null, a) records "event:add
        // {}".
        events.add("event:" + event + " " + (props != null ? props.toString() : "{}"));
    }

    public static void trackScreen(String screen, Activity activity) {
        events.add("screen:" + screen);
    }

    public static void trackLogin(Activity activity) {
        events.add("login");
    }

    public static void trackRemove(Product product) {
        // A null product records "remove:" with an empty id.
        events.add("remove:" + (product != null ? product.getProductId() : ""));
    }
}
