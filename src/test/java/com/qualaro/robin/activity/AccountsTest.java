/*
 * Drives the login, register, guest and password-reset screens end to end against the test
 * backend, for shops loaded by app id. openShop switches the shop's configuration, including which
 * service checks passwords. The greenbee shop logs in on Shopify, while wooshop and hippo go
 * through the app's backend, whose request paths the tests read back with paths(). Screens are
 * built with Robolectric, and user taps are performed on their views. Started intents are taken
 * from Screens.next() and opened with opened() to follow navigation. Results arrive
 * asynchronously, so steps wait for a toast, dialog, intent or current customer to change.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.BackendRule.advance;
import static testing.BackendRule.waitFor;
import static testing.Screens.next;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.catalog.data.db.ProductDao;
import app.catalog.data.network.ApiCallback;
import app.catalog.data.prefs.PreferenceUtils;
import app.catalog.data.remote.shopify.CustomerAuth;
import app.catalog.model.AppConstants;
import app.catalog.model.AppSettings;
import app.catalog.model.Cart;
import app.catalog.model.Customer;
import app.catalog.model.Product;
import app.telrivel.TelrivelHost;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.qualaro.utils.MyApplication;
import in.greenbee.R;
import testing.BackendRule;
import testing.Screens;

/** Customer accounts (jobs C1–C6). */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    @Rule
    public BackendRule server = new BackendRule();

    @Before
    public void setUp() {
        Customer.setCurrent(null);
        AppSettings.saveCart(new Cart());
        PreferenceUtils.remove("CustomerEmailPrefs");
        PreferenceUtils.remove("CustomerPassword");
        LoginManager.setTestProfile(null);
        GoogleSignIn.setTestAccount(null);
    }

    /** The shop's config as the splash loads it, in a fresh app process (its Shopify client not built yet). */
    static void openShop(String appId) {
        // Set before loadConfig, so the config loaded is this shop's.
        AppConstants.appId = appId;
        Screens.loadConfig();
        // graphClient is a private static field of MyApplication. Clearing it makes the next use
        // build a client for the newly loaded shop instead of reusing the previous one. A
        // reflection failure is rethrown as AssertionError, so the test fails rather than running
        // against the wrong shop.
        try {
            Field client = MyApplication.class.getDeclaredField("graphClient");
            client.setAccessible(true);
            client.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> T start(Class<T> screen, String source) {
        // The "source" extra tells the screen where it was opened from; the guest flow passes
        // "cart".
        return Robolectric.buildActivity(screen, new Intent().putExtra("source", source)).setup().get();
    }

    /** The screen that the intent the app started opens (failing if it names another). */
    static <T extends Activity> T opened(Class<T> screen, Intent intent) {
        // Building from the app's own intent, rather than a fresh one, carries its extras, such as
        // guestcheckout, into the new screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Types the email and password and taps Login, as the user does. */
    static void logIn(LoginActivity login, String email, String password) {
        type(login, R.id.email_edittext, email);
        type(login, R.id.user_password, password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Fills in the register form and taps Register, as the user does. */
    static void register(RegisterActivity screen, String firstName, String lastName, String email, String password) {
        type(screen, R.id.user_first_name, firstName);
        type(screen, R.id.user_last_name, lastName);
        type(screen, R.id.email_edittext, email);
        type(screen, R.id.user_password, password);
        screen.findViewById(R.id.register_button).performClick();
    }

    private static String toastAfter(Runnable action) {
        // Clears earlier toasts, so the wait ends only on a toast raised by this action.
        ShadowToast.reset();
        action.run();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        // Iterates over a copy of the recorded requests, keeping the loop on a fixed snapshot. A
        // request without a "path" gives an empty string.
        for (JSONObject r : new ArrayList<>(server.backend.requests())) paths.add(r.optString("path"));
        return paths;
    }

    @Test
    public void customersLogInWithTheirPasswordOnShopifyAndOnTheBackend() {
        openShop("greenbee");
        LoginActivity login = start(LoginActivity.class, "");
        // Each bad input is rejected with its own toast and no customer is set: no email, a
        // malformed email, then a wrong password.
        assertEquals(login.getString(R.string.enter_your_email_message), toastAfter(() -> logIn(login, "", "apple123")));
        assertEquals(login.getString(R.string.invalid_email_message), toastAfter(() -> logIn(login, "anna@", "apple123")));
        assertEquals(login.getString(R.string.invalid_credentials_message),
                toastAfter(() -> logIn(login, "anna@greenbee.example", "pear123")));
        assertNull(Customer.getCurrent());
        // The test advances the clock 2000 ms between the rejected attempt and the valid one.
        advance(2000);
        logIn(login, "anna@greenbee.example", "apple123");
        waitFor(() -> Customer.getCurrent() != null);
        assertEquals("Anna", Customer.getCurrent().firstName);

        // WooCommerce: the app's backend checks the password
        Customer.setCurrent(null);
        openShop("wooshop");
        LoginActivity woo = start(LoginActivity.class, "");
        logIn(woo, "carla@wooshop.example", "wrong1");
        // The tap opens a progress dialog first; taking it as the baseline lets the wait end when
        // the error dialog replaces it.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowDialog.getLatestDialog() != progress);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(woo.getString(R.string.login_error_message),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // the progress pop-up is gone, so the error can be answered: OK leaves the login screen
        assertFalse(progress.isShowing());
        assertNull(Customer.getCurrent());
        // back from the error, Login answers again
        error.cancel();
        // After the error is cancelled, the same screen accepts a second tap, which again ends in
        // an error dialog.
        logIn(woo, "carla@wooshop.example", "wrong1");
        Dialog again = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowDialog.getLatestDialog() != again);
        error = (AlertDialog) ShadowDialog.getLatestDialog();
        // OK on the error dialog finishes the login screen; the clock is advanced 10 ms before
        // isFinishing is checked.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(10);
        assertTrue(woo.isFinishing());
        // A new login screen with the right password succeeds, and the request log shows the
        // backend's login path was used.
        logIn(start(LoginActivity.class, ""), "carla@wooshop.example", "cherry123");
        waitFor(() -> Customer.getCurrent() != null);
        assertEquals("Rossi", Customer.getCurrent().lastName);
        assertTrue(paths().contains("/v1/login"));
    }

    @Test
    public void loggingInFromTheCartLeadsThroughTheCheckoutStepsToTheDeliveryMethod() {
        openShop("greenbee");
        // Turns on direct checkout, under which the cart's checkout button leads to the login
        // screen.
        AppSettings.directCheckout = true;
        Product oranges = new Product();
        oranges.productId = "8001";
        oranges.variantId = "4001";
        oranges.name = "Organic oranges 1kg";
        oranges.price = oranges.originalPrice = 3.49f;
        oranges.quantity = 2;
        // Added to the default store, so the order summary later lists it.
        ProductDao.addToCart(oranges, ProductDao.defaultStore());
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        cart.findViewById(R.id.checkout_button).performClick();

        // Each next() takes the intent the previous screen started, and opened() checks that it
        // names the expected screen.
        LoginActivity login = opened(LoginActivity.class, next());
        logIn(login, "anna@greenbee.example", "apple123");
        Intent[] step = new Intent[1];
        waitFor(() -> (step[0] = next()) != null);
        MyAddressActivity addresses = opened(MyAddressActivity.class, step[0]);
        // Picking the first saved address moves on to the order summary.
        shadowOf((ListView) addresses.findViewById(R.id.address_listview)).performItemClick(0);

        OrderSummaryActivity summary = opened(OrderSummaryActivity.class, next());
        ListView lines = (ListView) summary.findViewById(R.id.summary_listview);
        // The line total is quantity times price: 2 × 3.49 = 6.98.
        assertEquals("2 × Organic oranges 1kg   $6.98", lines.getAdapter().getItem(0));
        assertTrue(Screens.texts(summary.getWindow().getDecorView())
                .contains("12 Orchard Lane, Flat 3, Springfield, IL, 62701, United States"));
        summary.findViewById(R.id.continue_button).performClick();
        // Continuing from the summary hands over to the checkout host, where the delivery method
        // is chosen.
        assertEquals(TelrivelHost.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void customersRegisterOnShopifyOnTheBackendAndAsGuests() {
        openShop("greenbee");
        RegisterActivity register = start(RegisterActivity.class, "");
        // Registering logs the customer in. Logging out and back in with the same password then
        // finds the same customer.
        register(register, "Nina", "Berg", "nina@example.com", "secret1");
        waitFor(() -> Customer.getCurrent() != null);
        Customer.setCurrent(null);
        logIn(start(LoginActivity.class, ""), "nina@example.com", "secret1");
        waitFor(() -> Customer.getCurrent() != null);
        assertEquals("Nina", Customer.getCurrent().firstName);

        // Guest checkout from the cart: the email alone, then the new address
        LoginActivity fromCart = start(LoginActivity.class, "cart");
        // Opened with source "cart", the login screen offers a guest button whose intent carries
        // guestcheckout set to true.
        fromCart.findViewById(R.id.guest_button).performClick();
        Intent guest = next();
        assertTrue(guest.getBooleanExtra("guestcheckout", false));
        RegisterActivity guestForm = opened(RegisterActivity.class, guest);
        type(guestForm, R.id.email_edittext, "guest@example.com");
        // On the guest form only the email is typed. Registering still sets a current customer
        // with that email and goes on to a new-address screen.
        guestForm.findViewById(R.id.register_button).performClick();
        waitFor(() -> Customer.getCurrent() != null && Customer.getCurrent().email.equals("guest@example.com"));
        assertEquals(NewAddressActivity.class.getName(), next().getComponent().getClassName());

        // StoreHippo: the app's backend registers the customer, who then logs in there
        Customer.setCurrent(null);
        openShop("hippo");
        RegisterActivity hippo = start(RegisterActivity.class, "");
        // The hippo shop registers through the app's backend, as the register path in the request
        // log confirms.
        register(hippo, "Omar", "Haddad", "omar@example.com", "hummus1");
        waitFor(() -> Customer.getCurrent() != null);
        Customer.setCurrent(null);
        logIn(start(LoginActivity.class, ""), "omar@example.com", "hummus1");
        waitFor(() -> Customer.getCurrent() != null);
        assertEquals("Haddad", Customer.getCurrent().lastName);
        assertTrue(paths().contains("/v1/register"));

        // an email already registered: the error, and back from it Register answers again
        RegisterActivity twice = start(RegisterActivity.class, "");
        // Registering the same email again is refused, and the progress dialog is gone by the time
        // the error appears.
        register(twice, "Omar", "Haddad", "omar@example.com", "hummus1");
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowDialog.getLatestDialog() != progress);
        assertFalse(progress.isShowing());
        // After the error is cancelled the form stays usable, and a changed email registers as the
        // current customer's.
        ShadowDialog.getLatestDialog().cancel();
        type(twice, R.id.email_edittext, "omar.h@example.com");
        twice.findViewById(R.id.register_button).performClick();
        waitFor(() -> Customer.getCurrent().email.equals("omar.h@example.com"));
    }

    @Test
    public void facebookAndGoogleProfilesLogInThroughTheBackend() throws Exception {
        openShop("greenbee");
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = "com.facebook.katana";
        // Makes a package with this name appear installed before the Facebook tap.
        shadowOf(app.getPackageManager()).installPackage(facebookApp);

        LoginActivity login = start(LoginActivity.class, "");
        // The Facebook login uses this profile. Its email becomes the customer's, and the
        // backend's Facebook login path is called.
        LoginManager.setTestProfile(new JSONObject().put("first_name", "Fay").put("last_name", "Book").put("email", "fay@example.com"));
        login.findViewById(R.id.btnFbLogin).performClick();
        waitFor(() -> Customer.getCurrent() != null);
        assertEquals("fay@example.com", Customer.getCurrent().email);
        assertTrue(paths().contains("/v4/login/fb"));
        // the next launch signs in again with the password that the backend handed out
        Customer.setCurrent(null);
        List<Object> relogin = new ArrayList<>();
        // Only onSuccess is overridden, so the wait ends only on a successful re-login.
        CustomerAuth.login(new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean ok) {
                relogin.add(ok);
            }
        });
        waitFor(() -> !relogin.isEmpty());

        Customer.setCurrent(null);
        LoginActivity google = start(LoginActivity.class, "");
        GoogleSignIn.setTestAccount(new GoogleSignInAccount("anna@greenbee.example", "Anna", "Fischer"));
        google.findViewById(R.id.btnGoogleLogin).performClick();
        // The Google button starts a sign-in activity for a result. Feeding RESULT_OK back to the
        // screen completes sign-in with the test account.
        Intent signIn = shadowOf(google).getNextStartedActivityForResult().intent;
        shadowOf(google).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        waitFor(() -> Customer.getCurrent() != null);
        assertEquals("Anna", Customer.getCurrent().firstName);
    }

    @Test
    public void loginAndRegisterLeadToEachOtherAndToThePasswordReset() {
        openShop("greenbee");
        LoginActivity login = start(LoginActivity.class, "");
        // The new-user link opens Register, and Register's link view opens Login again.
        login.findViewById(R.id.newuser_textview).performClick();
        RegisterActivity register = opened(RegisterActivity.class, next());
        register.findViewById(R.id.linear).performClick();
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

        login.findViewById(R.id.forgot_password_text).performClick();
        ResetPasswordActivity reset = opened(ResetPasswordActivity.class, next());
        type(reset, R.id.email_edittext, "ben@greenbee.example");
        // Reset sends the email through the shop's client, shows a confirmation toast and finishes
        // the screen; the client's sent list confirms the address.
        reset.findViewById(R.id.reset_button).performClick();
        waitFor(reset::isFinishing);
        assertEquals(reset.getString(R.string.reset_email_sent_message), ShadowToast.getTextOfLatestToast());
        assertTrue(MyApplication.getGraphClient().sentEmails().contains("ben@greenbee.example"));
    }

    @Test
    public void theLastEmailIsFilledInAndLoginRetriesAfterNoConnection() {
        openShop("greenbee");
        logIn(start(LoginActivity.class, ""), "ben@greenbee.example", "banana123");
        waitFor(() -> Customer.getCurrent() != null);
        Customer.setCurrent(null);
        LoginActivity login = start(LoginActivity.class, "");
        // The email of the last successful login is filled in on the next login screen.
        assertEquals("ben@greenbee.example", ((EditText) login.findViewById(R.id.email_edittext)).getText().toString());

        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, Login shows a dialog instead of logging in, and its negative
        // button cancels it.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(login, R.id.user_password, "banana123");
        login.findViewById(R.id.login_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        BackendRule.advance(10);
        login.findViewById(R.id.login_button).performClick(); // after Cancel, Login asks again
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog stays up and no customer is set while offline.
        assertTrue(offline.isShowing());
        assertNull(Customer.getCurrent());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Once the network is back, the positive button retries the login, which then succeeds.
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> Customer.getCurrent() != null);
        assertEquals("Ben", Customer.getCurrent().firstName);

        // the register screen: Cancel, then Register once back online
        Customer.setCurrent(null);
        RegisterActivity register = start(RegisterActivity.class, "");
        shadowOf(cm).setActiveNetworkInfo(null);
        register(register, "Ida", "Lund", "ida@example.com", "secret2");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        BackendRule.advance(10);
        // The network returns before the second tap, so this tap registers directly.
        shadowOf(cm).setActiveNetworkInfo(network);
        register.findViewById(R.id.register_button).performClick();
        waitFor(() -> Customer.getCurrent() != null);
    }
}
