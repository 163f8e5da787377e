// Stand-in for the Facebook SDK's LoginManager (not served here): no Facebook account can be
// reached, so a login answers "cancelled" unless a test's own call gave a profile
// (setTestProfile). The answer comes on the main thread, after the caller has registered its
// callback.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static volatile JSONObject testProfile;
    private CallbackManager callbackManager;

    public static LoginManager getInstance() {
        return instance;
    }

    /** Test hook: the profile ({first_name, last_name, email}) of the next logins; null = cancelled. */
    public static void setTestProfile(JSONObject profile) {
        testProfile = profile;
    }

    @SuppressWarnings("unchecked")
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        JSONObject profile = testProfile;
        // No login screen opens: the answer goes straight to the registered callback, without the
        // onActivityResult hand-off to the CallbackManager that the Facebook SDK needs;
        // permissions are ignored.
        new Handler(Looper.getMainLooper()).post(() -> {
            FacebookCallback<LoginResult> callback = callbackManager == null ? null
                    : (FacebookCallback<LoginResult>) callbackManager.callback;
            if (callback == null) return;
            if (profile == null) {
                callback.onCancel();
            } else {
                callback.onSuccess(new LoginResult(new AccessToken(profile)));
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        callbackManager.callback = callback;
    }
}
