package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.BackendRule.advance;
import static testing.BackendRule.waitFor;
import static testing.Screens.next;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.catalog.data.prefs.PreferenceUtils;
import app.catalog.model.Customer;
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
        PreferenceUtils.remove("CustomerEmailPrefs");
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.putExtra("source", "")).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void shopifyCustomerRegistersThenLogsInWithTheRightPasswordOnly() {
        Screens.loadConfig();
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        type(register, R.id.user_first_name, "Nina");
        type(register, R.id.user_last_name, "Berg");
        type(register, R.id.email_edittext, "nina@example.com");
        type(register, R.id.user_password, "secret1");
        register.findViewById(R.id.register_button).performClick();
        waitFor(() -> Customer.getCurrent() != null);
        assertEquals("nina@example.com", Customer.getCurrent().email);

        Customer.setCurrent(null);
        LoginActivity login = start(LoginActivity.class, new Intent());
        assertEquals("nina@example.com", ((EditText) login.findViewById(R.id.email_edittext)).getText().toString());
        type(login, R.id.user_password, "wrong-pass");
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.invalid_credentials_message), ShadowToast.getTextOfLatestToast());
        assertNull(Customer.getCurrent());

        advance(2000);
        type(login, R.id.user_password, "secret1");
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> Customer.getCurrent() != null);
        assertEquals("Nina", Customer.getCurrent().firstName);
    }
}
