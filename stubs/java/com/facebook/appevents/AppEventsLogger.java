// Stand-in for the Facebook SDK's app-events logger (not served here): nothing leaves the device.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    /**
     * Empty here, unlike the Facebook SDK, which logs an app activation event.
     */
    public static void activateApp(Application application) {
    }
}
