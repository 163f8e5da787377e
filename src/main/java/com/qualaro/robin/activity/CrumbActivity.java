package com.qualaro.robin.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import app.cart.CrumbFragment;
import app.catalog.model.AppConstants;
import app.catalog.model.AppSettings;
import app.catalog.model.CategoryItem;
import in.greenbee.R;

/** The children of CrumbActivity.selectedCategory (all categories when none is selected). */
public class CrumbActivity extends AppCompatActivity {
    public static CategoryItem selectedCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crumb);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(selectedCategory != null ? selectedCategory.getName()
                : getString(R.string.title_activity_crumbview));
        try {
            toolbar.setBackgroundColor(Color.parseColor(AppConstants.primaryColor));
        } catch (Exception e) {
            // keep the theme colour
        }

        if (savedInstanceState == null) {
            CrumbFragment fragment = CrumbFragment.newInstance(1);
            fragment.categories = selectedCategory != null ? selectedCategory.getChildren()
                    : AppSettings.getCategories();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.crumb_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
