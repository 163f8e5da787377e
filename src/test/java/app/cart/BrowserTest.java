/*
 * Robolectric tests that start BrowserActivity with a url extra and inspect its WebView through
 * shadows. They cover which links leave the app, separate page loads for two activities, a
 * certificate error, order tracking on a thank-you page, posting form data, pop-up windows with
 * the back key, and a denied location prompt. Screens.loadConfig runs before each test, and
 * Screens.next returns the next intent the app started.
 */
package app.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.next;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import app.catalog.data.db.EventTracker;
import app.catalog.data.db.ProductDao;
import app.catalog.model.Product;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.utils.Analytics;
import in.greenbee.R;
import testing.BackendRule;
import testing.PostingWebView;
import testing.Screens;

/** The in-app browser (job D4). */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    @Rule
    public BackendRule server = new BackendRule();

    @Before
    public void setUp() {
        Screens.loadConfig();
    }

    private BrowserActivity open(Intent intent) {
        // setup() drives create, start, post-create, resume and visible, so the first page load
        // has already happened when the activity is returned.
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    private static Intent browse(String url) {
        // Only the url extra is set here; each test adds the other extras it needs.
        return new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", url);
    }

    @Test
    public void loadsThePageAndLeavesItForPhoneMailAndWhatsAppLinks() {
        BrowserActivity browser = open(browse("https://greenbee.example/pages/about"));
        WebView web = browser.findViewById(R.id.webview);
        assertEquals("https://greenbee.example/pages/about", shadowOf(web).getLastLoadedUrl());
        for (String link : new String[]{"tel:+15550100", "mailto:shop@greenbee.example", "https://api.whatsapp.com/send?phone=1"}) {
            // True means the WebView does not load the link itself; each such link must also start
            // an ACTION_VIEW intent carrying the link as its data.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link)); // the page stays
            Intent out = next();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(link, out.getDataString());
        }
        // A same-site link returns false and loads inside the WebView.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://greenbee.example/cart"));
        // checkActivities(true) makes starting an unresolved intent fail, yet the next link must
        // still be reported as handled without the test crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app here handles the next link
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fb-messenger://share?link=https://greenbee.example/"));
        browser.onBackPressed();
        // With no page history, back finishes the activity.
        assertTrue(browser.isFinishing());
    }

    @Test
    public void twoBrowsersEachLoadTheirOwnPageAndACertificateErrorLoadsNothingEvenOnOk() {
        // The first activity is only created, then the second is fully set up before the first is
        // brought up. This checks that each WebView keeps its own url when the lifecycles
        // interleave.
        ActivityController<BrowserActivity> first = Robolectric.buildActivity(BrowserActivity.class,
                browse("https://greenbee.example/pages/about")).create();
        BrowserActivity second = open(browse("https://greenbee.example/pages/contact"));
        first.start().postCreate(null).resume().visible();
        assertEquals("https://greenbee.example/pages/about", shadowOf((WebView) first.get().findViewById(R.id.webview)).getLastLoadedUrl());
        WebView web = second.findViewById(R.id.webview);
        assertEquals("https://greenbee.example/pages/contact", shadowOf(web).getLastLoadedUrl());
        assertTrue(Screens.certificateErrorCancelledOnOk(web));
    }

    @Test
    public void aCompletedOrderIsRecordedOnceAndEmptiesTheCart() {
        Product carrots = new Product();
        carrots.productId = "8006";
        carrots.name = "Carrots 1kg";
        EventTracker store = new EventTracker(RuntimeEnvironment.getApplication());
        // The cart holds one product before checkout, so the test can see it emptied afterwards.
        ProductDao.addToCart(carrots, store);
        // Cleared so only events caused by this activity are counted.
        Analytics.events.clear();
        BrowserActivity browser = open(browse("https://greenbee.example/cart/1:1").putExtra("screenName", "Checkout")
                .putExtra("products", "Carrots 1kg").putExtra("totalPrice", "1.99"));
        WebView web = browser.findViewById(R.id.webview);
        // The thank-you page finishes twice, and the second call is the duplicate that must not
        // record another event.
        for (int i = 0; i < 2; i++) {
            shadowOf(web).getWebViewClient().onPageFinished(web, "https://checkout.shopify.com/1/thank_you");
        }
        assertEquals(1, Analytics.events.size());
        assertTrue(Analytics.events.get(0).startsWith("event:Order Completed"));
        // The totalPrice extra must reach the event's properties under "Total Price".
        assertTrue(Analytics.events.get(0).contains("\"Total Price\":\"1.99\""));
        assertTrue(ProductDao.loadCartItems(store, "").isEmpty());
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void postsTheDataToTheUrlWhenAsked() {
        BrowserActivity browser = open(browse("https://recurringcheckout.com/checkout")
                .putExtra("should_post_url", true).putExtra("post_data", "plan=1&quantity=2"));
        WebView web = browser.findViewById(R.id.webview);
        // Exactly one post, made with the url and post_data extras unchanged.
        assertEquals(Arrays.asList("https://recurringcheckout.com/checkout plan=1&quantity=2"),
                ((PostingWebView) Shadow.extract(web)).posts);
    }

    private static void popUp(WebView web) {
        // onCreateWindow expects a message whose obj is a WebViewTransport; a main-looper handler
        // gives the message a target.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = web.new WebViewTransport();
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message);
        // Opening a pop-up must hide the main WebView.
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void aPopUpClosesItselfOrOnBackThenBackGoesBack() {
        BrowserActivity browser = open(browse("https://greenbee.example/"));
        WebView web = browser.findViewById(R.id.webview);
        // History exists, so once no pop-up is open, back must go back rather than finish.
        shadowOf(web).setCanGoBack(true);
        popUp(web);
        shadowOf(web).getWebChromeClient().onCloseWindow(web); // the page's window.close()
        assertEquals(View.VISIBLE, web.getVisibility());
        popUp(web);
        // The first back only closes the pop-up, so the main view is visible again and goBack has
        // not run; the second back then goes back in history.
        browser.onBackPressed();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        browser.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(browser.isFinishing());
    }

    @Test
    public void aDeniedLocationIsAnsweredAndNotAskedAgain() {
        Context app = RuntimeEnvironment.getApplication();
        // Location is made available before the page asks for it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class,
                browse("https://greenbee.example/pages/stores")).setup();
        BrowserActivity browser = controller.get();
        WebView web = browser.findViewById(R.id.webview);
        List<Boolean> answers = new ArrayList<>();
        // The callback records each allow answer; a single false is expected after the denial.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://greenbee.example",
                (origin, allow, retain) -> answers.add(allow));
        ShadowActivity.PermissionsRequest asked = shadowOf(browser).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // The permission result is delivered to the fragment in fragment_container, which answers
        // the page's prompt.
        browser.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .onRequestPermissionsResult(999, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList(false), answers);
        controller.pause().resume();
        // assertSame shows that pausing and resuming did not issue a new permission request.
        assertSame(asked, shadowOf(browser).getLastRequestedPermission());
    }
}
