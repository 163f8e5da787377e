/*
 * Opens one category level. The static selectedCategory, which must be set before this activity
 * starts, picks both the title and the list given to CrumbFragment.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import app.cart.CrumbFragment;
import app.catalog.model.AppSettings;
import app.catalog.model.CategoryItem;
import com.qualaro.utils.AppUtils;
import in.greenbee.R;

/** The children of CrumbActivity.selectedCategory (all categories when none is selected). */
public class CrumbActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance and read only in onCreate.
     */
    public static CategoryItem selectedCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crumb);

        AppUtils.setupToolbar(this, true);
        setTitle(selectedCategory != null ? selectedCategory.getName()
                : getString(R.string.title_activity_crumbview));

        if (savedInstanceState == null) {
            CrumbFragment fragment = CrumbFragment.newInstance(1);
            // The list is assigned straight onto the fragment instead of through arguments, and
            // only on a first creation.
            fragment.categories = selectedCategory != null ? selectedCategory.getChildren()
                    : AppSettings.getCategories();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.crumb_container, fragment)
                    .commit();
        }
    }
}
