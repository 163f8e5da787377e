/*
 * Static helpers that tests use to drive screens. find walks a view tree depth-first; text and tap
 * locate a TextView by exact text, telling list rows from other views by an AbsListView ancestor,
 * and tap then clicks the row or the nearest clickable ancestor. loadConfig and
 * certificateErrorCancelledOnOk use BackendRule's looper helpers to let answers and posted tasks
 * run before results are read.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import app.catalog.data.network.ApiCallback;
import app.catalog.data.network.ApiClient;
import app.catalog.data.network.HomeDataRepository;

/** Finds views on a screen and acts on them as a user does. */
public class Screens {

    /** Loads the shop's config as the splash screen does. */
    public static void loadConfig() {
        // A list serves as a holder the callback can fill, since a local cannot be reassigned from
        // inside the anonymous class.
        List<JSONObject> answer = new ArrayList<>();
        // Only success is handled; if the fetch fails, answer stays empty and waitFor fails after
        // ten seconds.
        ApiClient.fetchAppConfig(new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                answer.add(result);
            }
        });
        BackendRule.waitFor(() -> !answer.isEmpty());
        HomeDataRepository.parseConfig(answer.get(0), null);
    }

    /**
     * Pre-order, root first, so matches come in layout order; a root that is not a ViewGroup is
     * checked alone.
     */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Unlike StartApp's printout, hidden views and empty texts are included.
     */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : find(root, TextView.class)) texts.add(view.getText().toString());
        return texts;
    }

    /** The text view with this text, inside (inList) or outside a list view. */
    public static TextView text(View root, String text, boolean inList) {
        for (TextView view : find(root, TextView.class)) {
            // The first match in tree order wins; with a title and a list row both reading "Sale",
            // inList true returns the row and false returns the title.
            if (view.getText().toString().equals(text) && inList == (listOf(view) != null)) return view;
        }
        throw new AssertionError("no text " + text);
    }

    private static AbsListView listOf(View view) {
        // Climbs until the parent is no longer a View, which ends above the window's root view.
        for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p instanceof AbsListView) return (AbsListView) p;
        }
        return null;
    }

    /** Taps the row of a list, or the nearest clickable view, that holds the text. */
    public static void tap(View root, String text, boolean inList) {
        View view = text(root, text, inList);
        if (inList) {
            // The enclosing list must be a ListView; any other kind of AbsListView throws
            // ClassCastException here.
            ListView list = (ListView) listOf(view);
            int position = list.getPositionForView(view);
            // The position doubles as the item id, and this fires the list's item click listener
            // rather than a click on the row view.
            list.performItemClick(view, position, position);
            return;
        }
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    public static void doubleTap(View view) {
        // Two down-up pairs at (5, 5) in the view's coordinates, 100 ms apart with 10 ms presses,
        // close enough together to count as a double tap.
        long t = SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, 5, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        }
    }

    /** Reports an untrusted certificate to the page's client and taps OK: whether the load was cancelled, not carried on. */
    public static boolean certificateErrorCancelledOnOk(WebView web) {
        // A handler made without its real constructor; its shadow records whether cancel or
        // proceed was called.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 10 ms of app time lets tasks that the OK button posted run before the handler is
        // checked.
        BackendRule.advance(10);
        return shadowOf(handler).wasCancelCalled() && !shadowOf(handler).wasProceedCalled();
    }

    /** The next screen started, or null. */
    public static Intent next() {
        // Removes and returns the oldest started intent, so successive calls step through screens
        // in start order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
