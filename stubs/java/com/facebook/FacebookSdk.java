// Stand-in for the Facebook SDK (not served here): remembers that it was initialised.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        // Only sets the flag; the Facebook SDK also loads its app settings here.
        initialized = true;
    }

    public static void fullyInitialize() {
        initialized = true;
    }
}
