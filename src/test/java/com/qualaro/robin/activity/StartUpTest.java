/*
 * Robolectric tests of the app's start from the launcher, run through SplashScreenActivity against
 * BackendRule's fake backend. Each test may change the shop fixture or static flags, then launch
 * the splash. The screens it starts are collected with started() or waitForScreens(). The starts
 * cover closed or unknown stores, forced updates, saved customers signing in again, app
 * subscriptions, a missing network, and links from deep links, Branch, Facebook deferred links and
 * notifications. setUp clears the static customer, splash image and test hooks of Branch, Facebook
 * and billing, because these outlive a test and would leak into the next one.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.BackendRule.advance;
import static testing.BackendRule.holdBack;
import static testing.BackendRule.waitFor;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.catalog.data.db.EventTracker;
import app.catalog.data.db.ProductDao;
import app.catalog.data.prefs.PreferenceUtils;
import app.catalog.data.remote.shopify.CartApi;
import app.catalog.data.remote.shopify.CustomerAuth;
import app.catalog.model.AppConstants;
import app.catalog.model.AppSettings;
import app.catalog.model.Customer;
import app.catalog.model.Product;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.facebook.applinks.AppLinkData;
import com.onesignal.OneSignal;
import in.greenbee.R;
import io.branch.referral.Branch;
import testing.BackendRule;
import testing.Screens;

/** Start-up from the launcher (jobs A1–A11). */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Rule
    public BackendRule server = new BackendRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by started(), so a test can build the most recently started screen from its own intent.
     */
    private Intent lastStarted;

    @Before
    public void setUp() {
        Customer.setCurrent(null);
        AppSettings.splashImage = null;
        Branch.setTestSessionParams(null);
        AppLinkData.setTestTargetUri(null);
        BillingClient.setTestPurchases(Collections.emptyList());
    }

    /** A purchase marked by a test stays with that test: billing answers unpaid everywhere else. */
    @After
    public void tearDown() {
        BillingClient.setTestPurchases(Collections.emptyList());
    }

    private SplashScreenActivity launch(Intent intent) {
        return Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
    }

    private SplashScreenActivity launch() {
        // Same intent the launcher sends: ACTION_MAIN with CATEGORY_LAUNCHER and no data.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The screens started so far, in order; the last one's intent is kept in lastStarted. */
    private List<String> started() {
        List<String> names = new ArrayList<>();
        // Robolectric hands back started intents newest first, so the first one taken is the last
        // screen, kept in lastStarted. Inserting each name at index 0 restores start order: home
        // then product comes out [Home, Product]. The regex drops everything up to the last dot of
        // the class name.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (names.isEmpty()) lastStarted = i;
            names.add(0, i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }
        return names;
    }

    private List<String> waitForScreens(int count) {
        List<String> names = new ArrayList<>();
        // Names build up across polls. addAll is true only when new screens arrived, and the
        // right-hand test ends the wait when an earlier poll already reached the count. With count
        // 2 and the screens arriving one per poll, the list grows to [Home] and then to [Home,
        // Product].
        waitFor(() -> names.addAll(started()) && names.size() >= count || names.size() >= count);
        return names;
    }

    private JSONObject config() throws Exception {
        // The shop's config in the fixture. Edits made before a launch change the config answer
        // that launch receives.
        return server.backend.shop("greenbee").getJSONObject("config");
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void launchLoadsTheShopThenOpensHome() {
        launch();
        assertEquals(Collections.singletonList("HomeActivity"), waitForScreens(1));
        // The config request is the first thing the start sends.
        assertEquals("/v1/config", server.backend.requests().get(0).optString("path"));
    }

    @Test
    public void inactiveMaintainedAndUnknownStoresStopTheStart() {
        AppConstants.appId = "closedshop";
        SplashScreenActivity splash = launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // A closed store stops the start with its message in a dialog.
        assertEquals("This store is closed.", message(ShadowDialog.getLatestDialog()));

        AppConstants.appId = "fixshop";
        launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && message(ShadowDialog.getLatestDialog()).contains("updating"));
        // A store being updated shows a dialog and starts nothing. The first splash, left on the
        // closed-store dialog, is not finishing.
        assertTrue(started().isEmpty());
        assertTrue(!splash.isFinishing());

        AppConstants.appId = "nosuchshop";
        SplashScreenActivity unknown = launch();
        waitFor(unknown::isFinishing);
        // An unknown store finishes the splash with a toast asking for a valid store id.
        assertEquals(app.getString(R.string.enter_valid_storeid_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOldVersionMustUpdateFirst() throws Exception {
        // Forced update is switched on, with a minimum version above the running app, so the
        // update message must appear.
        config().getJSONObject("constants").put("forceUpdateEnabled", true);
        config().getJSONObject("forcedupdate").put("minVersion", 99).put("message", "Please update the app");
        SplashScreenActivity splash = launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Please update the app", message(dialog));
        dialog.dismiss();
        // Dismissing the update dialog finishes the splash without opening any screen.
        advance(100);
        assertTrue(splash.isFinishing());
        assertTrue(started().isEmpty());
    }

    @Test
    public void aSavedShopifyCustomerIsSignedInAgainWithTheirCart() {
        List<Object> done = new ArrayList<>();
        // Registers a Shopify customer and, once registered, creates a cart with three of product
        // 8001 through CartApi. The app then starts with only the saved email and password, so
        // launch itself must sign in and restore that cart line.
        CustomerAuth.register("Eva", "Stone", "eva@example.com", "secret1", new app.catalog.data.network.ApiCallback<Customer>() {
            @Override
            public void onSuccess(Customer customer) {
                Product tea = new Product();
                tea.productId = "8001";
                tea.variantId = "v8001";
                tea.name = "Oranges";
                tea.quantity = 3;
                CartApi.fetchCart(app, Collections.singletonList(tea), cart -> done.add(cart));
            }
        });
        waitFor(() -> !done.isEmpty());
        // Cleared so that the check after launch proves the splash signed in again.
        Customer.setCurrent(null);
        PreferenceUtils.putString("CustomerEmailPrefs", "eva@example.com");
        PreferenceUtils.putString("CustomerPassword", "secret1");

        launch();
        assertEquals(Collections.singletonList("HomeActivity"), waitForScreens(1));
        assertEquals("eva@example.com", Customer.getCurrent().email);
        Product line = ProductDao.loadCartItems(new EventTracker(app), "").get(0);
        assertEquals("Oranges", line.name);
        assertEquals(3, (int) line.quantity);
    }

    @Test
    public void aSavedCustomerOfAnotherPlatformLogsInAtTheBackend() {
        AppConstants.appId = "wooshop";
        PreferenceUtils.putString("CustomerEmailPrefs", "carla@wooshop.example");
        PreferenceUtils.putString("CustomerPassword", "cherry123");
        // the splash wait ends while the login is asked: the wait opens home, and the answer not again
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch waited = new CountDownLatch(1);
        // Requests to /v1/login are held until waited counts down, and the previous default
        // ProxySelector is returned so the finally block can restore it for later tests.
        ProxySelector direct = holdBack(uri -> {
            if (!uri.getPath().equals("/v1/login")) return false;
            asked.countDown();
            return true;
        }, waited);
        AppConstants.splashDelay = 2; // as the last start's config left it: the splash waits
        try {
            launch();
            // Runs the main looper for up to ten seconds of real time, without moving the app
            // clock, until the config answer has led to the login request.
            for (long end = System.currentTimeMillis() + 10000; asked.getCount() > 0 && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle(); // the config answer, with the app's clock held
            }
            // Moving the clock past the two-second splash wait opens home while the login is still
            // held.
            advance(2000);
            assertEquals(Collections.singletonList("HomeActivity"), started());
            waited.countDown();
            // Once released, the login answer sets the customer but must not start home a second
            // time.
            waitFor(() -> Customer.getCurrent() != null);
        } finally {
            ProxySelector.setDefault(direct);
        }
        assertTrue(started().isEmpty());
        assertEquals("Carla", Customer.getCurrent().firstName);
        assertTrue(server.backend.requests().stream().anyMatch(r -> r.optString("path").equals("/v1/login")));
    }

    @Test
    public void anUnpaidAppSubscriptionClosesTheAppAndAPaidOneGoesOn() throws Exception {
        // With app subscriptions on and no purchase (setUp's empty list), the splash finishes and
        // opens nothing.
        config().getJSONObject("settings").put("subscriptionEnabled", true);
        SplashScreenActivity unpaid = launch();
        waitFor(unpaid::isFinishing);
        assertTrue(started().isEmpty());

        // A purchase of the app subscription lets the same start reach home.
        BillingClient.setTestPurchases(Collections.singletonList(new Purchase("app_subscription", true)));
        launch();
        assertEquals(Collections.singletonList("HomeActivity"), waitForScreens(1));
    }

    @Test
    public void withoutConnectionTheDialogRetriesTheStart() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the splash shows a dialog before sending any request.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(server.backend.requests().isEmpty());

        shadowOf(cm).setActiveNetworkInfo(network);
        // After the network returns, the dialog's positive button runs the start again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Collections.singletonList("HomeActivity"), waitForScreens(1));
    }

    @Test
    public void aDeepLinkOpensItsProductOverHome() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://greenbee.example/products/organic-oranges")));
        // A deep link opens home first, then the product on top of it. lastStarted holds the
        // product's intent, so the page can be built and checked for the product's name.
        assertEquals(java.util.Arrays.asList("HomeActivity", "ProductActivity"), waitForScreens(2));
        ProductActivity page = Robolectric.buildActivity(ProductActivity.class, lastStarted).setup().get();
        waitFor(() -> Screens.texts(page.getWindow().getDecorView()).contains("Organic oranges 1kg"));
        // a custom scheme's link without a host opens by its path too
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("greenbee:///products/organic-oranges")));
        assertEquals(java.util.Arrays.asList("HomeActivity", "ProductActivity"), waitForScreens(2));
    }

    @Test
    public void aBranchLinkOpensTheLinkOfItsSessionOnce() throws Exception {
        // The Branch session carries a clicked link to a collection, so a start that Branch sees
        // can open it.
        Branch.setTestSessionParams(new JSONObject().put("+clicked_branch_link", true)
                .put("$canonical_url", "https://greenbee.example/collections/berries"));
        // Branch sees each start while on (the shop's switch, off again once its config loads):
        // a launch without a link gets no session link
        AppSettings.branchEnabled = true;
        launch();
        assertEquals(Collections.singletonList("HomeActivity"), waitForScreens(1));
        // A Branch link launch must end in the search results for the session's collection.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://greenbee.app.link/spring")));
        assertEquals(java.util.Arrays.asList("HomeActivity", "HomeActivity", "SearchResultsActivity"), waitForScreens(3));

        AppSettings.branchEnabled = true;
        // With Branch on again, a plain product link opens only the product, not the session's
        // collection a second time.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://greenbee.example/products/8001")));
        assertEquals(java.util.Arrays.asList("HomeActivity", "ProductActivity"), waitForScreens(2));
    }

    @Test
    public void aDeferredFacebookLinkOpensOnFirstLaunchOnly() {
        // The deferred Facebook link opens as a page over home on the first launch only, and a
        // second launch opens just home.
        AppLinkData.setTestTargetUri(Uri.parse("https://greenbee.example/pages/about"));
        launch();
        assertEquals(java.util.Arrays.asList("HomeActivity", "DynamicActivity"), waitForScreens(2));
        launch();
        assertEquals(Collections.singletonList("HomeActivity"), waitForScreens(1));
    }

    @Test
    public void anOpenedNotificationOpensItsLink() throws Exception {
        // A first start with no intent, drained by waitForScreens, so the notification below is
        // opened in a started app.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitForScreens(1);
        // Opening a product notification starts an intent carrying the notification's name.
        // Launching the splash with that intent leads to home and then the product.
        OneSignal.openNotification(new JSONObject().put("name", "Lemons").put("type", "product").put("value", "8002"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("Lemons", intent.getStringExtra("name"));
        launch(intent);
        assertEquals(java.util.Arrays.asList("HomeActivity", "ProductActivity"), waitForScreens(2));
    }

    @Test
    public void theConfiguredSplashImageIsPreloaded() throws Exception {
        // The splash image URL points at the fake backend. The launch must load the image into
        // AppSettings.splashImage without showing any error dialog.
        config().getJSONObject("settings").put("splashImageUrl", server.backend.baseUrl() + "/img/splash.png");
        launch();
        waitFor(() -> AppSettings.splashImage != null);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
