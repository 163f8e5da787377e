/*
 * Every message goes to logcat at error level and is appended to a static synchronized list that
 * only grows; a null message is stored as the text "null".
 */
package common.logging;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Logs errors to logcat and keeps them in memory (no crash service is reachable). */
public class ErrorLogger {
    public static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

    public static void log(String message) {
        String text = String.valueOf(message);
        Log.e("ErrorLogger", text);
        errors.add(text);
    }
}
