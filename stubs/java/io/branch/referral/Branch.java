// Stand-in for the Branch deep-link SDK (not served here): a session answers "no link" unless a test set session params with setTestSessionParams; those go once, to a launch that carries a link.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class Branch {

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private static Branch instance;
    private static JSONObject testSessionParams;

    private Branch() {
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) instance = new Branch();
        return instance;
    }

    public static Branch getInstance(Context context) {
        return getAutoInstance(context);
    }

    /** Test hook: the params the next session of a launch with a link reports (null = no link). */
    public static synchronized void setTestSessionParams(JSONObject params) {
        testSessionParams = params;
    }

    /** Answers on the main thread, after the caller returns, like the real SDK. */
    public boolean initSession(BranchReferralInitListener listener, Uri data, Activity activity) {
        JSONObject params;
        synchronized (Branch.class) {
            // Any data URI takes the test params without being read, while the Branch SDK resolves
            // the link through its servers.
            params = data == null ? null : testSessionParams;
            if (data != null) testSessionParams = null;
        }
        if (params == null) {
            params = new JSONObject();
            try {
                params.put("+clicked_branch_link", false);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        final JSONObject answer = params;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitFinished(answer, null));
        }
        return true;
    }
}
