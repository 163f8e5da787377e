package app.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.next;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.qualaro.robin.activity.BrowserActivity;
import in.greenbee.R;
import testing.BackendRule;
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
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    private static Intent browse(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class).putExtra("url", url);
    }

    @Test
    public void loadsThePageAndLeavesItForPhoneMailAndWhatsAppLinks() {
        BrowserActivity browser = open(browse("https://greenbee.example/pages/about"));
        WebView web = browser.findViewById(R.id.webview);
        assertEquals("https://greenbee.example/pages/about", shadowOf(web).getLastLoadedUrl());
        for (String link : new String[]{"tel:+15550100", "mailto:shop@greenbee.example", "https://api.whatsapp.com/send?phone=1"}) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
            Intent out = next();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(link, out.getDataString());
        }
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://greenbee.example/cart"));
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }
}
