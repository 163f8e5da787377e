/*
 * Shows one page of the home data. The handle from the intent goes into a HomeSectionsFragment's
 * arguments, and getSettings looks the same handle up in HomeDataRepository.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import app.cart.HomeSectionsFragment;
import app.catalog.data.network.HomeDataRepository;
import app.catalog.model.AppConstants;
import app.catalog.model.Settings;
import com.qualaro.utils.AppUtils;
import in.greenbee.R;

/** A page of the home data by its handle (extra "page_handle"), titled by the extra "title". */
public class DynamicActivity extends AppCompatActivity {
    private String pageHandle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic);
        // Null when the extra is missing; getSettings then returns null.
        pageHandle = getIntent().getStringExtra("page_handle");

        AppUtils.setupToolbar(this, true);
        String title = getIntent().getStringExtra("title");
        setTitle(title != null && !title.isEmpty() ? title : AppConstants.appName);

        // Only on a first creation; after recreation the fragment manager restores the page.
        if (savedInstanceState == null) {
            HomeSectionsFragment page = new HomeSectionsFragment();
            Bundle args = new Bundle();
            args.putString("page_handle", pageHandle);
            page.setArguments(args);
            // The page goes into drawer_linearlayout, the same container id the home screen uses
            // for its content area.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.drawer_linearlayout, page)
                    .commit();
        }
    }

    /** The page's settings, or null when the saved home data has no such page. */
    public Settings getSettings() {
        return pageHandle == null ? null : HomeDataRepository.getSettings(pageHandle);
    }
}
