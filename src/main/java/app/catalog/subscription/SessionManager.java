/*
 * init records the launch time and a random UUID as the session id; both stay 0 and null until it
 * runs, and calling it again starts a new session.
 */
package app.catalog.subscription;

import java.util.UUID;

/** The app session: started once per launch. */
public class SessionManager {
    public static long startTime;
    public static String sessionId;

    /** Starts a new session: its start time and a fresh id. */
    public static void init() {
        startTime = System.currentTimeMillis();
        sessionId = UUID.randomUUID().toString();
    }
}
