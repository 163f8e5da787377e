// Stand-in for Crashlytics (not served here): logged exceptions are kept in memory, in LOGGED.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Crashlytics {

    public static final List<Throwable> LOGGED = Collections.synchronizedList(new ArrayList<>());

    public static void logException(Throwable throwable) {
        LOGGED.add(throwable);
    }
}
