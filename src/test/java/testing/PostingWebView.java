/*
 * A Robolectric shadow that replaces WebView.postUrl, recording each call in posts instead of
 * loading anything.
 */
package testing;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** A WebView that keeps what the app posts ("url body"), which Robolectric's own WebView drops. */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {
    public final List<String> posts = new ArrayList<>();

    @Implementation
    protected void postUrl(String url, byte[] body) {
        // The body is decoded with the platform default charset; a null body throws
        // NullPointerException.
        posts.add(url + " " + new String(body));
    }
}
