// Stand-in for Google Analytics (not served here): a tracker kept in memory.
package com.google.android.gms.analytics;

public class Tracker {

    private final String trackingId;
    private boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        // Only stores the flag; no screen views are sent as Google Analytics would.
        autoActivityTracking = enabled;
    }
}
