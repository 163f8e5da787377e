/*
 * Builds the browser screen from intent extras. commitNow adds BrowserFragment before onCreate
 * returns, so browser is set before onStart and onBackPressed use it. For a post the fragment
 * first loads about:blank, and onStart posts the data to the url once. The back key goes to the
 * fragment first.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import app.cart.BrowserFragment;
import app.catalog.model.AppConstants;
import com.qualaro.utils.AppUtils;
import in.greenbee.R;

/**
 * The in-app browser: opens the extra "url" in BrowserFragment, or posts "post_data" to it when
 * "should_post_url" is set. The "screenName" "Checkout" marks a checkout, which may not load the
 * shop's home page; any other name titles the screen.
 */
public class BrowserActivity extends AppCompatActivity {
    private BrowserFragment browser;
    private String postData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        AppUtils.setupToolbar(this, true);
        String url = getIntent().getStringExtra("url");
        String screenName = getIntent().getStringExtra("screenName");
        // An exact, case-sensitive match; any other name, or none, is not a checkout.
        boolean checkout = "Checkout".equals(screenName);
        setTitle(screenName != null && !screenName.isEmpty() ? screenName : AppConstants.appName);

        if (getIntent().getBooleanExtra("should_post_url", false)) {
            String data = getIntent().getStringExtra("post_data");
            // A missing "post_data" becomes an empty string, so the post still happens with an
            // empty body.
            postData = data == null ? "" : data;
        }
        browser = BrowserFragment.newInstance(postData != null ? "about:blank" : url, checkout, !checkout);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, browser)
                .commitNow();
    }

    // The page's WebView exists once the fragment is started.
    @Override
    protected void onStart() {
        super.onStart();
        if (postData != null) {
            // getBytes uses the platform's default charset.
            browser.webView.postUrl(getIntent().getStringExtra("url"), postData.getBytes());
            // Cleared so that returning to this screen does not post the form again.
            postData = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The activity closes only when the fragment returns true.
        if (browser.handleBackPressed()) {
            super.onBackPressed();
        }
    }
}
