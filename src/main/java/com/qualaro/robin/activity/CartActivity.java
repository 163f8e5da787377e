/*
 * Shows the cart screen with an up-enabled toolbar, with CartFragment in the fragment container.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import app.cart.CartFragment;
import com.qualaro.utils.AppUtils;
import in.greenbee.R;

/** The cart screen: hosts CartFragment. */
public class CartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        AppUtils.setupToolbar(this, true);
        setTitle(R.string.title_activity_cart);
        // Only on a first creation; after recreation the fragment manager restores the existing
        // CartFragment, and adding another would stack two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new CartFragment())
                    .commit();
        }
    }
}
