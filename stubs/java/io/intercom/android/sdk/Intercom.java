// Stand-in for the Intercom SDK (not served here): keeps the launcher visibility, the registered user and the logged events in memory.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Intercom {

    public enum Visibility { GONE, VISIBLE }

    private static final Intercom CLIENT = new Intercom();

    private Visibility launcherVisibility = Visibility.GONE;
    private String userEmail;
    private final List<String> events = new ArrayList<>();

    private Intercom() {
    }

    public static void initialize(Application application, String apiKey, String appId) {
    }

    public static Intercom client() {
        return CLIENT;
    }

    public synchronized void setLauncherVisibility(Visibility visibility) {
        launcherVisibility = visibility;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        userEmail = registration.getEmail();
    }

    public synchronized void logEvent(String name, Map<String, ?> metaData) {
        // Only the name is kept: the metadata is dropped and nothing reaches Intercom's servers.
        events.add(name);
    }

    public synchronized void logout() {
        userEmail = null;
    }

    /** No push service here: nothing to hand on. */
    public void handlePushMessage() {
    }
}
