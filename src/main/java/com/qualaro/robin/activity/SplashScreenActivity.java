/*
 * Runs the launch sequence: it checks connectivity, may divert to a preview screen, fetches the
 * remote app configuration, then signs in a stored customer and leaves through a deep link, a
 * notification target or the home screen. Launch inputs (intent data, a deferred Facebook app
 * link, notification extras, a Branch session) are gathered in onCreate and onStart into shared
 * fields such as deeplinkUri and fromNotification. proceedToNextScreen is gated by two flags:
 * splashTimeUp, set by the timer or at once, and navigated, which blocks a second pass. The config
 * result picks forced update, subscription, login, a maintenance or inactive message, or the
 * invalid-store exit.
 */
package com.qualaro.robin.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import app.catalog.subscription.SubscriptionManager;
import app.catalog.subscription.SessionManager;
import app.catalog.model.Customer;
import app.catalog.model.AppSettings;
import app.catalog.model.AppConstants;
import app.catalog.model.ProductAttribute;
import app.catalog.data.db.EventTracker;
import app.catalog.data.prefs.PreferenceUtils;
import app.catalog.data.remote.shopify.CartApi;
import app.catalog.data.remote.shopify.CustomerAuth;
import app.catalog.data.network.ApiCallback;
import app.catalog.data.network.ApiClient;
import app.catalog.data.network.HomeDataRepository;

import com.facebook.applinks.AppLinkData;
import com.squareup.picasso.Callback;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.MyApplication;
import com.qualaro.utils.Navigator;
import com.qualaro.widget.gridview.GridHelper;
import com.qualaro.widget.other.MessageDialog;

import in.greenbee.R;

import io.branch.referral.Branch;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity implements AppUtils.ActionListener {

    /**
     * Set only when the intent carries data. Being static, it stays readable after this activity
     * finishes.
     */
    public static String         currentUrl    = "";
    private       Activity       activity;
    /**
     * Intent data captured in onCreate. While it is non-null, a deferred app link that arrives
     * later is ignored.
     */
    private       Uri            launchUri;
    private       String         pushUrl;
    /**
     * Target opened by proceedToNextScreen or the Branch callback. It is filled from intent data,
     * a deferred app link or Branch parameters, and set back to null once opened.
     */
    private       URI            deeplinkUri;
    private       URI            deferredUri;
    /**
     * Page title taken from the Branch link and passed along to Navigator with the deep link.
     */
    private       String         branchTitle   = "";
    private       String         notificationName;
    private       String         notificationType;
    private       String         notificationValue;
    private       boolean        fromNotification = false;
    /**
     * Set by loginAndProceed before any login request is sent. It lets the timer and the Branch
     * callback navigate even while the login is still pending.
     */
    private       boolean        sessionReady     = false;
    private       boolean        splashTimeUp     = false;
    /**
     * Guard that keeps proceedToNextScreen from navigating a second time within this activity
     * instance.
     */
    private       boolean        navigated        = false;

    /**
     * Called from onCreate, and again from onRetry after the no-connection dialog. Without network
     * it returns before the timer, the config fetch and the tracker start, so all of them wait for
     * the retry.
     */
    private void startApp() {
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoConnectionDialog(this, this, "");
            return;
        }

        // The extra defaults to true, so in preview mode any launch that does not set it to false
        // goes to PreviewActivity.
        boolean fromChooser = getIntent().getBooleanExtra("preview", true);
        if (AppConstants.previewMode && fromChooser) {
            Intent i = new Intent(this, PreviewActivity.class);
            // NEW_TASK with CLEAR_TASK replaces the whole task, so Back does not lead back to the
            // splash.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
            return;
        }

        // With a positive delay the timer gates navigation. Otherwise the gate opens now, and
        // navigation happens as soon as login calls proceedToNextScreen.
        if (AppConstants.splashDelay > 0) {
            startSplashTimer();
        } else {
            splashTimeUp = true;
        }

        AppUtils.resetState();

        // The config arrives asynchronously. On success it is applied first and only then is the
        // splash image requested; a failed request counts as an invalid store.
        ApiClient.fetchAppConfig(new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                handleAppConfig(response);
                loadSplashImage();
            }

            @Override
            public void onFailure(String error) {
                showInvalidStoreError();
            }
        });

        try {
            // Replaces the application-wide tracker on every run, retries included. An IOException
            // is only logged and start-up continues.
            MyApplication.getInstance().database = new EventTracker(this);
            MyApplication.getInstance().database.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Grid cells are half the display width in pixels; for example, a 1080 px wide display
            // gives 540.
            GridHelper.itemWidth = size.x / 2;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the blocking update dialog was shown, which makes handleAppConfig stop
     * before subscription or login. Any exception, such as a missing "forcedupdate" object or
     * "minVersion" key, is logged and reported as false, so start-up goes on.
     */
    private boolean showForcedUpdate() {
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            if (AppConstants.forceUpdateEnabled && !AppConstants.previewMode) {
                // For example, an installed versionCode of 41 against a minVersion of 42 shows the
                // dialog, while 42 or higher passes.
                if (versionCode < AppSettings.config.getJSONObject("forcedupdate").getInt("minVersion")) {
                    MessageDialog updateDialog = new MessageDialog();
                    updateDialog.showConfirmDialog(this,
                            getResources().getString(R.string.popup_title_message),
                            AppSettings.config.getJSONObject("forcedupdate").getString("message"));
                    updateDialog.setListener(new MessageDialog.DialogListener() {
                        @Override
                        public void onPositiveClick() {
                            Intent i = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + AppConstants.packageName));
                            startActivity(i);
                        }

                        @Override
                        public void onNegativeClick() {
                        }
                    });
                    updateDialog.setDismissListener(new ForcedUpdateDismissListener(this));
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * After 2000 ms, on a Handler bound to the calling thread, this opens the gate. It navigates
     * here only if login already set sessionReady; otherwise the later call from the login path
     * does it.
     */
    private void startSplashTimer() {
        new Handler().postDelayed(() -> {
            splashTimeUp = true;
            if (!navigated && sessionReady) {
                proceedToNextScreen();
            }
        }, 2000);
    }

    /**
     * Reached only from handleAppConfig, either directly or after a completed subscription. Each
     * login outcome, success or failure, ends in proceedToNextScreen, so a failed login does not
     * leave the splash on screen.
     */
    private void loginAndProceed() {
        try {
            AppUtils.initialize(getApplicationContext());
            AppUtils.initialize(this);

            SessionManager.init();
            // Set before any request so that navigation can also be started by the timer or by a
            // Branch link.
            sessionReady = true;

            if (!AppSettings.loginEnabled) {
                proceedToNextScreen();
                return;
            }

            if (AppConstants.platform.equals("Shopify")) {
                CustomerAuth.login(new ApiCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean success) {
                        // Navigation starts first; the cart request is then issued with this
                        // activity.
                        proceedToNextScreen();
                        CartApi.loadCart(SplashScreenActivity.this);
                    }

                    @Override
                    public void onFailure(String error) {
                        proceedToNextScreen();
                    }
                });
            } else {
                JSONObject user = new JSONObject();
                try {
                    String email    = PreferenceUtils.getString("CustomerEmailPrefs");
                    String password = PreferenceUtils.getString("CustomerPassword");

                    // Without both a stored email and a stored password, no request is sent and
                    // start-up goes on signed out.
                    if (email.length() == 0 || password.length() == 0) {
                        proceedToNextScreen();
                        return;
                    }

                    user.put("email", email);
                    user.put("password", password);
                    user.put("appid", AppConstants.appId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // A failure in Customer.parse is only logged, and navigation still follows. A
                    // post call that throws also navigates.
                    ApiClient.post(AppConstants.baseUrl + "/v1/login", user, new ApiCallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                Customer.parse(response);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            proceedToNextScreen();
                        }

                        @Override
                        public void onFailure(String error) {
                            proceedToNextScreen();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    proceedToNextScreen();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tag is ignored; the whole start sequence runs again.
     */
    @Override
    public void onRetry(String tag) { startApp(); }

    /** A kép előtöltése az URL-ről; a betöltött képet az AppSettings tárolja. */
    private void loadSplashImage() {
        try {
            // The view is never added to a layout. It only serves as the load target, so its
            // drawable can be read once loading succeeds.
            final ImageView splashImageView = new ImageView(this);
            final String url = AppSettings.splashImageUrl;
            // With an empty URL nothing is loaded. A load error leaves AppSettings.splashImage as
            // it was.
            if (url.length() > 0) {
                ImageLoader.with(this)
                        .load(url)
                        .placeholder(R.color.p_transparent)
                        .into(splashImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                AppSettings.splashImage = splashImageView.getDrawable();
                            }
                            @Override
                            public void onError(Exception e) { }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void proceedToNextScreen() {
        // If the timer is still running, this returns without navigating. The timer callback calls
        // this method again once sessionReady is true. Start-up navigates once.
        if (!splashTimeUp || navigated) return;
        navigated = true;

        AppUtils.prepareNavigation(this);

        try {
            // Prioritás: mélylink (launchUri / pushUrl / deferredUri mellett) > értesítés > normál indítás
            if ((launchUri != null || pushUrl != null || deferredUri != null) && deeplinkUri != null) {
                // A link without a host (a custom scheme's "scheme:///path") opens by its path
                if (deeplinkUri.getHost() != null && (deeplinkUri.getHost().contains("app.link")
                        || deeplinkUri.getHost().contains("test-app.link"))) {
                    // Branch hosts start a Branch session with the launch URI and open
                    // HomeActivity in a fresh task with the same data. This activity is not
                    // finished here, but the cleared task removes it.
                    initBranchSession(launchUri);
                    Intent i = new Intent(this, HomeActivity.class);
                    i.setData(launchUri);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } else {
                    // The link is cleared after opening so the same target is not reused.
                    Navigator.openDeeplink(deeplinkUri, this, this, "Deeplink", branchTitle);
                    finish();
                    deeplinkUri = null;
                }
            } else if (fromNotification) {
                // Push értesítésből indítás
                ProductAttribute attr = new ProductAttribute();
                attr.setName(notificationName);
                attr.setType(notificationType);
                attr.setValue(notificationValue);
                Navigator.openNotification(this, this, attr, "Notification");
                finish();
            } else {
                // A plain launch opens home with the redeem-point flag off, and this activity is
                // not finished here.
                boolean isAfterRedeemPoint = false;
                Navigator.openHome(this, isAfterRedeemPoint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Relies on the activity field, so onCreate must assign it before calling this. The bundled
     * image is scaled down to at most the screen size, for example 1080x1920, and is never
     * enlarged.
     */
    private void setBackgroundImage() {
        try {
            ImageView bgSplashImageView = (ImageView) findViewById(R.id.bg_splash_imageview);
            if (bgSplashImageView.getVisibility() == View.VISIBLE) {
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                ImageLoader.with(this)
                        .load(R.drawable.bg_splash)
                        .resize(metrics.widthPixels, metrics.heightPixels)
                        .onlyScaleDown()
                        .into(bgSplashImageView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown 200 ms later, with the title and body looked up by key together with their
     * string-resource texts.
     */
    private void showMaintenanceMessage() {
        new Handler().postDelayed(() -> {
            new MessageDialog().showMessageDialog(
                    this,
                    AppUtils.getLocalizedString("popup_key_message",
                            getResources().getString(R.string.popup_title_message)),
                    AppUtils.getLocalizedString("popup_key_maintenance_msg",
                            getResources().getString(R.string.maintanence_message)),
                    true);
        }, 200);
    }

    /**
     * Also the failure path of the config request. In preview mode it returns to PreviewActivity;
     * in every case this activity finishes.
     */
    private void showInvalidStoreError() {
        Toast.makeText(this, getResources().getString(R.string.enter_valid_storeid_message), Toast.LENGTH_LONG).show();
        if (AppConstants.previewMode) {
            Intent i = new Intent(this, PreviewActivity.class);
            startActivity(i);
        }
        finish();
    }

    /**
     * Same delayed dialog as the maintenance one, but with an empty title and the maintenance
     * resource text paired with the inactive key.
     */
    private void showInactiveMessage() {
        new Handler().postDelayed(() -> {
            new MessageDialog().showMessageDialog(this, "",
                    AppUtils.getLocalizedString("popup_key_inactive_msg",
                            getResources().getString(R.string.maintanence_message)),
                    true);
        }, 200);
    }

    /**
     * Back closes the splash instead of waiting for navigation.
     */
    @Override
    public void onBackPressed() { finish(); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        activity = this;

        setBackgroundImage();

        ((FrameLayout)
                findViewById(R.id.parent_layout)).getForeground().setAlpha(0);

        if (!AppConstants.previewMode) AppUtils.prepareWindow(this);

        launchUri = getIntent().getData();
        // The lookup is asynchronous and applies only when the intent had no data. It sets
        // deeplinkUri, which proceedToNextScreen picks up if it has not yet navigated.
        if (AppConstants.facebookDeferredLinkEnabled) {
            AppLinkData.fetchDeferredAppLinkData(this, data -> {
                if (launchUri == null && data != null) {
                    try {
                        deferredUri = new URI(data.getTargetUri().toString());
                        deeplinkUri = deferredUri;
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // These extras are written by MyApplication's notification handler; "url" is read as
        // pushUrl.
        pushUrl           = getIntent().getStringExtra("url");
        notificationName  = getIntent().getStringExtra("name");
        notificationType  = getIntent().getStringExtra("type");
        notificationValue = getIntent().getStringExtra("value");
        // Intent data wins over notification extras. A URI that fails to parse leaves deeplinkUri
        // null, so the deep-link path is skipped and, without a notification name, home opens.
        if (launchUri != null) {
            currentUrl = launchUri.toString();
            deeplinkUri = null;
            try {
                deeplinkUri = new URI(currentUrl);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else if (notificationName != null) {     // Push értesítésből indítottak
            deeplinkUri = null;
            try {
                fromNotification = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Runs last, so every launch field is set before config success can lead to
        // proceedToNextScreen.
        startApp();
    }

    /**
     * Only the stored intent changes; fields parsed in onCreate keep their values. onStart reads
     * getIntent(), so a later start hands the new data to Branch.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Starts a Branch session on each start when enabled; proceedToNextScreen starts another one
     * for Branch hosts.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            if (AppSettings.branchEnabled) initBranchSession(getIntent().getData());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A false result from parseConfig means the store is not valid. An app that is online and
     * active goes through forced update, then an optional subscription, then login. Inactive takes
     * precedence over offline; for example, online=false with inactive=false shows the maintenance
     * message.
     */
    private void handleAppConfig(JSONObject response) {
        if (HomeDataRepository.parseConfig(response, this)) {
            if (AppConstants.appOnline && !AppConstants.appInactive) {
                if (showForcedUpdate()) return;

                if (AppSettings.subscriptionEnabled && SubscriptionManager.isRequired()) {
                    SubscriptionManager subManager = SubscriptionManager.create(this, this);
                    subManager.setListener(new SubscriptionManager.Listener() {
                        // Cancelling the subscription closes the splash without navigating.
                        @Override public void onCancel() { finish(); }
                        @Override public void onComplete() { loginAndProceed(); }
                    });
                    subManager.start();
                } else {
                    loginAndProceed();
                }
            } else if (AppConstants.appInactive) {
                showInactiveMessage();
            } else {
                showMaintenanceMessage();
            }
        } else {
            showInvalidStoreError();
        }
    }

    /**
     * Branch mélylink inicializálása.
     */
    private void initBranchSession(Uri intentUri) {
        try {
            Branch.getInstance(getApplicationContext())
                    .initSession((referringParams, error) -> {
                        try {
                            // Only clicked Branch links are handled. "app_url" wins over
                            // "$canonical_url". "$og_title" is optional.
                            if (error == null && referringParams.getBoolean("+clicked_branch_link")) {
                                if (referringParams.has("app_url")) {
                                    deeplinkUri = new URI(referringParams.getString("app_url"));
                                } else if (referringParams.has("$canonical_url")) {
                                    deeplinkUri = new URI(referringParams.getString("$canonical_url"));
                                }
                                branchTitle = referringParams.optString("$og_title");
                                // Before login setup the link is only stored for
                                // proceedToNextScreen. After it, the link opens immediately and
                                // the splash finishes.
                                if (sessionReady) {
                                    Navigator.openDeeplink(deeplinkUri, this, this, "Deeplink", branchTitle);
                                    deeplinkUri = null;
                                    finish();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, intentUri, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
