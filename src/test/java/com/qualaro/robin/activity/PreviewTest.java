/*
 * Robolectric tests of the merchants' preview mode, run against BackendRule's fake backend.
 * PreviewActivity searches stores by name. A result opens the store's profile, or starts the store
 * itself once five taps on a hidden frame turn on developer mode. A Shopify store first asks for a
 * four-digit passcode that the backend checks, and the chosen store is remembered for the next
 * launch. ClientProfileActivity shows the store, launches its app, sends a push through a
 * validated form and logs out. AppAnalyticsActivity shows counters, a funnel and product rankings
 * across pager pages. setUp and tearDown reset the static preview flags, because statics outlive
 * each test.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.BackendRule.advance;
import static testing.BackendRule.waitFor;
import static testing.Screens.next;
import static testing.Screens.tap;
import static testing.Screens.texts;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.catalog.data.prefs.PreferenceUtils;
import app.catalog.model.AppConstants;
import in.greenbee.R;
import testing.BackendRule;

/** The merchants' preview app: store chooser, profile, push form and app analytics (jobs E1–E4). */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    @Rule
    public BackendRule server = new BackendRule();

    @Before
    public void setUp() {
        // profile() waits for this static to turn non-null, so it is cleared first. Otherwise a
        // profile left by an earlier test would end that wait at once.
        ClientProfileActivity.currentProfile = null;
        AppConstants.previewMode = true;
    }

    @After
    public void tearDown() {
        // previewMode is static, so it is switched off again to keep other test classes out of
        // preview mode.
        AppConstants.previewMode = false;
    }

    private static View screen(Activity activity) {
        // The decor view holds the whole window, so texts() on it gathers every label on the
        // screen.
        return activity.getWindow().getDecorView();
    }

    /** Lets answers that change nothing on screen arrive. */
    private static void settle() throws InterruptedException {
        // Fifteen rounds, each advancing the app clock 50 ms and sleeping 20 ms of real time: 750
        // ms of app time and about 300 ms of wall time. This lets background answers arrive and
        // their posted work run when no visible change can be waited for.
        for (int i = 0; i < 15; i++) {
            advance(50);
            Thread.sleep(20);
        }
    }

    private PreviewActivity search(String name) {
        // Opens the chooser, taps the search bar and checks that the search box appeared before
        // typing. Results load asynchronously from the typed name, so callers wait on results().
        PreviewActivity chooser = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        chooser.findViewById(R.id.linearlayout_searchbar).performClick();
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.searchview_container).getVisibility());
        ((EditText) chooser.findViewById(R.id.search_edit_txt)).setText(name);
        return chooser;
    }

    private static List<String> results(PreviewActivity chooser) {
        ListView list = chooser.findViewById(R.id.srch_list);
        // A hidden list counts as no results, even if it still holds rows from an earlier search.
        return list.getVisibility() == View.VISIBLE ? texts(list) : Collections.emptyList();
    }

    private static void enterPasscode(PreviewActivity chooser, String digits) {
        // Puts one digit in each of the four fields; for "1234" that is "1", "2", "3", "4". digits
        // needs at least four characters, or substring throws. The done action on the fourth field
        // then submits the code.
        int[] ids = {R.id.passcode1_textview, R.id.passcode2_textview, R.id.passcode3_textview, R.id.passcode4_textview};
        for (int i = 0; i < 4; i++) {
            ((EditText) chooser.findViewById(ids[i])).setText(digits.substring(i, i + 1));
        }
        ((EditText) chooser.findViewById(ids[3])).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void searchFindsStoresByNameAndANonShopifyStoreOpensItsProfile() throws Exception {
        PreviewActivity chooser = search("Wool");
        waitFor(() -> results(chooser).contains("Woolly Yarns (wooshop.example)"));
        // Only one store matches the name searched for.
        assertEquals(1, results(chooser).size());

        ((EditText) chooser.findViewById(R.id.search_edit_txt)).setText("Nothing like it");
        // An empty result changes nothing that could be waited for, so settle() gives the answer
        // time before checking.
        settle();
        assertTrue(results(chooser).isEmpty());

        ((EditText) chooser.findViewById(R.id.search_edit_txt)).setText("Wool");
        waitFor(() -> results(chooser).contains("Woolly Yarns (wooshop.example)"));
        tap(chooser.findViewById(R.id.srch_list), "Woolly Yarns (wooshop.example)", true);
        Intent profile = next();
        assertEquals(ClientProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Without developer mode, a tapped store opens its profile and passes the store's id as
        // "query".
        assertEquals("wooshop", profile.getStringExtra("query"));

        // After the five hidden taps the same result starts the store's splash. getBooleanExtra
        // defaults to true here, so the check needs an explicit false preview flag.
        for (int i = 0; i < 5; i++) chooser.findViewById(R.id.hidden_frame).performClick(); // developer mode
        tap(chooser.findViewById(R.id.srch_list), "Woolly Yarns (wooshop.example)", true);
        Intent store = next();
        assertEquals(SplashScreenActivity.class.getName(), store.getComponent().getClassName());
        assertFalse(store.getBooleanExtra("preview", true));
    }

    @Test
    public void aShopifyStoreAsksItsPasscodeAndIsRememberedForTheNextLaunch() throws Exception {
        PreviewActivity chooser = search("Green");
        waitFor(() -> results(chooser).contains("Green Bee Grocers (greenbee.myshopify.com)"));
        for (int i = 0; i < 5; i++) chooser.findViewById(R.id.hidden_frame).performClick(); // developer mode too
        tap(chooser.findViewById(R.id.srch_list), "Green Bee Grocers (greenbee.myshopify.com)", true);
        // A Shopify store shows the passcode fields and starts nothing until the code is accepted.
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.passcode_layout).getVisibility());
        assertNull(next());

        // delete in an empty digit goes back to the one before, and stays there
        ((EditText) chooser.findViewById(R.id.passcode1_textview)).setText("9");
        // The second field is focused and empty, and advance lets the focus change settle before
        // the delete key is sent.
        chooser.findViewById(R.id.passcode2_textview).requestFocus();
        advance(10);
        chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertTrue(chooser.findViewById(R.id.passcode1_textview).isFocused());

        // A wrong code starts no screen.
        enterPasscode(chooser, "9999");
        settle();
        assertNull(next());

        enterPasscode(chooser, "1234");
        // A one-slot array lets the lambda hand out the intent, since it cannot assign a local
        // variable.
        Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = next()) != null);
        Intent profile = opened[0];
        assertEquals(ClientProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("greenbee", profile.getStringExtra("query"));
        // the backend, not the app, knows the passcode
        assertEquals(2, server.backend.requests().stream()
                .filter(r -> r.optString("path").equals("/v1/stores/greenbee/passcode")).count());

        // A fresh chooser skips the search and goes straight to the remembered store's profile,
        // this time passing the id as "appid".
        Robolectric.buildActivity(PreviewActivity.class).setup();
        Intent reopened = next();
        assertEquals(ClientProfileActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals("greenbee", reopened.getStringExtra("appid"));
    }

    private ClientProfileActivity profile(String appId) {
        // The profile loads its store from the "appid" extra, and currentProfile turns non-null
        // once that load finishes. setUp cleared it, so the wait is for this load.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClientProfileActivity.class)
                .putExtra("appid", appId);
        ClientProfileActivity profile = Robolectric.buildActivity(ClientProfileActivity.class, intent).setup().get();
        waitFor(() -> ClientProfileActivity.currentProfile != null);
        return profile;
    }

    @Test
    public void theProfileShowsTheStoreLaunchesItsAppAndLogsOut() throws Exception {
        // Stored so that logging out later has a saved app id to clear.
        PreferenceUtils.putString("APP_ID", "wooshop");
        ClientProfileActivity profile = profile("wooshop");
        List<String> shown = texts(screen(profile));
        assertTrue(shown.contains("Woolly Yarns"));
        assertTrue(shown.contains("shop@wooshop.example"));
        // Opening the profile records one lead for the store at the backend.
        waitFor(() -> server.backend.shop("wooshop").optInt("leads") == 1);

        profile.findViewById(R.id.openapp_layout).performClick();
        Intent launch = next();
        // The launch intent asks for the store itself, not a preview.
        assertFalse(launch.getBooleanExtra("preview", true));
        Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        waitFor(() -> {
            Intent home = next();
            return home != null && home.getComponent().getClassName().equals(HomeActivity.class.getName());
        });
        // The first config request the splash made must name the launched store's app id. get()
        // throws if no config request was made.
        assertEquals("wooshop", server.backend.requests().stream()
                .filter(r -> r.optString("path").equals("/v1/config")).findFirst().get()
                .optJSONObject("params").optString("appid"));

        profile.findViewById(R.id.log_out_linear).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Logging out needs confirmation in a dialog. After it, the saved app id is empty, the
        // chooser starts and the profile finishes.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(10);
        assertEquals("", PreferenceUtils.getString("APP_ID", ""));
        assertEquals(PreviewActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void thePushFormChecksTitleMessageAndUrlInOrderThenSends() throws Exception {
        ClientProfileActivity profile = profile("greenbee");
        profile.findViewById(R.id.pushnotification_layout).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        EditText title = form.findViewById(R.id.etTitle);
        EditText message = form.findViewById(R.id.etMessage);
        EditText url = form.findViewById(R.id.etUrl);
        View send = form.findViewById(R.id.tvSend);

        // Each send checks title, message and URL in that order and stops at the first empty one.
        // So with all three empty only the title gets an error, and later fields keep none until
        // the earlier ones are filled.
        send.performClick();
        assertEquals(profile.getString(R.string.error_enter_title), String.valueOf(title.getError()));
        assertNull(message.getError());
        title.setText("Berries are in");
        send.performClick();
        assertEquals(profile.getString(R.string.error_enter_message), String.valueOf(message.getError()));
        assertNull(url.getError());
        message.setText("Fresh blueberries today");
        send.performClick();
        assertEquals(profile.getString(R.string.error_enter_url), String.valueOf(url.getError()));
        url.setText("https://greenbee.example/products/blueberries");
        send.performClick();

        // The form closes once sent, and the backend then holds exactly one push with the three
        // entered values.
        waitFor(() -> !form.isShowing());
        JSONArray pushes = server.backend.shop("greenbee").getJSONArray("pushes");
        JSONObject push = pushes.getJSONObject(0);
        assertEquals(1, pushes.length());
        assertEquals("Berries are in", push.getString("title"));
        assertEquals("Fresh blueberries today", push.getString("message"));
        assertEquals("https://greenbee.example/products/blueberries", push.getString("url"));
    }

    private static AppAnalyticsActivity analytics() {
        AppAnalyticsActivity analytics = Robolectric.buildActivity(AppAnalyticsActivity.class).setup().get();
        // The progress bar is gone once the analytics data has loaded.
        waitFor(() -> analytics.findViewById(R.id.pbAnalytics).getVisibility() == View.GONE);
        return analytics;
    }

    @Test
    public void analyticsShowsCountersFunnelAndRankings() {
        AppAnalyticsActivity analytics = analytics();
        List<String> shown = texts(screen(analytics));
        assertTrue(shown.containsAll(Arrays.asList("Events", "Conversion Funnel", "Products")));
        assertTrue(shown.contains("Mobile Sessions"));
        // Counter values come from the backend fixture, and the funnel shows each step as "name -
        // count".
        assertTrue(shown.contains("1840"));
        assertTrue(shown.contains("Purchased - 58"));

        ((ViewPager) analytics.findViewById(R.id.vpAnalytics)).setCurrentItem(2);
        waitFor(() -> texts(screen(analytics)).contains("1. Organic oranges 1kg"));
        assertTrue(texts(screen(analytics)).containsAll(Arrays.asList("Viewed", "Wishlist", "Cart", "Sold", "Searched")));
    }

    @Test
    public void analyticsPagesKeepTheirDataWhenTheScreenIsRecreated() {
        ActivityController<AppAnalyticsActivity> controller = Robolectric.buildActivity(AppAnalyticsActivity.class).setup();
        waitFor(() -> controller.get().findViewById(R.id.pbAnalytics).getVisibility() == View.GONE);
        ViewPager pages = controller.get().findViewById(R.id.vpAnalytics);
        pages.setCurrentItem(2);
        waitFor(() -> texts(screen(controller.get())).contains("1. Organic oranges 1kg"));
        // Going back to page 1 keeps pages 0 to 2 alive in the pager, so recreation has to restore
        // all of them. The ranking must come back without visiting page 2 again.
        pages.setCurrentItem(1); // all three pages, and the first rankings, are alive
        AppAnalyticsActivity analytics = controller.recreate().get();
        waitFor(() -> texts(screen(analytics)).contains("1. Organic oranges 1kg"));
        assertTrue(texts(screen(analytics)).containsAll(Arrays.asList("1840", "Purchased - 58", "Viewed", "Searched")));
    }

    @Test
    public void aStoreWithoutCountersShowsZerosAndTheEmptyTextOfARanking() {
        // This store's analytics have no counters, so the funnel shows zero and the first ranking
        // shows its empty text instead of rows.
        AppConstants.appId = "wooshop";
        AppAnalyticsActivity analytics = analytics();
        assertTrue(texts(screen(analytics)).contains("Purchased - 0"));
        ((ViewPager) analytics.findViewById(R.id.vpAnalytics)).setCurrentItem(2);
        waitFor(() -> texts(screen(analytics)).contains(analytics.getString(R.string.str_empty_viewed)));
    }
}
