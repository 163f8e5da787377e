/*
 * Lists the signed-in customer's saved addresses as one-line strings made by
 * NewAddressActivity.format. A tapped address goes to NewAddressActivity.shipTo, which sets the
 * cart's shipping and moves on to the order summary. The new-address button opens
 * NewAddressActivity instead, forwarding the incoming "source" extra so it reaches the summary
 * screen, and closes this screen.
 */
package com.qualaro.robin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.catalog.model.Customer;
import app.catalog.model.CustomerAddress;
import in.greenbee.R;

/** The signed-in customer's saved addresses: a tap ships the cart there; or add a new one. */
public class MyAddressActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_address);
        setTitle(R.string.title_my_address);
        Customer customer = Customer.getCurrent();
        // Without a signed-in customer the list is simply empty, so only the new-address button
        // leads on.
        List<CustomerAddress> addresses = customer != null ? customer.addresses : new ArrayList<>();
        List<String> lines = new ArrayList<>();
        for (CustomerAddress address : addresses) lines.add(NewAddressActivity.format(address));
        ListView list = (ListView) findViewById(R.id.address_listview);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        // A row's position is also its index in addresses, because lines was filled from the same
        // list in the same order.
        list.setOnItemClickListener((parent, view, position, id) ->
                NewAddressActivity.shipTo(this, addresses.get(position)));
        findViewById(R.id.new_address_button).setOnClickListener(v -> {
            Intent intent = new Intent(this, NewAddressActivity.class);
            intent.putExtra("source", getIntent().getStringExtra("source"));
            startActivity(intent);
            finish();
        });
    }
}
