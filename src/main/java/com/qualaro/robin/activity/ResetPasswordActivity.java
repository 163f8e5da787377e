/*
 * Asks for an email address, pre-filled from the saved "CustomerEmailPrefs" preference. It checks
 * the format with AppUtils.isValidEmail and then calls CustomerAuth.recover. Success shows a
 * confirmation and closes the screen; failure shows the returned error and leaves the form open
 * for another try.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Toast;

import app.catalog.data.network.ApiCallback;
import app.catalog.data.prefs.PreferenceUtils;
import app.catalog.data.remote.shopify.CustomerAuth;
import com.qualaro.utils.AppUtils;
import in.greenbee.R;

/** Forgotten password: sends the shop's password-reset email to the entered address. */
public class ResetPasswordActivity extends AppCompatActivity {
    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        setTitle(R.string.title_reset_password);
        emailField = (EditText) findViewById(R.id.email_edittext);
        emailField.setText(PreferenceUtils.getString("CustomerEmailPrefs"));
        findViewById(R.id.reset_button).setOnClickListener(v -> sendResetEmail());
    }

    private void sendResetEmail() {
        String email = emailField.getText().toString().trim();
        // An address that fails the format check stops here with a toast, so no request is sent.
        if (!AppUtils.isValidEmail(email)) {
            Toast.makeText(this, R.string.invalid_email_message, Toast.LENGTH_LONG).show();
            return;
        }
        CustomerAuth.recover(email, new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean sent) {
                Toast.makeText(ResetPasswordActivity.this, R.string.reset_email_sent_message, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onFailure(String error) {
                Toast.makeText(ResetPasswordActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
