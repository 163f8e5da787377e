/*
 * Signs a customer in by one of three routes and then sends them on to the right screen. The email
 * and password form goes through validateInputs and attemptLogin to either CustomerAuth (when
 * AppConstants.platform is "Shopify") or the app's own /v1/login endpoint. Facebook and Google
 * sign-ins both end in loginWithSocialProfile, which trades the profile's email and names for a
 * password from the backend and then logs in through CustomerAuth. Every success path saves the
 * email and password in preferences and, when sourceScreen is "cart", opens order summary, saved
 * addresses or a new address page. The no-internet dialog calls back into onRetryRequested with an
 * action string that picks which flow to restart.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.catalog.data.remote.shopify.CartApi;
import app.catalog.data.remote.shopify.CustomerAuth;
import app.catalog.data.network.ApiCallback;
import app.catalog.data.network.ApiClient;
import app.catalog.data.prefs.PreferenceUtils;
import app.catalog.model.AppConstants;
import app.catalog.model.AppSettings;
import app.catalog.model.Cart;
import app.catalog.model.Customer;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.squareup.picasso.Callback;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.Navigator;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.ProductUtils;
import com.qualaro.widget.buttonLoadingCircular.MyLoadingButton;
import com.qualaro.widget.other.FontButton;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.MessageDialog;

import in.greenbee.R;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own MyLoadingButton and as the retry listener for
 * AppUtils.showNoInternetDialog, which is why both are handed this.
 */
public class LoginActivity extends LocalizationActivity implements MyLoadingButton.MyButtonClickListener, AppUtils.ActionListener {
    private EditText emailEditText, passwordEditText;
    private FontButton registerButton, guestButton;
    private FontTextView forgotPasswordText, newUserTextView, newUserView, havingTroubleText;
    private LinearLayout mainLayout, registerView;
    private MyLoadingButton loginButton;
    /**
     * Holds the "source" intent extra read in onCreate. The value "cart" switches the layout to
     * guest-checkout buttons and makes each successful login continue into checkout screens; the
     * value is also passed on to every screen opened from here.
     */
    private String sourceScreen = "";
    /**
     * Shared by the server and social login flows. showProgressDialog replaces it on each call, so
     * dismissProgressDialog only reaches the latest dialog.
     */
    private AlertDialog progressDialog;
    /**
     * Created only when AppConstants.facebookAppId is non-empty, and every use of it sits behind
     * the same check.
     */
    private CallbackManager callbackManager;
    private RelativeLayout fbLoginButton, googleLoginButton;
    private TextView logInWithLabel;
    /**
     * Built in setupGoogleSignIn only when Google login is enabled with a client id.
     * startGoogleSignIn is reached only through the button listener set in that same branch, or
     * through a retry after it.
     */
    private GoogleSignInClient googleSignInClient;
    /**
     * Runs setup in a fixed order. The language is set before super.onCreate. The views are looked
     * up before any of them is styled. The "source" extra is read before the layout branch that
     * depends on it. The Facebook callback manager and the Google client are created before
     * updateSocialButtons decides which social buttons show.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language from AppUtils is set before super.onCreate and setContentView, ahead of any
        // layout or string lookup in this method.
        setLanguage(AppUtils.getLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        emailEditText = (EditText) findViewById(R.id.email_edittext);
        passwordEditText = (EditText) findViewById(R.id.user_password);
        registerButton = (FontButton) findViewById(R.id.reg_button);
        guestButton = (FontButton) findViewById(R.id.guest_button);
        forgotPasswordText = (FontTextView) findViewById(R.id.forgot_password_text);
        newUserTextView = (FontTextView) findViewById(R.id.newuser_textview);
        newUserView = (FontTextView) findViewById(R.id.new_user);
        mainLayout = (LinearLayout) findViewById(R.id.linear);
        havingTroubleText = (FontTextView) findViewById(R.id.having_trouble_text);
        loginButton = (MyLoadingButton) findViewById(R.id.login_button);
        fbLoginButton = (RelativeLayout)   findViewById(R.id.btnFbLogin);
        logInWithLabel = (TextView)   findViewById(R.id.tvLogInWithLabel);
        googleLoginButton = (RelativeLayout) findViewById(R.id.btnGoogleLogin);
        registerView = (LinearLayout) findViewById(R.id.llRegisterView);

        //Initialize Firebase
        FirebaseApp.initializeApp(this);

        // Must follow the findViewById calls above, since it styles and wires loginButton.
        setupLoginButton();

        //get calling source of the LoginActivity
        sourceScreen = getIntent().getStringExtra("source");

        // Colours come from hex strings in AppConstants; Color.parseColor accepts forms such as
        // "#RRGGBB" and throws IllegalArgumentException on anything else.
        newUserTextView.setTextColor(Color.parseColor(AppConstants.accentColor));
        forgotPasswordText.setTextColor(Color.parseColor(AppConstants.accentColor));
        registerButton.setTextColor(Color.parseColor(AppConstants.primaryColor));
        guestButton.setTextColor(Color.parseColor(AppConstants.primaryColor));

        // One drawable, a 3 px outline in the primary colour with no fill set, is shared by the
        // guest and register buttons, so a later change to it shows on both.
        GradientDrawable shape = new GradientDrawable();
        shape.setStroke(3,Color.parseColor(AppConstants.primaryColor));

        guestButton.setBackground(shape);
        registerButton.setBackground(shape);

        // The register view is rounded, the buttons are not: it gets a shape of its own
        shape = new GradientDrawable();
        shape.setStroke(3,Color.parseColor(AppConstants.primaryColor));
        shape.setCornerRadius(124);
        registerView.setBackground(shape);

        // The password field gets the app typeface here; the email field gets it only when it is
        // prefilled below.
        passwordEditText.setTypeface(AppConstants.typeface);

        //Change appearance of layout, if app employs shopify backend data
        if (AppConstants.platform.equals("Shopify")) {
            //Enable forgot password option
            forgotPasswordText.setVisibility(View.VISIBLE);
            // The reset link and its helper text are shown and hidden together. Only the "Shopify"
            // value of AppConstants.platform shows them, the same value that makes attemptLogin
            // choose loginWithShopify.
            havingTroubleText.setVisibility(View.VISIBLE);
        } else {
            //Disable forgot password option
            forgotPasswordText.setVisibility(View.GONE);
            havingTroubleText.setVisibility(View.GONE);
        }

        //Open Reset Password Screen
        forgotPasswordText.setOnClickListener(v -> {
            // ResetPasswordActivity gets an empty "source" and this screen finishes, so the
            // original source is not carried into the reset flow.
            Intent intent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
            intent.putExtra("source", "");
            startActivity(intent);
            finish();
        });

        // Coming from the cart with guest checkout allowed, the screen offers register and
        // continue-as-guest buttons instead of the new-user link and register box, and keeps the
        // keyboard hidden so it does not cover those buttons. Any other source shows the new-user
        // link and register box and hides both buttons.
        if(sourceScreen.equalsIgnoreCase("cart") && AppSettings.guestCheckoutEnabled){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            registerButton.setVisibility(View.VISIBLE);
            guestButton.setVisibility(View.VISIBLE);
            newUserTextView.setVisibility(View.GONE);
            newUserView.setVisibility(View.GONE);
            registerView.setVisibility(View.GONE);
        }else{
            registerButton.setVisibility(View.GONE);
            guestButton.setVisibility(View.GONE);
            newUserTextView.setVisibility(View.VISIBLE);
            newUserView.setVisibility(View.VISIBLE);
            registerView.setVisibility(View.VISIBLE);
        }
        //auto-set the email field if user has logged in previously.
        try {
            // Every successful login writes this email, so returning customers see it prefilled
            // and focus moves to the password. Any exception while reading it is only printed and
            // leaves the field as the layout set it.
            if (PreferenceUtils.getString("CustomerEmailPrefs").length() > 0) {
                emailEditText.setText(PreferenceUtils.getString("CustomerEmailPrefs"));
                //change font
                emailEditText.setTypeface(AppConstants.typeface);
                //Put focus on password.
                passwordEditText.requestFocus();
            }
        } catch (Exception ex) {
           ex.printStackTrace();
        }

        //Add Listener to enable action when 'Enter Key is pressed'
        passwordEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Enter on the password field runs the same validation as the login button but does
            // not go through onLoginButtonClick. Returning false lets the editor's default
            // handling of the action go on.
            validateInputs();
            return false;
        });

        //Add Listener to continue as guest title
        guestButton.setOnClickListener(v -> {
            // When the cart already carries a shipping address, the guest goes straight to
            // checkout and this screen stays open underneath. Otherwise Navigator is told to
            // continue as guest (third argument true) and this screen finishes.
            Cart guestCart = AppSettings.getCart();
            //check if cart already has a shipping address.
            if (guestCart != null && guestCart.shippingAddress != null && guestCart.shippingAddress.length() > 0) {
                Navigator.openCheckout(guestCart, LoginActivity.this);
            } else {
                //Continue as guest
                Navigator.navigateFromLogin(LoginActivity.this, false, true, sourceScreen);
                finish();
            }
        });
        //Tap the main layout to leave the login screen
        mainLayout.setOnClickListener(v -> {
            // Tapping the background leaves without logging in. Navigator gets false for both
            // flags here, unlike the register paths (second argument true) and the guest path
            // (third argument true).
            Navigator.navigateFromLogin(LoginActivity.this, false, false, sourceScreen);
            finish();
        });
        //Tap register title to open register user option.
        newUserTextView.setOnClickListener(v -> {
            Navigator.navigateFromLogin(LoginActivity.this, true, false, sourceScreen);
            finish();
        });
        //Tap register button  title to open register user option.
        registerButton.setOnClickListener(v -> {
            // Same navigation as the new-user link; this is the register control shown in the cart
            // layout.
            Navigator.navigateFromLogin(LoginActivity.this, true, false, sourceScreen);
            finish();
        });
        // Load the store logo bitmap
        loadStoreLogo();
        AppUtils.setToolbarTitle(this, getResources().getString(R.string.title_activity_login));
        // The listener is set even when no Facebook app id is configured; startFacebookLogin
        // checks the id itself and does nothing without it.
        fbLoginButton.setOnClickListener(view -> startFacebookLogin());

        // The Facebook SDK and the CallbackManager are set up only when an app id is configured;
        // onActivityResult and startFacebookLogin repeat this check before touching
        // callbackManager.
        if (AppConstants.facebookAppId.length() > 0) {
            // initialize facebook sdk
            FacebookSdk.fullyInitialize();
            // create a new instance of Callbackmanager
            callbackManager = CallbackManager.Factory.create();
        }

        // Runs before updateSocialButtons, which may hide the Google button that setupGoogleSignIn
        // has just made visible.
        setupGoogleSignIn();

        updateSocialButtons();
    }

    /**
     * Runs on every resume, including the return from the Google sign-in screen, so the "Login"
     * screen view can be tracked more than once per visit.
     */
    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackScreen("Login", this);
    }

    /**
     * Picks backgrounds and visibility from the two AppSettings flags. With both on, the two
     * buttons get their "half" backgrounds and the label shows, while the buttons' visibility is
     * left as already set. Traced with Facebook on and Google off: the first inner branch shows
     * the label and the Facebook button and hides Google, then the second inner branch's else
     * hides Google again. With neither on, both buttons are hidden and the label keeps its layout
     * visibility.
     */
    public void updateSocialButtons (){
        if (AppSettings.facebookLoginEnabled && AppSettings.googleLoginEnabled ){
            logInWithLabel.setVisibility(View.VISIBLE);
            fbLoginButton.setBackground(ContextCompat.getDrawable(this, R.drawable.fb_half_background));
            googleLoginButton.setBackground(ContextCompat.getDrawable(this, R.drawable.google_half_background));
        }else {
            fbLoginButton.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_fb_button));
            googleLoginButton.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_google_button));
            if (AppSettings.facebookLoginEnabled && !AppSettings.googleLoginEnabled ){
                logInWithLabel.setVisibility(View.VISIBLE);
                googleLoginButton.setVisibility(View.GONE);
                fbLoginButton.setVisibility(View.VISIBLE);
            }else{
                fbLoginButton.setVisibility(View.GONE);
            }
            if (!AppSettings.facebookLoginEnabled && AppSettings.googleLoginEnabled ){
                logInWithLabel.setVisibility(View.VISIBLE);
                googleLoginButton.setVisibility(View.VISIBLE);
                fbLoginButton.setVisibility(View.GONE);
            }else{
                googleLoginButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Shows the error state, then returns the button to normal after 2000 ms. On API 21 and later
     * the error image is first set to transparent, so from then on the button holds that image
     * rather than the ic_close one set in setupLoginButton.
     */
    private void restoreLoginButton(){
        loginButton.showErrorButton();
        // new Handler() binds to the calling thread's looper. The callers reach this from posts to
        // the main looper, so the delayed reset runs on the UI thread.
        new Handler().postDelayed(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                loginButton.setErrorImage(getDrawable(R.color.transparent));
            }
            loginButton.showNormalButton();

        }, 2000);
    }
    /**
     * Does nothing when no dialog was created or it is already closed; exceptions from dismiss are
     * only printed.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setupLoginButton(){
        // The cast expects the layout to give loginButton a GradientDrawable background. Any other
        // drawable throws ClassCastException, which is printed, and the layout colour stays.
        try {
            ((GradientDrawable) loginButton.getBackground()).setColor(Color.parseColor(AppConstants.primaryColor));
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try {
            loginButton.setMyButtonClickListener(this);
            // Activity.getDrawable(int) needs API 21. Below Lollipop only the click listener is
            // set, and the label, images and colours stay as the widget defines them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                loginButton.setAnimationDuration(300).setDoneImage(getDrawable(R.drawable.ic_done)).setErrorImage(
                        getDrawable(R.drawable.ic_close)).setButtonLabel(getResources().getString(R.string.login_button_title))
                        .setButtonLabelColor(Color.WHITE).setProgressColor(Color.WHITE);
            }
        }catch (Resources.NotFoundException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Only a non-empty storeLogoUrl starts a load. On a failed load Picasso shows ic_splash, and
     * the callback has nothing further to do.
     */
    private void loadStoreLogo(){
        try {
            //Load store Logo
            if (AppConstants.storeLogoUrl.length() > 0) {
                ImageView storeLogo = (ImageView) findViewById(R.id.store_logo);
                ImageLoader
                        .getPicasso(this)
                        .load(AppConstants.storeLogoUrl)
                        .error(R.drawable.ic_splash)
                        .into(storeLogo, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Attempt to login with the entered credentials, using the backend the app is configured for.
     * Shows the no-internet dialog when offline.
     */
    
    private void attemptLogin() {
        //Check for internet connectivity.
        if (AppUtils.isNetworkAvailable(this)) {
            // Reached from validateInputs once the inputs pass, and from onRetryRequested for any
            // action other than the two social ones. Exactly "Shopify" goes to CustomerAuth; any
            // other platform string goes to the app's own server.
            try {
                // Check back-end type
                if (AppConstants.platform.equals("Shopify")) {
                    loginWithShopify();
                } else {
                    loginWithServer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Offline, the loading state is cancelled and the no-internet dialog gets an empty
            // action, which onRetryRequested routes back here.
            loginButton.cancelLoading();
            AppUtils.showNoInternetDialog(this, this, "");
        }
    }

    /**
     * Attempt to login using the Shopify backend service.
     */
    private void loginWithShopify(){
        // This path shows progress on the login button itself rather than with the progress
        // dialog.
        try {
            loginButton.showLoadingButton();
            CustomerAuth.login(emailEditText.getText().toString(), passwordEditText.getText().toString(), new ApiCallback<Customer>() {

                @Override
                public void onSuccess(Customer  result) {
                    // The saved email is the one CustomerAuth returned, which onCreate later
                    // prefills; the password is read again from the field.
                    PreferenceUtils.putString("CustomerEmailPrefs", result.email);
                    PreferenceUtils.putString("CustomerPassword", passwordEditText.getText().toString());
                    // The reset comes before the cart refresh and the optional customer refresh,
                    // so those calls go through the reset client.
                    ApiClient.reset();
                    CartApi.refreshCart(LoginActivity.this);

                    // The customer is refreshed only when an instance exists and one of the two
                    // AppSettings flags asks for it.
                    if (Customer.getInstance() != null) {
                        if (AppSettings.refreshCustomerAfterLogin || AppSettings.syncCustomerAfterLogin)
                            ApiClient.refreshCustomer();
                    }
                    Analytics.trackLogin(LoginActivity.this);

                    ProductUtils.updateCustomerTags(result.tags);

                    // Only a login started from the cart continues into checkout; from anywhere
                    // else the screen just closes. A taxable cart goes to OrderSummaryActivity.
                    // Otherwise, saved customer notes are copied to the cart and also lead to
                    // order summary. With no notes, one or more addresses opens MyAddressActivity
                    // and none opens NewAddressActivity marked "New User".
                    if (sourceScreen.equals("cart")) {
                        // Continue the checkout from the cart
                        if (AppSettings.getCart().taxable) {
                            Intent intent = new Intent(LoginActivity.this, OrderSummaryActivity.class);
                            intent.putExtra("source", sourceScreen);
                            startActivity(intent);
                        } else {
                            if (Customer.getInstance().notes != null) {
                                AppSettings.getCart().setNotes(Customer.getInstance().notes);
                                Intent intent = new Intent(LoginActivity.this, OrderSummaryActivity.class);
                                intent.putExtra("source", sourceScreen);
                                startActivity(intent);
                            } else {
                                //take to address page, if addresses exist
                                if (result.addresses.size() > 0) {
                                    Intent intent = new Intent(LoginActivity.this, MyAddressActivity.class);
                                    intent.putExtra("source", sourceScreen);
                                    startActivity(intent);
                                } else {
                                    // Otherwise open the new address page
                                    Intent intent = new Intent(LoginActivity.this, NewAddressActivity.class);
                                    intent.putExtra("userDetail", "New User");
                                    intent.putExtra("source", sourceScreen);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                    // The button changes run on the UI thread whichever thread delivers the
                    // callback. The 1500 ms delay lets the done state show before finish, which
                    // comes after any checkout screen started above.
                    runOnUiThread(() -> {

                        loginButton.showDoneButton();
                        new Handler().postDelayed(LoginActivity.this::finish, 1500);
                    });
                }

                @Override
                public void onFailure(String result) {
                    // Posting to the main looper keeps the toast and view changes on the UI
                    // thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        restoreLoginButton();
                        try {
                            // The check is case-sensitive. A message such as "too many login
                            // attempts, limit reached" contains all three words and shows the
                            // limit toast, while "Login attempt limit" fails on the capital L and
                            // shows the invalid-credentials toast. A null message throws inside
                            // the try and also ends in the invalid-credentials toast.
                            if (result.contains("login") && result.contains("attempt") && result.contains("limit"))
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_limit_exceeded_msg), Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.invalid_credentials_message), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(LoginActivity.this, getResources().getString(R.string.invalid_credentials_message), Toast.LENGTH_LONG).show();
                        }

                        // The password is cleared after every failure. dismissProgressDialog does
                        // nothing here unless a dialog from another flow is still showing.
                        passwordEditText.setText("");
                        dismissProgressDialog();
                    });
                }
            });

        } catch (Exception e) {
            // Only exceptions thrown while starting the call are caught here; failures reported
            // later arrive in onFailure.
            e.printStackTrace();
        }
    }

    /**
     * Login a customer using the app's own backend.
     */
    private void loginWithServer(){
        // This path blocks the screen with the progress dialog and, unlike the Shopify path, never
        // starts the button's loading state.
        showProgressDialog();
        // The body carries the typed email and password plus AppConstants.appId. A JSONException
        // is only printed, and the request still goes out with whatever keys were added.
        JSONObject params = new JSONObject();
        try {
            params.put("email", emailEditText.getText().toString());
            params.put("password", passwordEditText.getText().toString());
            params.put("appid", AppConstants.appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.sendRequest(AppConstants.baseUrl + "/v1/login", params, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                dismissProgressDialog();
                try {
                    // Customer.fromJson runs first, and the branches below read
                    // Customer.getInstance(). Any exception in this block is only printed and
                    // skips finish, so the screen stays open.
                    Customer.fromJson(result);

                    // The email is read back from the request params, not from the response.
                    PreferenceUtils.putString("CustomerEmailPrefs", params.getString("email"));
                    PreferenceUtils.putString("CustomerPassword", passwordEditText.getText().toString());
                    // From the cart, this path has no taxable check, unlike the Shopify path.
                    // Saved notes lead to order summary; otherwise the addresses decide between
                    // MyAddressActivity and NewAddressActivity.
                    if (sourceScreen.equals("cart")){
                        if (Customer.getInstance().notes != null) {
                            AppSettings.getCart().setNotes(Customer.getInstance().notes);
                            Intent intent = new Intent(LoginActivity.this, OrderSummaryActivity.class);
                            intent.putExtra("source", sourceScreen);
                            startActivity(intent);
                        } else {
                            if (Customer.getInstance().addresses.size() > 0) {
                                Intent intent = new Intent(LoginActivity.this, MyAddressActivity.class);
                                intent.putExtra("source", sourceScreen);
                                startActivity(intent);
                            } else {
                                // Otherwise open the new address page
                                Intent intent = new Intent(LoginActivity.this, NewAddressActivity.class);
                                intent.putExtra("userDetail", "New User");
                                intent.putExtra("source", sourceScreen);
                                startActivity(intent);
                            }
                        }
                    }
                    // Finishes at once after any checkout screen is started, with no done
                    // animation.
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onFailure(String result) {
                dismissProgressDialog();
                // Both the dialog and the button's loading state are reset. Confirming the message
                // closes the login screen, while the negative choice keeps it open for another
                // try.
                loginButton.cancelLoading();
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.show(LoginActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.login_error_message));

                messageDialog.setDialogListener(new MessageDialog.DialogListener() {
                    @Override
                    public void onPositiveClick() {
                        finish();
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
            }
        });
    }

    /**
     * Show progress dialog
     */

    private void showProgressDialog() {
        // Builds a non-cancelable dialog from template_progress_popup, so back cannot close it and
        // only dismissProgressDialog does. Any exception is printed and no dialog is shown.
        try {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View alertLayout = inflater.inflate(R.layout.template_progress_popup, null, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setView(alertLayout);

            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }


    //Check inputs fields if they are not empty
    private boolean validateInputs() {
        // The checks run in order and stop at the first problem: empty email, then empty password,
        // then email format. For example, an empty email with an empty password shows only the
        // email message. Returns true only when attemptLogin was called.
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        if (email.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.enter_your_email_message), Toast.LENGTH_LONG).show();
        } else if (password.isEmpty()) {
            Toast.makeText(this, getResources().getString(R.string.enter_your_password_message), Toast.LENGTH_LONG).show();
        } else {
            if (AppUtils.isValidEmail(email)) {
                attemptLogin();
                return true;
            } else {
                Toast.makeText(this, getResources().getString(R.string.invalid_email_message), Toast.LENGTH_LONG).show();
            }
        }

        return false;
    }

    /**
     * Handles the results of the Facebook and Google sign in flows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Facebook results go through callbackManager, which exists only when an app id is
        // configured; this check matches the one in onCreate.
        if (AppConstants.facebookAppId.length() > 0) {
            callbackManager.onActivityResult(requestCode, resultCode, intent);
        }

        // 101 is the request code that startGoogleSignIn uses. getResult throws ApiException when
        // sign-in failed or was cancelled, and that case is only logged, with no message to the
        // user.
        if (requestCode == 101) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);

            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // The Google account's email and names go to the same backend exchange as
                // Facebook's.
                loginWithSocialProfile(account.getEmail(), account.getGivenName(), account.getFamilyName());
            } catch (ApiException e) {
                // The ApiException status code indicates the failure reason.
                Log.d("Google signIn... failed", "code=" + e.getStatusCode());
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Back closes the screen without calling Navigator, unlike tapping the background.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Setup Google Sign IN
     */
    public void setupGoogleSignIn() {
        // Needs both the enabled flag and a non-empty client id; otherwise no client is built and
        // the button gets no listener. The id goes to requestIdToken and email is requested,
        // though onActivityResult reads only the email and names.
        if (AppSettings.googleLoginEnabled && AppSettings.googleClientId != null && !AppSettings.googleClientId.isEmpty()) {
            // Configure sign-in to request an ID token and the user's email address.
            googleLoginButton.setVisibility(View.VISIBLE);
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(AppSettings.googleClientId)
                    .requestEmail()
                    .build();
            // Build a GoogleSignInClient with the options specified by gso.
            googleSignInClient = GoogleSignIn.getClient(this, gso);
            googleLoginButton.setOnClickListener(view -> startGoogleSignIn());
        }

    }

    /**
     * Start the login with google flow
     */
    public void startGoogleSignIn(){
        //Check if the user is connected to the network
        if (AppUtils.isNetworkAvailable(this)){
            // Offline, the dialog's "LoginWithGoogle" action makes onRetryRequested call this
            // again.
            Intent signInIntent = googleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, 101);
        }
        else {
            AppUtils.showNoInternetDialog(this, this, "LoginWithGoogle");
        }
    }

    /**
     * Start the facebook login flow
     */
    public void startFacebookLogin() {
        // Does nothing without an app id. It needs the Facebook app or the Facebook Lite package
        // installed; otherwise it only shows a toast.
        if (AppConstants.facebookAppId.length() > 0 ) {
            //Check if the user is connected to the network
            if (AppUtils.isNetworkAvailable(this)){
                //Check if a Facebook app is installed
                if (AppUtils.isAppInstalled(LoginActivity.this, "com.facebook.katana") || AppUtils.isAppInstalled(LoginActivity.this, "com.facebook.lite")) {
                    // The callback is registered on the shared LoginManager after the login
                    // starts, and again on each tap. The result reaches it through callbackManager
                    // in onActivityResult. Cancel and error are ignored, so the screen simply
                    // stays as it was.
                    LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
                    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess (LoginResult loginResult){
                            final AccessToken token = loginResult.getAccessToken();
                            loginWithFacebookToken(token);
                        }

                        @Override
                        public void onCancel () {
                        }

                        @Override
                        public void onError (FacebookException error){
                        }
                    });
                } else {
                    // Let user know that FB is not available
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.str_fb_not_available), Toast.LENGTH_LONG).show();
                }
            }
            else {
                AppUtils.showNoInternetDialog(this, this, "LoginWithFb");
            }
        }
    }

    /**
     * Login with the Facebook Access Token
     */
    private void loginWithFacebookToken(AccessToken accessToken) {
        // Asks for the profile of the token's user. The callback reads first_name, last_name and
        // email and hands them to loginWithSocialProfile.
        final GraphRequest request = GraphRequest.newMeRequest(accessToken, (object, response) -> {
            try {
                final String firstName = object.getString("first_name");
                final String lastName = object.getString("last_name");
                final String email = object.getString("email");

                loginWithSocialProfile(email, firstName, lastName);

            } catch (Exception e) {
                // A profile without an email, or no profile at all
                e.printStackTrace();
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_error_message), Toast.LENGTH_LONG).show();
            }
        });
        // Only the names and email requested here are read; id and picture are fetched but not
        // used.
        final Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name,last_name,email,picture.width(200)");
        request.setParameters(parameters);
        // executeAsync returns at once; the login continues in the callback above.
        request.executeAsync();

    }

    /**
     * Called by MyLoadingButton. When validation fails no request starts, so the loading state is
     * cancelled here; when it passes, the flow that starts resets the button itself.
     */
    @Override
    public void onLoginButtonClick() {
        if (!validateInputs()) {
            loginButton.cancelLoading();
        }
    }

    /**
     * Login User with a social profile
     */
    private void loginWithSocialProfile(String email, String firstName, String lastName) {
        // Sign In or register user using the email and name details
        showProgressDialog();
        //Build the params and headers for the request
        final JSONObject params = new JSONObject();
        // Serves both the Facebook and Google routes. The backend is sent the email and names and
        // answers with a password in "data"; that password then logs in through CustomerAuth, just
        // like the Shopify form path.
        JSONObject headers = new JSONObject();
        // The appid is part of the URL, and the Authorization header below is derived from this
        // exact string, query included.
        String url = AppConstants.baseUrl + "/v4/login/fb?appid=" + AppConstants.appId; //backend url string
        try {
            headers.put("Content-Type", "application/json");
            // AppUtils.generateHash runs over the whole url and buildAuthorization wraps the
            // result; a NoSuchAlgorithmException from the hash is caught together with the JSON
            // errors.
            headers.put("Authorization", AppUtils.buildAuthorization(AppUtils.generateHash(url)));
            params.put("firstname", firstName);
            params.put("lastname", lastName);
            params.put("email", email);

        } catch (JSONException | NoSuchAlgorithmException e) {
            // On either exception the request is still sent with whatever headers and params were
            // put so far.
            e.printStackTrace();
        }

        ApiClient.sendRequestWithHeaders(url, headers, params, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // "data" holds the password passed to CustomerAuth.login; a response without
                    // it throws JSONException, which is only printed.
                    final String password = result.getString("data");
                    CustomerAuth.login(params.getString("email"), password, new ApiCallback<Customer>() {

                        @Override
                        public void onSuccess(Customer result) {
                            // The progress dialog opened by this method closes once the second
                            // login succeeds.
                            dismissProgressDialog();
                            PreferenceUtils.putString("CustomerEmailPrefs", result.email);
                            // The saved password is the one the backend returned, not anything
                            // typed.
                            PreferenceUtils.putString("CustomerPassword", password);
                            ApiClient.reset();
                            CartApi.refreshCart(LoginActivity.this);

                            if (Customer.getInstance() != null) {
                                if (AppSettings.refreshCustomerAfterLogin || AppSettings.syncCustomerAfterLogin)
                                    ApiClient.refreshCustomer();
                            }
                            Analytics.trackLogin(LoginActivity.this);

                            ProductUtils.updateCustomerTags(result.tags);

                            // Same checkout routing as the Shopify form login: taxable cart, then
                            // notes, then addresses decide the next screen.
                            if (sourceScreen.equals("cart")) {
                                // Continue the checkout from the cart
                                if (AppSettings.getCart().taxable) {
                                    Intent intent = new Intent(LoginActivity.this, OrderSummaryActivity.class);
                                    intent.putExtra("source", sourceScreen);
                                    startActivity(intent);
                                } else {
                                    if (Customer.getInstance().notes != null) {
                                        AppSettings.getCart().setNotes(Customer.getInstance().notes);
                                        Intent intent = new Intent(LoginActivity.this, OrderSummaryActivity.class);
                                        intent.putExtra("source", sourceScreen);
                                        startActivity(intent);
                                    } else {
                                        //take to address page, if addresses exist
                                        if (result.addresses.size() > 0) {
                                            Intent intent = new Intent(LoginActivity.this, MyAddressActivity.class);
                                            intent.putExtra("source", sourceScreen);
                                            startActivity(intent);
                                        } else {
                                            // Otherwise open the new address page
                                            Intent intent = new Intent(LoginActivity.this, NewAddressActivity.class);
                                            intent.putExtra("userDetail", "New User");
                                            intent.putExtra("source", sourceScreen);
                                            startActivity(intent);
                                        }
                                    }
                                }
                            }
                            // As in loginWithShopify, the done state shows for 1500 ms on the UI
                            // thread before the screen finishes.
                            runOnUiThread(() -> {
                                loginButton.showDoneButton();
                                new Handler().postDelayed(LoginActivity.this::finish, 1500);
                            });
                        }

                        @Override
                        public void onFailure(String result) {
                            // The dialog is dismissed both here and inside the posted block; the
                            // second call does nothing once it is closed.
                            dismissProgressDialog();
                            new Handler(Looper.getMainLooper()).post(() -> {
                                restoreLoginButton();
                                try {
                                    if (result.contains("login") && result.contains("attempt") && result.contains("limit"))
                                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_limit_exceeded_msg), Toast.LENGTH_LONG).show();
                                    else
                                        Toast.makeText(LoginActivity.this, getResources().getString(R.string.invalid_credentials_message), Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.invalid_credentials_message), Toast.LENGTH_LONG).show();
                                }

                                passwordEditText.setText("");
                                dismissProgressDialog();
                            });
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The backend exchange failed before any CustomerAuth call was made; confirming the
            // message closes the screen.
            @Override
            public void onFailure(String result) {
                dismissProgressDialog();
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.show(LoginActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.login_error_message));

                messageDialog.setDialogListener(new MessageDialog.DialogListener() {
                    @Override
                    public void onPositiveClick() {
                        finish();
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
            }
        });
    }

    /**
     * Called from the no-internet dialog with the action given when it was shown. "LoginWithFb"
     * and "LoginWithGoogle" restart those flows; anything else, including the "" that attemptLogin
     * passes, retries the form login.
     */
    @Override
    public void onRetryRequested(String action) {
        if (action.equals("LoginWithFb")) {
            startFacebookLogin();
        } else if (action.equals("LoginWithGoogle")) {
            startGoogleSignIn();
        } else {
            attemptLogin();
        }
    }
}
