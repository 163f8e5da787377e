/*
 * Finishes the given activity when the dialog it listens to is dismissed.
 */
package com.qualaro.robin.activity;

import android.app.Activity;
import android.content.DialogInterface;

/** Closes the start-up screen when the forced-update dialog goes away, so start-up stops there. */
public class ForcedUpdateDismissListener implements DialogInterface.OnDismissListener {
    private final Activity activity;

    public ForcedUpdateDismissListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Skips finish when the activity is already closing.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }
}
