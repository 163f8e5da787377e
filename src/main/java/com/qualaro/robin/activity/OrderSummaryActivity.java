/*
 * Shows the current cart as a read-only summary before checkout. It lists one line per product
 * with its quantity and line price, then the summed total. Below that comes the shipping line that
 * NewAddressActivity.shipTo stored on the cart, followed by any order note. Continue hands the
 * same cart to Navigator.openCheckout.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.catalog.model.AppSettings;
import app.catalog.model.Cart;
import app.catalog.model.Product;
import com.qualaro.utils.Navigator;
import com.qualaro.utils.PriceUtils;
import in.greenbee.R;

/** The cart's lines, total, shipping address and note; Continue goes on to the delivery method. */
public class OrderSummaryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_summary);
        setTitle(R.string.title_order_summary);
        Cart cart = AppSettings.getCart();
        List<String> lines = new ArrayList<>();
        float total = 0;
        for (Product p : cart.getItems()) {
            // The total adds the same original-price-times-quantity figures shown on each line;
            // for example, 2 at 150 and 1 at 80 give 380.
            total += p.getOriginalPrice() * p.getQuantity();
            lines.add(p.getQuantity() + " × " + p.getName() + "   " + PriceUtils.formatPrice(p.getOriginalPrice() * p.getQuantity(), true));
        }
        ((ListView) findViewById(R.id.summary_listview)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        ((TextView) findViewById(R.id.summary_total_textview)).setText(
                getString(R.string.order_total_text, PriceUtils.formatPrice(total, true)));
        String details = cart.shippingAddress;
        // The note goes on its own line under the address, and only when it is non-empty.
        if (cart.getNotes() != null && !cart.getNotes().isEmpty()) details += "\n" + cart.getNotes();
        ((TextView) findViewById(R.id.summary_address_textview)).setText(details);
        findViewById(R.id.continue_button).setOnClickListener(v -> Navigator.openCheckout(cart, this));
    }
}
