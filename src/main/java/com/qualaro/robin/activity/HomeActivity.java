/*
 * Sets up the toolbar and side drawer. On a first creation it fetches the home data and, whether
 * the fetch succeeds or fails, adds two HomeSectionsFragments: a plain one in the content area and
 * one with the "drawer" argument in the drawer panel. On success the data is saved before the
 * pages are added, so getHomeSettings and getDrawerSettings return the fresh pages. On failure
 * they return what was saved earlier. Both the back key and any back-stack change close an open
 * drawer.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.json.JSONObject;

import app.cart.HomeSectionsFragment;
import app.catalog.data.network.ApiCallback;
import app.catalog.data.network.ApiClient;
import app.catalog.data.network.HomeDataRepository;
import app.catalog.model.AppConstants;
import app.catalog.model.Settings;
import com.qualaro.utils.AppUtils;
import in.greenbee.R;

/**
 * The home screen: the "home" page in the content area (R.id.drawer_linearlayout, where a
 * category list later puts its crumb pages) and the "drawer" page in the side drawer.
 */
public class HomeActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Toolbar toolbar = AppUtils.setupToolbar(this, false);
        // A null or empty app name falls back to the app_name string resource.
        setTitle(AppConstants.appName != null && !AppConstants.appName.isEmpty()
                ? AppConstants.appName : getString(R.string.app_name));

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open_text, R.string.drawer_close_text);
        drawerLayout.addDrawerListener(toggle);
        // syncState draws the toggle icon for the drawer's current open or closed state.
        toggle.syncState();

        // Only on a first creation; after recreation the fragment manager restores both pages, so
        // nothing is fetched or added again.
        if (savedInstanceState == null) {
            // The shop's pages are fetched at each start; without an answer the saved ones show.
            ApiClient.fetchHomeData(new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) {
                    // Saved before addPages so the new pages read the fresh data.
                    HomeDataRepository.saveHomeData(data, HomeActivity.this);
                    addPages();
                }

                @Override
                public void onFailure(String error) {
                    addPages();
                }
            });
        }
        // A crumb page opened from the drawer shows in the content area: close the drawer.
        getSupportFragmentManager().addOnBackStackChangedListener(
                () -> drawerLayout.closeDrawer(GravityCompat.START));
    }

    private void addPages() {
        // The fetch may answer after the activity has begun closing; no pages are added then.
        if (isFinishing()) return;
        HomeSectionsFragment drawerPage = new HomeSectionsFragment();
        Bundle args = new Bundle();
        args.putBoolean("drawer", true);
        drawerPage.setArguments(args);
        // Both pages are added in one transaction, so they appear together.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.drawer_linearlayout, new HomeSectionsFragment())
                .add(R.id.drawer_panel, drawerPage)
                .commitAllowingStateLoss();
    }

    /** The toolbar's cart action opens the cart. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item has no id; its own click listener handles it, so onOptionsItemSelected is not
        // needed.
        menu.add(R.string.title_activity_cart)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
                .setOnMenuItemClickListener(item -> {
                    startActivity(new Intent(this, CartActivity.class));
                    return true;
                });
        return true;
    }

    public Settings getHomeSettings() {
        return HomeDataRepository.getSettings("home");
    }

    public Settings getDrawerSettings() {
        return HomeDataRepository.getSettings("drawer");
    }

    @Override
    public void onBackPressed() {
        // The back key closes an open drawer before it closes the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
