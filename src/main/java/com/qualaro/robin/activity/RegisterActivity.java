/*
 * Registers a customer account, or a guest for checkout, with the current store. onCreate binds
 * the form, reads the "source" and "guestcheckout" extras and styles the screen; the loading
 * button's click reaches onMyButtonClick, which branches on AppConstants.storeType. "Shopify"
 * validates the form and calls registerShopify through CustomerAuth, and "StoreHippo" posts the
 * form to /v1/register in registerUser. Both success paths save email and password in preferences,
 * load the wishlist and cart of Customer.getCurrent(), and either go on to NewAddressActivity when
 * source is "cart" or close. Offline paths show the no-internet dialog with a tag that
 * onRetryRequested uses to run the same registration again.
 */
package com.qualaro.robin.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.catalog.model.AppConstants;
import app.catalog.model.AppSettings;
import app.catalog.model.Customer;

import app.catalog.data.prefs.PreferenceUtils;
import app.catalog.data.remote.shopify.CartApi;
import app.catalog.data.remote.shopify.CustomerAuth;
import app.catalog.data.network.ApiCallback;
import app.catalog.data.network.ApiClient;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.squareup.picasso.Callback;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.ProductUtils;
import com.qualaro.utils.WishlistManager;
import com.qualaro.widget.buttonLoadingCircular.MyLoadingButton;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.MessageDialog;

import common.logging.ErrorLogger;

import in.greenbee.R;

import java.security.SecureRandom;

import org.json.JSONObject;

public class RegisterActivity extends LocalizationActivity implements MyLoadingButton.MyButtonClickListener, AppUtils.ActionListener {
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText passwordField;
    private FontTextView loginTextView;
    private FontTextView alreadyAccountText;
    private MyLoadingButton registerButton;
    private AlertDialog progressDialog;
    private EditText phoneField;
    private LinearLayout loginLayout;
    /**
     * onCreate turns a missing extra into "", so the equals checks never see null.
     */
    private String source = "";
    /**
     * When true, the form is reduced to email and phone and the password is generated.
     */
    private Boolean guestCheckout = false;

    private void registerUser() {
        if (AppUtils.isNetworkAvailable(this)) {
            showProgressDialog();
            JSONObject jsonObject = new JSONObject();
            // A failed put is only printed, and the request still goes out with whatever fields
            // were added.
            try {
                jsonObject.put("email", emailField.getText().toString());
                jsonObject.put("password", passwordField.getText().toString());
                jsonObject.put("appid", AppConstants.appId);
                jsonObject.put("first_name", firstNameField.getText().toString());
                jsonObject.put("last_name", lastNameField.getText().toString());
                jsonObject.put("phone", phoneField.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            String url = AppConstants.baseUrl + "/v1/register";
            ApiClient.post(url, jsonObject, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) {
                    // The progress dialog closes before parsing, so it is gone even if parsing
                    // throws.
                    dismissProgressDialog();
                    try {

                        Customer customer = new Customer();
                        customer.email = emailField.getText().toString();
                        customer.firstName = firstNameField.getText().toString();
                        customer.lastName = lastNameField.getText().toString();
                        // Passes the response and the prefilled customer to Customer.populate; the
                        // lines below read Customer.getCurrent() instead.
                        Customer.populate(data, customer);
                        PreferenceUtils.putString("CustomerEmailPrefs", emailField.getText().toString());
                        PreferenceUtils.putString("CustomerPassword", passwordField.getText().toString());
                        // A registration started from the cart continues to address entry; any
                        // other source simply closes the screen.
                        if (source.equals("cart")) {
                            Intent intent = new Intent(RegisterActivity.this, NewAddressActivity.class);
                            intent.putExtra("source", source);
                            startActivity(intent);
                        } else {
                            finish();
                        }
                        WishlistManager.loadWishlist(Customer.getCurrent().email);
                        ProductUtils.loadCustomerCart(Customer.getCurrent().customerId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                    // Clears the progress dialog and the button spinner; confirming the error
                    // dialog closes the screen.
                    dismissProgressDialog();
                    registerButton.stopLoading();
                    MessageDialog dialog = new MessageDialog();
                    dialog.show(RegisterActivity.this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.reg_error_message));
                    dialog.setListener(new MessageDialog.DialogListener() {
                        @Override
                        public void onConfirm() {
                            finish();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });

                }
            });
        } else {
            // The "Customer" tag makes onRetryRequested call registerUser again.
            registerButton.stopLoading();
            AppUtils.showNoInternet(this, this, "Customer");
        }
    }

    private void showProgressDialog() {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = layoutInflater.inflate(R.layout.template_progress_popup, null, false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setView(layout);
            // Not cancelable, so only dismissProgressDialog removes it; if inflating fails,
            // progressDialog keeps its previous value.
            builder.setCancelable(false);
            progressDialog = builder.create();
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the inflated views use it.
        setTheme(AppUtils.getThemeResId());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        firstNameField = (EditText) findViewById(R.id.user_first_name);
        lastNameField = (EditText) findViewById(R.id.user_last_name);
        emailField = (EditText) findViewById(R.id.email_edittext);
        passwordField = (EditText) findViewById(R.id.user_password);
        phoneField = (EditText) findViewById(R.id.user_phonenumber);
        loginTextView = (FontTextView) findViewById(R.id.login_textview);
        alreadyAccountText = (FontTextView) findViewById(R.id.already_account_text);
        loginLayout = (LinearLayout) findViewById(R.id.linear);
        registerButton = (MyLoadingButton) findViewById(R.id.register_button);

        setupButton();
        firstNameField.setTypeface(AppConstants.typeface);
        lastNameField.setTypeface(AppConstants.typeface);
        emailField.setTypeface(AppConstants.typeface);
        passwordField.setTypeface(AppConstants.typeface);
        phoneField.setTypeface(AppConstants.typeface);
        loginTextView.setTextColor(Color.parseColor(AppConstants.secondaryColor));
        loginLayout.setOnClickListener(v -> {
            Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
            intent.putExtra("source", "");
            startActivity(intent);
            finish();
        });
        Intent updatedIntent = getIntent();
        source = updatedIntent.getStringExtra("source");
        guestCheckout = updatedIntent.getBooleanExtra("guestcheckout", false);
        if (source == null) source = "";
        if (guestCheckout) {
            // Guest checkout only needs an email; a random password is generated instead
            loginTextView.setVisibility(View.GONE);
            alreadyAccountText.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);
            firstNameField.setVisibility(View.GONE);
            lastNameField.setVisibility(View.GONE);
            // The generated password is still sent, since onMyButtonClick reads the hidden field.
            passwordField.setText(generatePassword(10));
            // Replaces the text given in setupButton.
            registerButton.setButtonText(getResources().getString(R.string.proceed_text));
            AppUtils.setActivityTitle(this, getResources().getString(R.string.title_guest_checkout));
        } else {
            loginTextView.setVisibility(View.VISIBLE);
            alreadyAccountText.setVisibility(View.VISIBLE);
            lastNameField.setVisibility(View.VISIBLE);
            firstNameField.setVisibility(View.VISIBLE);
            passwordField.setVisibility(View.VISIBLE);
            registerButton.setButtonText(getResources().getString(R.string.register_text));
            AppUtils.setActivityTitle(this, getResources().getString(R.string.title_activity_register));
        }
        try {
            GradientDrawable drawable = (GradientDrawable) registerButton.getBackground();
            drawable.setColor(Color.parseColor(AppConstants.primaryColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadStoreLogo();
        applyButtonColor();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Records the screen on every resume, not only on the first show.
        Analytics.trackScreen("Register", this);
    }


    private void resetButton() {
        // Shows the error state and returns to normal after 2000 ms; on API 21 and up the error
        // icon is set to a transparent drawable before that.
        registerButton.showError();

        new Handler().postDelayed(() -> {
            if (Build.VERSION.SDK_INT >= 21) {
                registerButton.setErrorIcon(getDrawable(R.color.transparent));
            }
            registerButton.showNormal();
        }, 2000);
    }

    private void dismissProgressDialog() {
        try {
            // Checks for null and whether it is showing, so it can be called when no dialog was
            // ever shown.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupButton() {
        try {
            GradientDrawable drawable = (GradientDrawable) registerButton.getBackground();
            drawable.setColor(Color.parseColor(AppConstants.primaryColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        registerButton.setMyButtonClickListener(this);
        // The chained setup runs only from API 21, so older devices keep the layout's text and
        // icons.
        if (Build.VERSION.SDK_INT >= 21) {
            registerButton.setAnimationDuration(300)
                    .setDoneIcon(getDrawable(R.drawable.ic_done))
                    .setErrorIcon(getDrawable(R.drawable.ic_close))
                    .setButtonText(getResources().getString(R.string.register_button_title))
                    .setProgressColor(Color.WHITE)
                    .setBackgroundColorRes(R.color.white);
        }
    }

    private void loadStoreLogo() {
        try {
            // An empty URL leaves the layout's default image; a failed load shows ic_splash, and
            // both callbacks do nothing.
            if (AppConstants.storeLogoUrl.length() > 0) {
                ImageView logoImageView = (ImageView) findViewById(R.id.store_logo);
                ImageLoader.with(this).load(AppConstants.storeLogoUrl).error(R.drawable.ic_splash).into(logoImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception ex) {
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyButtonColor() {
        try {
            GradientDrawable drawable = (GradientDrawable) registerButton.getBackground();
            drawable.setColor(Color.parseColor(AppConstants.secondaryColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMyButtonClick() {
        if (AppConstants.storeType.equals("Shopify")) {
            boolean isAllFilled = true;
            String firstName = firstNameField.getText().toString();
            String lastName = lastNameField.getText().toString();
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();
            // && binds tighter than ||, so this reads (first && last && password) ||
            // guestCheckout; a guest with empty names still reaches the email check.
            if (firstName.length() > 0 && lastName.length() > 0 && password.length() > 0 || guestCheckout) {
                if (AppUtils.isValidEmail(email)) {
                    registerShopify(firstName, lastName, email, password);
                } else {
                    isAllFilled = false;
                    Toast.makeText(this, getResources().getString(R.string.invalid_email_message), Toast.LENGTH_LONG).show();
                }
            } else {
                isAllFilled = false;
                // When not a guest, the first empty field wins, checked in order first name, last
                // name, email, password. For example, with both names filled and email and
                // password empty, the email message shows.
                if (firstName.isEmpty()) {
                    Toast.makeText(RegisterActivity.this, getResources().getString(R.string.enter_your_first_name_message), Toast.LENGTH_LONG).show();
                } else if (lastName.isEmpty()) {
                    Toast.makeText(RegisterActivity.this, getResources().getString(R.string.enter_your_last_name_message), Toast.LENGTH_LONG).show();

                } else if (email.isEmpty()) {
                    Toast.makeText(RegisterActivity.this, getResources().getString(R.string.enter_your_email_message), Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(RegisterActivity.this, getResources().getString(R.string.enter_your_password_message), Toast.LENGTH_LONG).show();

                }
            }
            // The spinner is stopped here only when validation failed; registerShopify drives the
            // button itself.
            if (!isAllFilled)
                registerButton.stopLoading();
        } else if (AppConstants.storeType.equals("StoreHippo")) {
            // This type requires all four fields to be non-empty but does no email format check.
            if (!emailField.getText().toString().equalsIgnoreCase("") && !passwordField.getText().toString().equalsIgnoreCase("") &&
                    !firstNameField.getText().toString().equalsIgnoreCase("") && !lastNameField.getText().toString().equalsIgnoreCase(""))
                registerUser();
            else {
                Toast.makeText(this, getResources().getString(R.string.enter_all_fields_text), Toast.LENGTH_LONG).show();
                registerButton.stopLoading();
            }
        } else {
            // Any other store type only shows the invalid-email toast.
            Toast.makeText(this, getResources().getString(R.string.invalid_email_message), Toast.LENGTH_LONG).show();
        }

    }

    private void registerShopify(final String fname, final String lname, final String email, final String password) {
        if (AppUtils.isNetworkAvailable(this)) {
            // The button shows its spinner even when the click came from a retry.
            registerButton.showLoading();
            CustomerAuth.register(fname, lname, email, password, new ApiCallback<Customer>() {
                @Override
                public void onSuccess(Customer data) {
                    // Syncs the cart and clears the API cache before the session refresh, which
                    // runs only when a current customer exists and one of the login flags is set.
                    CartApi.syncCart(RegisterActivity.this);
                    ApiClient.clearCache();
                    if (Customer.getCurrent() != null) {
                        if (AppSettings.loggedInShopify || AppSettings.loggedInServer) {
                            ApiClient.refreshSession();
                        }
                    }
                    PreferenceUtils.putString("CustomerEmailPrefs", email);
                    PreferenceUtils.putString("CustomerPassword", password);
                    // A registration started from the cart opens address entry and passes the
                    // guest flag along; the screen still closes 1500 ms later, after the done
                    // animation.
                    if (source.equals("cart")) {
                        Intent i = new Intent(RegisterActivity.this, NewAddressActivity.class);
                        i.putExtra("userDetail", "New User");
                        i.putExtra("guestcheckout", guestCheckout);
                        startActivity(i);
                    }
                    runOnUiThread(() -> {
                        registerButton.showDone();
                        new Handler().postDelayed(RegisterActivity.this::finish, 1500);
                    });
                    WishlistManager.loadWishlist(Customer.getCurrent().email);
                    ProductUtils.loadCustomerCart(Customer.getCurrent().customerId);
                }

                @Override
                public void onError(String error) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        resetButton();
                        Toast.makeText(RegisterActivity.this, error, Toast.LENGTH_SHORT).show();
                    });
                    // Logs the error after the toast has been queued on the main looper.
                    ErrorLogger.log(error);
                }
            });
        } else {
            registerButton.stopLoading();
            AppUtils.showNoInternet(this, this, "ShopifyCustomer");
        }
    }

    private String generatePassword(int length) {
        // 62 alphanumeric symbols; each character is drawn uniformly from them by SecureRandom, so
        // length 10 gives 62^10 possible passwords.
        String symbols = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        char[] buf = symbols.toCharArray();
        StringBuilder sb = new StringBuilder();
        SecureRandom random = new SecureRandom();

        for (int idx = 0; idx < length; ++idx) {
            sb.append(buf[random.nextInt(buf.length)]);
        }
        return sb.toString();
    }

    @Override
    public void onRetryRequested(String tag) {
        // The tags match the ones given to showNoInternet. The second registration path reads the
        // current field values again, including the generated password for guests.
        if (tag.equals("Customer")) {
            registerUser();
        } else if (tag.equals("ShopifyCustomer")) {
            registerShopify(firstNameField.getText().toString(), lastNameField.getText().toString(), emailField.getText().toString(), passwordField.getText().toString());
        }
    }
}
