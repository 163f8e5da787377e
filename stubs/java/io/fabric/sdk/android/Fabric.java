// Stand-in for the Fabric kit loader (not served here): nothing to start, the kits work in memory.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
    }
}
