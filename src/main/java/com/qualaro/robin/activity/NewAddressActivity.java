/*
 * Collects a shipping address from seven text fields, checks that the required ones are filled,
 * and saves it to the customer through CustomerAuth.addAddress. Only after the save succeeds does
 * it ship the cart there. shipTo and format are shared with MyAddressActivity: format turns an
 * address into one comma-separated line. shipTo stores the address on the cart, opens
 * OrderSummaryActivity with the "source" extra forwarded, and finishes the calling screen.
 */
package com.qualaro.robin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONObject;

import app.catalog.data.network.ApiCallback;
import app.catalog.data.remote.shopify.CustomerAuth;
import app.catalog.model.AppSettings;
import app.catalog.model.Cart;
import app.catalog.model.Customer;
import app.catalog.model.CustomerAddress;
import in.greenbee.R;

/** A new shipping address: saved to the customer (CustomerAuth), then the cart ships there. */
public class NewAddressActivity extends AppCompatActivity {
    /**
     * FIELDS and IDS are parallel arrays: the JSON key at index i is read from the EditText at the
     * same index, so both must keep the same length and order.
     */
    private static final String[] FIELDS = {"address1", "address2", "city", "province", "zip", "country", "phone"};
    private static final int[] IDS = {R.id.address1_edittext, R.id.address2_edittext, R.id.city_edittext,
            R.id.province_edittext, R.id.zip_edittext, R.id.country_edittext, R.id.phone_edittext};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_address);
        setTitle(R.string.title_new_address);
        findViewById(R.id.save_address_button).setOnClickListener(v -> save());
    }

    private void save() {
        JSONObject address = new JSONObject();
        try {
            for (int i = 0; i < FIELDS.length; i++) {
                // Each value is trimmed, so a field holding only spaces counts as empty in the
                // required check below.
                address.put(FIELDS[i], ((EditText) findViewById(IDS[i])).getText().toString().trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The first missing required key stops the save with a toast and no request is made;
        // address2, province and phone may stay blank.
        for (String required : new String[]{"address1", "city", "zip", "country"}) {
            if (address.optString(required).isEmpty()) {
                Toast.makeText(this, R.string.enter_address_message, Toast.LENGTH_LONG).show();
                return;
            }
        }
        CustomerAuth.addAddress(address, new ApiCallback<Customer>() {
            @Override
            public void onSuccess(Customer customer) {
                // The cart ships to an address built from the submitted JSON, not from the
                // Customer the call returns.
                shipTo(NewAddressActivity.this, new CustomerAddress(address));
            }

            @Override
            public void onFailure(String error) {
                Toast.makeText(NewAddressActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Ships the cart to the address, then shows the order summary. */
    static void shipTo(Activity activity, CustomerAddress address) {
        Cart cart = AppSettings.getCart();
        cart.setShipping(address);
        // The order summary displays this formatted line, so it is stored on the cart beside the
        // structured shipping address.
        cart.shippingAddress = format(address);
        Intent intent = new Intent(activity, OrderSummaryActivity.class);
        intent.putExtra("source", activity.getIntent().getStringExtra("source"));
        activity.startActivity(intent);
        activity.finish();
    }

    static String format(CustomerAddress a) {
        // address1 always starts the line and blank later parts are skipped. For example, address1
        // "12 Main St", city "Springfield", zip "12345" and country "US" with the rest empty give
        // "12 Main St, Springfield, 12345, US".
        StringBuilder sb = new StringBuilder(a.getAddress1());
        for (String part : new String[]{a.getAddress2(), a.getCity(), a.getProvince(), a.getZip(), a.getCountry()}) {
            if (!part.isEmpty()) sb.append(", ").append(part);
        }
        return sb.toString();
    }
}
