// Stand-in for the Facebook SDK's deferred app links (not served here): answers null unless a test set a target with setTestTargetUri; that link is delivered once.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class AppLinkData {

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private static volatile Uri testTargetUri;

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    /** Test hook: the deferred link the next fetch finds (null = none). */
    public static void setTestTargetUri(Uri uri) {
        testTargetUri = uri;
    }

    /** Answers on the main thread, after the caller returns (the real call is asynchronous). */
    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        Uri uri = testTargetUri;
        // Cleared so the link reaches one fetch only; the Facebook SDK asks its servers for the
        // deferred link instead.
        testTargetUri = null;
        AppLinkData data = uri == null ? null : new AppLinkData(uri);
        new Handler(Looper.getMainLooper()).post(() -> handler.onDeferredAppLinkDataFetched(data));
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
