/*
 * Builds one home-section cell around a WebView. The constructor reads the link, background,
 * height and HTML from the section's config, then loads the HTML with a viewport tag in front. A
 * single tap on the WebView becomes a click on the cell, and the click opens the link through
 * Navigator. The touch listener returns false so the WebView still gets every event and can
 * scroll. shouldOverrideUrlLoading returning true keeps the WebView on the cell's page.
 */
package app.ui.html;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.catalog.model.HomeSection;
import app.catalog.model.ProductAttribute;

import com.qualaro.utils.Navigator;
import com.qualaro.utils.AppUtils;

import org.json.JSONObject;

/**
 * An HTML cell (home section type 13). Section config keys: "html" (else "final_html", else
 * "content"), link "type" and "value", optional "height" (dp) and "bgColor".
 * A tap anywhere on the cell, links included, opens the cell's link; the WebView never navigates.
 */
public class HtmlCellView extends FrameLayout {

    /**
     * Put in front of every cell's HTML so the page lays out at the device width.
     */
    private static final String VIEWPORT =
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> ";

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public HtmlCellView(final Activity activity, final Context context, HomeSection section, boolean disableRefresh) {
        super(context);
        JSONObject config = section.getConfig();

        final ProductAttribute link = new ProductAttribute();
        String type = config.optString("type", "");
        // An empty or missing type becomes "none".
        link.setType(type.length() > 0 ? type : "none");
        link.setValue(config.optString("value", ""));

        if (config.has("bgColor")) {
            // An unparsable colour makes parseColor throw; the exception is caught and the
            // background stays unchanged.
            try {
                setBackgroundColor(Color.parseColor(config.getString("bgColor")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        WebView webView = new WebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        // A page that cannot be pulled to refresh always fetches the cell's resources again.
        webView.getSettings().setCacheMode(disableRefresh ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true reports the URL as handled, so a tapped link never loads inside
                // the cell.
                return true;
            }
        });

        // Height defaults to wrap-content; a "height" of 120 becomes 120 dp in pixels, while 0, a
        // negative value or a missing key keeps wrap-content.
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (config.optInt("height", 0) > 0) {
            height = AppUtils.dpToPx(config.optInt("height"));
        }
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, height));

        // Each key is tried in turn, and an empty value falls through to the next; if all three
        // are empty, only the viewport tag is loaded.
        String html = config.optString("html", "");
        if (html.length() == 0) html = config.optString("final_html", "");
        if (html.length() == 0) html = config.optString("content", "");
        // With a base URL (even null) the data is not URL-decoded, so '#' and '%' in CSS are kept.
        webView.loadDataWithBaseURL(null, VIEWPORT + html, "text/html", "utf-8", null);

        // This listener runs for direct clicks on the frame and for the performClick calls made
        // from WebView taps.
        setOnClickListener(v -> Navigator.openLink(activity, context, link, ""));
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                performClick();
                return true;
            }
        });
        webView.setOnTouchListener((v, event) -> {
            // The detector sees every event, but only a single tap, not a scroll or fling, reaches
            // onSingleTapUp and the click.
            detector.onTouchEvent(event);
            return false;
        });
    }
}
