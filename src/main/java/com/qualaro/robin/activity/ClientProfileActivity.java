/*
 * Shows a client's app profile with actions to preview the app, view analytics, send a push
 * notification and log out. The profile is held in the static currentProfile. If it is already
 * set, onCreate binds it at once. Otherwise onCreate loads it from the "query" extra or else the
 * "appid" extra, stores the first parsed profile, copies its app id into AppConstants.appId and
 * then binds it. Each bind is followed by Intercom registration for one store type and a
 * lead-tracking call. A failed or empty appid lookup, and logout, remove the stored APP_ID and
 * return to PreviewActivity.
 */
package com.qualaro.robin.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.catalog.model.AppConstants;
import app.catalog.model.UserProfile;

import app.catalog.data.prefs.PreferenceUtils;
import app.catalog.data.network.ApiCallback;
import app.catalog.data.network.ApiClient;
import app.catalog.data.network.HomeDataRepository;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.FontTextView;

import in.greenbee.R;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**Activity class to bind all the UI views and methods of the Client Activity*/
public class ClientProfileActivity extends LocalizationActivity {
    /**
     * Static, so a profile set once is reused when this activity is created again. bindProfile and
     * registerIntercomUser read it, so they must run only after it is set.
     */
    public static UserProfile currentProfile;
    private void bindProfile() {
        ImageView storeLogo = findViewById(R.id.store_logo);
        FontTextView openAppLayout = findViewById(R.id.openapp_layout);
        FontTextView livestreamAppLayout = findViewById(R.id.livestream_layout);
        FontTextView tvAppAnalytics = findViewById(R.id.appanalytics_layout);
        FontTextView tvNotification = findViewById(R.id.pushnotification_layout);
        FontTextView appNameTextView = findViewById(R.id.app_name_textview);
        FontTextView descTextView = findViewById(R.id.desc_textview);
        FontTextView nameTextView = findViewById(R.id.name_textview);
        FontTextView emailTextView = findViewById(R.id.email_textview);
        FontTextView websiteTextView = findViewById(R.id.website_textview);
        LinearLayout logOut = findViewById(R.id.log_out_linear);

        // The logo is requested only for a non-empty URL, and Glide crops it to a circle.
        if (currentProfile.getLogoUrl().length() > 0) {
            Glide.with(this).load(currentProfile.getLogoUrl()).apply(RequestOptions.circleCropTransform()).into(storeLogo);
        }
        appNameTextView.setText(currentProfile.getAppName());
        descTextView.setText(currentProfile.getDescription());
        nameTextView.setText(currentProfile.getName());
        emailTextView.setText(currentProfile.getEmail());
        websiteTextView.setText(currentProfile.getWebsite());

        openAppLayout.setOnClickListener(v -> {
            // Preview opens only when the app id is longer than one character. The Intercom
            // launcher is hidden first, and SplashScreenActivity receives preview=false.
            if (AppConstants.appId.length() > 1) {
                Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
                Intent intent = new Intent(ClientProfileActivity.this, SplashScreenActivity.class);
                intent.putExtra("preview", false);
                startActivity(intent);
            }
        });

        logOut.setOnClickListener(v -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(ClientProfileActivity.this);
            alert.setTitle(getResources().getString(R.string.popup_title_warning));
            alert.setMessage(getResources().getString(R.string.logout_warning_message));
            // Confirming logout hides and logs out Intercom, removes the stored APP_ID, then
            // finishes this screen and opens PreviewActivity; NO only dismisses the dialog.
            alert.setPositiveButton("YES", (dialog, which) -> {
                Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
                Intercom.client().logout();
                PreferenceUtils.remove("APP_ID");
                ClientProfileActivity.this.finish();
                Intent intent = new Intent(ClientProfileActivity.this, PreviewActivity.class);
                startActivity(intent);
            });
            alert.setNegativeButton("NO", (dialog, which) -> {
                dialog.dismiss();
            });
            alert.show();
        });
        tvAppAnalytics.setOnClickListener(v -> startActivity(new Intent(this, AppAnalyticsActivity.class)));
        tvNotification.setOnClickListener(v -> showPushNotificationDialog());
    }

    /**Method to register the users in Intercom*/
    private void registerIntercomUser() {
        try {
            // Both sides are lower-cased, so the store type matches the literal in any casing;
            // other store types skip Intercom. A null store type throws and is printed by the
            // outer catch.
            if (currentProfile.getStoreType().toLowerCase().equals("Shopify".toLowerCase())) {
                Registration registration = Registration.create().withEmail(currentProfile.getEmail());
                Intercom.client().registerIdentifiedUser(registration);
                // Event logging has its own catch, so a failure there still lets the launcher be
                // shown and the push message be handled.
                try {
                    Map<String, String> metaData = new HashMap<>();
                    metaData.put("os", "android");
                    metaData.put("platform", AppConstants.platform);
                    metaData.put("appid", AppConstants.appId);
                    Intercom.client().logEvent("Preview Seen", metaData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE);
                Intercom.client().handlePushMessage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**Method to track the Shopify leads of the app*/
    private void trackShopifyLeads() {
        try {
            String url = AppConstants.baseUrl + "/trackShopifyLeads?appid=" + AppConstants.appId;
            // No callback is passed, so the result of this call is not observed.
            ApiClient.send(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**Overriding the onCreate method of the activity to set the layout id which is set to the context view*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is set before super.onCreate so it applies when the activity is created.
        setLanguage(AppUtils.getLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // When both extras are present, query is used and appid is ignored. When neither is
        // present and no profile is cached, the activity finishes at once.
        String query = intent.getStringExtra("query");
        String appId = intent.getStringExtra("appid");

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state rather than forcing it to show.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        if (currentProfile != null) {
            bindProfile();
            registerIntercomUser();
            trackShopifyLeads();
        } else {
            if (query != null) {
                ApiClient.send(query, true, new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            List<UserProfile> profileList = HomeDataRepository.parseList(result);
                            // An empty query result binds nothing and leaves the screen as it is,
                            // unlike the appid path, which returns to PreviewActivity. Failures of
                            // the query lookup are ignored.
                            if (profileList.size() > 0) {
                                currentProfile = profileList.get(0);
                                // The app id is updated before bindProfile, so the preview check,
                                // the push endpoint and lead tracking use the loaded app's id.
                                AppConstants.appId = currentProfile.getAppId();
                                bindProfile();
                                registerIntercomUser();
                                trackShopifyLeads();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String response) {

                    }
                });
            } else if (appId != null) {
                ApiClient.send(appId, false, new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            List<UserProfile> profileList = HomeDataRepository.parseList(result);
                            if (profileList.size() > 0) {
                                currentProfile = profileList.get(0);
                                AppConstants.appId = currentProfile.getAppId();
                                bindProfile();
                                registerIntercomUser();
                                trackShopifyLeads();
                            } else {
                                // When no profile exists for the app id, the stored APP_ID is
                                // dropped and the user is sent back to PreviewActivity; onFailure
                                // below does the same.
                                PreferenceUtils.remove("APP_ID");
                                ClientProfileActivity.this.finish();
                                Intent intent = new Intent(ClientProfileActivity.this, PreviewActivity.class);
                                startActivity(intent);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String response) {
                        PreferenceUtils.remove("APP_ID");
                        ClientProfileActivity.this.finish();
                        Intent intent = new Intent(ClientProfileActivity.this, PreviewActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                finish();
            }
        }
    }

    /**
     * Builds a non-cancelable dialog for composing a push. Title, message and URL are checked in
     * that order, and only the first empty field gets an error, so all three must be filled before
     * anything is sent.
     */
    public void showPushNotificationDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        View dialogView = getLayoutInflater().inflate(R.layout.layout_push_notification_dialog, null);

        alertDialog.setView(dialogView);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        ImageView imgClose = dialogView.findViewById(R.id.imgClose);
        EditText etTitle = dialogView.findViewById(R.id.etTitle);
        EditText etMessage = dialogView.findViewById(R.id.etMessage);
        EditText etUrl = dialogView.findViewById(R.id.etUrl);
        FontTextView tvSend = dialogView.findViewById(R.id.tvSend);

        tvSend.setOnClickListener(v -> {
            if (etTitle.getText().toString().isEmpty()) {
                etTitle.setError(getResources().getString(R.string.error_enter_title));
            } else if (etMessage.getText().toString().isEmpty()) {
                etMessage.setError(getResources().getString(R.string.error_enter_message));
            } else if (etUrl.getText().toString().isEmpty()) {
                etUrl.setError(getResources().getString(R.string.error_enter_url));
            } else {
                Map<String, String> push = new HashMap<>();
                push.put("title", etTitle.getText().toString());
                push.put("message", etMessage.getText().toString());
                push.put("url", etUrl.getText().toString());
                // The three fields are posted as one JSON object to the push endpoint for the
                // current app id, and the dialog is closed only in the callback passed to post.
                JSONObject urlData = new JSONObject(push);
                ApiClient.post(AppConstants.baseUrl + "/v1/push?appid=" + AppConstants.appId, urlData, result -> alertDialog.cancel());
            }
        });

        // Apart from a send, the close icon is the only way out, because cancelling and outside
        // touches are disabled above.
        imgClose.setOnClickListener(v -> {
            alertDialog.cancel();
        });

        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }
}
