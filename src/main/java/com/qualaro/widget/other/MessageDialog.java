/*
 * Builds AppCompat alert dialogs for one-button messages and two-button confirmations, and
 * separately keeps a single static loading dialog. Each instance holds a button listener and a
 * dismiss listener, which the dialog callbacks read at click or dismiss time. builder() returns
 * null for a missing or finishing activity, and every show method then returns without showing
 * anything. show(Context) always dismisses the current loader before creating a new one, so at
 * most one loader is tracked.
 */
package com.qualaro.widget.other;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.qualaro.robin.activity.ForcedUpdateDismissListener;
import com.qualaro.utils.AppUtils;

/**
 * Message and confirm dialogs, plus a static loading indicator.
 * Callers use two vocabularies for the same calls; each pair shares one body.
 */
public class MessageDialog {

    /**
     * Button callbacks. Implementers override either onConfirm()/onCancel() or
     * onPositiveClick()/onNegativeClick(); the dialog calls the latter, which hand on to the former.
     */
    public interface DialogListener {
        default void onConfirm() {
        }

        default void onCancel() {
        }

        /**
         * With these defaults, an implementer that overrides only onConfirm or onCancel still
         * receives the dialog's button presses.
         */
        default void onPositiveClick() {
            onConfirm();
        }

        default void onNegativeClick() {
            onCancel();
        }
    }

    /**
     * Static, so any caller's dismiss() closes the loader opened by any other caller.
     */
    private static AlertDialog loadingDialog;

    private DialogListener listener;
    private DialogInterface.OnDismissListener dismissListener;

    public MessageDialog() {
    }

    /** A message with an OK button. */
    public void show(Activity activity, String title, String message) {
        show(activity, title, message, false);
    }

    /** A message with an OK button; with finishOnOk the OK button also finishes the activity (blocking message). */
    public void show(final Activity activity, String title, String message, final boolean finishOnOk) {
        AlertDialog.Builder builder = builder(activity, title, message);
        if (builder == null) return;
        // A finishing message cannot be closed by back or an outside touch, so the only way out is
        // OK, which finishes the activity.
        builder.setCancelable(!finishOnOk);
        builder.setPositiveButton(android.R.string.ok, (d, which) -> {
            if (listener != null) listener.onPositiveClick();
            // The listener runs before finish is requested.
            if (finishOnOk) activity.finish();
        });
        open(builder);
    }

    public void showMessageDialog(Activity activity, String title, String message, boolean finishOnOk) {
        show(activity, title, message, finishOnOk);
    }

    /** A question with OK and Cancel buttons. */
    public void showConfirm(Activity activity, String title, String message) {
        AlertDialog.Builder builder = builder(activity, title, message);
        if (builder == null) return;
        builder.setPositiveButton(android.R.string.ok, (d, which) -> {
            if (listener != null) listener.onPositiveClick();
        });
        builder.setNegativeButton(android.R.string.cancel, (d, which) -> {
            if (listener != null) listener.onNegativeClick();
        });
        open(builder);
    }

    public void showConfirmDialog(Activity activity, String title, String message) {
        showConfirm(activity, title, message);
    }

    /** May be called before or after show…: the listener is read when a button is pressed. */
    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public void setDialogListener(DialogListener listener) {
        setListener(listener);
    }

    /** Runs when the dialog goes away (read at dismiss time). */
    public void setDismissListener(ForcedUpdateDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /** Shows a non-cancelable loading indicator; no-op without an Activity. */
    public static void show(Context context) {
        // Dismissing first replaces any loader still showing, so repeated calls never stack
        // loaders.
        dismiss();
        Activity activity = findActivity(context);
        // A context with no Activity in its wrapper chain, such as the application, gives null,
        // and nothing is shown.
        if (activity == null || activity.isFinishing()) return;
        ProgressBar progressBar = new ProgressBar(activity);
        int pad = AppUtils.dpToPx(24);
        progressBar.setPadding(pad, pad, pad, pad);
        loadingDialog = new AlertDialog.Builder(activity, themeFor(activity))
                .setView(progressBar)
                .setCancelable(false)
                .create();
        loadingDialog.show();
    }

    /** Hides the loading indicator, if shown. */
    public static void dismiss() {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when dismiss throws, so the next show starts fresh and a second dismiss
            // does nothing.
            loadingDialog = null;
        }
    }

    private AlertDialog.Builder builder(Activity activity, String title, String message) {
        // Showing a dialog on a missing or finishing activity is skipped; callers check for null
        // and return.
        if (activity == null || activity.isFinishing()) return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, themeFor(activity));
        // A null or empty title leaves the dialog without a title.
        if (title != null && title.length() > 0) builder.setTitle(title);
        builder.setMessage(message);
        // Set on every builder, so the dismiss listener fires however the dialog closes, including
        // after a button press.
        builder.setOnDismissListener(d -> {
            if (dismissListener != null) dismissListener.onDismiss(d);
        });
        return builder;
    }

    private void open(AlertDialog.Builder builder) {
        builder.show();
    }

    // The host's own AppCompat dialog theme when it has one, else a plain AppCompat one.
    private static int themeFor(Context context) {
        TypedValue value = new TypedValue();
        // resolveAttribute with resolveRefs true follows references to the final resource. An
        // unresolved attribute or a zero resourceId falls through to the fixed AppCompat theme.
        if (context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.alertDialogTheme, value, true)
                && value.resourceId != 0) {
            return value.resourceId;
        }
        return android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert;
    }

    private static Activity findActivity(Context context) {
        // Walks base contexts until an Activity appears; a context that is neither an Activity nor
        // a wrapper ends the walk with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
