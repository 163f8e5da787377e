/*
 * Robolectric tests of the blog screens against the fake backend of BackendRule. The blog list
 * loads the shop's articles and opens an article in the HTML screen. The home drawer's blog and
 * article links start the list, and for an article link the article follows. A backend failure
 * ends in an error dialog whose OK finishes the list. Started screens are read in turn with
 * Screens.next, and every check on loaded data first waits with waitFor, because answers arrive
 * asynchronously.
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
import static testing.Screens.tap;
import static testing.Screens.texts;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.catalog.model.AppConstants;
import in.greenbee.R;
import testing.BackendRule;
import testing.Screens;

/** The shop's blog: its articles, an article's page, blog and article links (job E5). */
@RunWith(RobolectricTestRunner.class)
public class BlogTest {
    @Rule
    public BackendRule server = new BackendRule();

    /**
     * Takes the next started intent and fails unless it targets the given screen class. It returns
     * the intent so the caller can build that screen from it.
     */
    private static Intent opened(Class<?> screen) {
        Intent intent = next();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the blog list of the intent and waits for its rows. */
    private static View blog(Intent intent) {
        // A null intent is allowed here: the first test opens the list that way, with no article
        // or blog chosen.
        BlogListActivity blog = Robolectric.buildActivity(BlogListActivity.class, intent).setup().get();
        View list = blog.findViewById(R.id.blog_listview);
        // Rows come from a backend answer, so the list is polled until it shows any text.
        waitFor(() -> !texts(list).isEmpty());
        return list;
    }

    @Test
    public void theBlogListsTheShopsArticlesAndOpensOne() {
        Screens.loadConfig();
        View list = blog(null);
        assertEquals(Arrays.asList("Our new bakery opens", "Winter opening hours (coming soon)"), texts(list));

        // Tapping the coming-soon article starts no screen, so the next intent is null. Only the
        // published article opens HTMLActivity.
        tap(list, "Winter opening hours (coming soon)", true);
        assertNull(next());
        tap(list, "Our new bakery opens", true);
        HTMLActivity article = Robolectric.buildActivity(HTMLActivity.class, opened(HTMLActivity.class)).setup().get();
        assertEquals("Our new bakery opens", article.getTitle());
        // The article's HTML is taken from the WebView's last loadDataWithBaseURL call. The check
        // needs both the article body and the style rule in that one page.
        String html = shadowOf((WebView) article.findViewById(R.id.html_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<p>Fresh bread every morning from our own ovens.</p>"));
        assertTrue(html.contains("body{font-family:sans-serif;}"));
    }

    @Test
    public void blogAndArticleLinksFromHomeOpenThem() {
        Screens.loadConfig();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        while (next() != null) ;
        // drawer() is null until the fragment and its view exist, and the blog links appear only
        // after their data loads.
        waitFor(() -> drawer(home) != null && texts(drawer(home)).contains("Berry smoothie"));

        tap(drawer(home), "Recipes", true);
        List<String> recipes = texts(blog(opened(BlogListActivity.class)));
        assertEquals(Arrays.asList("Berry smoothie", "Sourdough toast three ways"), recipes);

        // An article link first starts the blog list. The article screen is started only after the
        // list has loaded, hence the wait on the next started activity.
        tap(drawer(home), "Berry smoothie", true);
        blog(opened(BlogListActivity.class));
        waitFor(() -> shadowOf(home.getApplication()).peekNextStartedActivity() != null);
        assertEquals("Berry smoothie", opened(HTMLActivity.class).getStringExtra("title"));
    }

    /**
     * Returns null while the drawer fragment is missing or has no view yet, so waitFor can poll
     * it.
     */
    private static ViewGroup drawer(HomeActivity home) {
        Fragment page = home.getSupportFragmentManager().findFragmentById(R.id.drawer_panel);
        return page == null || page.getView() == null ? null : (ViewGroup) page.getView().findViewById(R.id.lv_customisable);
    }

    @Test
    public void aBackendFailureShowsTheErrorDialogWhoseOkClosesTheList() {
        AppConstants.appId = "wooshop"; // no blog
        Screens.loadConfig();
        BlogListActivity blog = Robolectric.buildActivity(BlogListActivity.class).setup().get();
        // Other dialogs can be the latest, so the wait holds until the latest one shows exactly
        // the blog error message.
        waitFor(() -> {
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return message != null && message.getText().toString().equals(blog.getString(R.string.blog_error_message));
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list must stay open until the user confirms the error.
        assertFalse(blog.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's effects run before the finishing check.
        advance(10);
        assertTrue(blog.isFinishing());
    }
}
