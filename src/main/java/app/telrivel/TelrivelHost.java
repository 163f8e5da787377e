/*
 * Drives the delivery-method screen. The method radio group sets checkoutMethod and shows the
 * delivery or pickup panel. The zipcode button fetches delivery options and lists the first date's
 * slots, and a tap in the stores group fetches that store's calendar into calendarText. checkout()
 * first checks that the chosen method's step is done, then calls TelrivelApi.startCheckout and
 * opens BrowserActivity on the shop's checkout URL. Each request shows progress before it starts,
 * and its callback hides it.
 */
package app.telrivel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.catalog.data.network.ApiCallback;
import app.catalog.model.AppConstants;
import app.catalog.model.AppSettings;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.widget.other.MessageDialog;
import in.greenbee.R;

/**
 * The checkout's delivery method: shipping, local delivery (a zipcode check, then the delivery
 * date and its slots) or store pickup (the stores, then the chosen store's calendar). Checkout
 * builds the shop's cart with the method (TelrivelApi.startCheckout), then opens the web checkout.
 */
public class TelrivelHost extends AppCompatActivity {
    /**
     * Both are set to this in onCreate and are package-visible, like the state fields below.
     */
    Activity activity;
    Context context;
    /** 0 shipping, 1 local delivery, 2 store pickup (TelrivelApi.checkoutMethodName). */
    int checkoutMethod;
    /**
     * True only while local delivery (1) is chosen; chooseMethod sets it.
     */
    boolean panelVisible;
    /**
     * Not assigned in this class; checkout() refuses local delivery until it is true.
     */
    boolean zipcodeValid;
    /**
     * Holds the latest calendar: chooseStore stores the store calendar here, and showSlots reads
     * it after a zipcode check.
     */
    TelrivelApi.DeliveryCalendar deliveryCalendar;

    /**
     * Index i holds the store whose radio button has id i + 1; loadStores fills the list.
     */
    private final List<TelrivelApi.StoreLocation> stores = new ArrayList<>();
    private TelrivelApi.StoreLocation selectedStore;
    /**
     * Set before a zipcode request and handed to CalendarCallback together with the views it works
     * on.
     */
    private final AtomicReference<Boolean> busy = new AtomicReference<>(false);
    private View progress, deliveryLayout, pickupLayout;
    private LinearLayout slotsPanel;
    private FrameLayout resultFrame;
    private EditText zipcodeField;
    private RadioGroup slotsGroup, storesGroup;
    private TextView minDateText, calendarText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telrivel_host);
        setTitle(R.string.title_delivery_method);
        activity = this;
        context = this;
        progress = findViewById(R.id.progress);
        deliveryLayout = findViewById(R.id.delivery_layout);
        pickupLayout = findViewById(R.id.pickup_layout);
        slotsPanel = findViewById(R.id.slots_panel);
        resultFrame = findViewById(R.id.result_frame);
        zipcodeField = findViewById(R.id.zipcode_edittext);
        slotsGroup = findViewById(R.id.slots_radiogroup);
        storesGroup = findViewById(R.id.stores_radiogroup);
        minDateText = findViewById(R.id.min_date_textview);
        calendarText = findViewById(R.id.calendar_textview);

        ((RadioGroup) findViewById(R.id.method_radiogroup)).setOnCheckedChangeListener((group, id) ->
                chooseMethod(id == R.id.delivery_radiobutton ? 1 : id == R.id.pickup_radiobutton ? 2 : 0));
        findViewById(R.id.check_zipcode_button).setOnClickListener(v -> checkZipcode());
        storesGroup.setOnCheckedChangeListener((group, id) -> {
            // Ids outside 1..stores.size() are ignored, e.g. the -1 a RadioGroup reports when its
            // check is cleared; id 3 with three stores picks stores.get(2).
            if (id > 0 && id <= stores.size()) chooseStore(stores.get(id - 1));
        });
        findViewById(R.id.checkout_button).setOnClickListener(v -> checkout());
    }

    void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    TelrivelApi.StoreLocation getSelectedStore() {
        return selectedStore;
    }

    private void chooseMethod(int method) {
        checkoutMethod = method;
        panelVisible = method == 1;
        deliveryLayout.setVisibility(method == 1 ? View.VISIBLE : View.GONE);
        pickupLayout.setVisibility(method == 2 ? View.VISIBLE : View.GONE);
        // Stores are fetched the first time pickup is chosen; an empty result leaves the list
        // empty, so choosing pickup again fetches again.
        if (method == 2 && stores.isEmpty()) loadStores();
    }

    private void checkZipcode() {
        // A tap while a zipcode request is running is dropped.
        if (busy.get()) return;
        busy.set(true);
        progress.setVisibility(View.VISIBLE);
        TelrivelApi.fetchDeliveryOptions(zipcodeField.getText().toString().trim(),
                new CalendarCallback(this, slotsPanel, resultFrame, zipcodeField, busy) {
                    @Override
                    public void onSuccess(TelrivelApi.DeliveryCalendar calendar) {
                        // super.onSuccess runs before showSlots, which reads the deliveryCalendar
                        // field rather than the callback argument.
                        super.onSuccess(calendar);
                        showSlots();
                    }
                });
    }

    /** The first delivery date and its slots. */
    private void showSlots() {
        // Clears the previous zipcode's slots before the new ones are added.
        slotsGroup.removeAllViews();
        TelrivelApi.DeliveryCalendar calendar = deliveryCalendar;
        // The date uses the FULL date style of the default locale; a null minDate leaves the text
        // empty.
        minDateText.setText(calendar.minDate == null ? ""
                : DateFormat.getDateInstance(DateFormat.FULL).format(calendar.minDate));
        // Without slots only the date is shown.
        if (calendar.minDateSlots == null) return;
        // Generated ids keep each slot button distinct within the group.
        for (String slot : calendar.minDateSlots.getSlots()) addChoice(slotsGroup, slot, View.generateViewId());
    }

    private void loadStores() {
        progress.setVisibility(View.VISIBLE);
        TelrivelApi.fetchStoreLocations(new ApiCallback<TelrivelApi.DeliveryCalendar>() {
            @Override
            public void onSuccess(TelrivelApi.DeliveryCalendar calendar) {
                hideProgress();
                stores.clear();
                // A new answer replaces the whole list, keeping indexes in step with the button
                // ids.
                stores.addAll(calendar.stores);
                storesGroup.removeAllViews();
                for (int i = 0; i < stores.size(); i++) {
                    TelrivelApi.StoreLocation s = stores.get(i);
                    // Ids start at 1, matching the i + 1 lookup in the stores group's listener;
                    // the label is the company name, then the first address line and the city on a
                    // second line.
                    addChoice(storesGroup, s.getCompanyName() + "\n" + s.getAddressLine1() + ", " + s.getCity(), i + 1);
                }
            }

            @Override
            public void onError(String error) {
                showError(error);
            }
        }, 1);
    }

    /** The store's pickup days with their hours; a day the store is closed says so. */
    private void chooseStore(TelrivelApi.StoreLocation store) {
        // selectedStore is set before the fetch, so checkout accepts pickup even when the calendar
        // request fails.
        selectedStore = store;
        // Clears the previous store's calendar while the new one loads.
        calendarText.setText("");
        progress.setVisibility(View.VISIBLE);
        TelrivelApi.fetchStoreCalendar(store.getId(), new ApiCallback<TelrivelApi.DeliveryCalendar>() {
            @Override
            public void onSuccess(TelrivelApi.DeliveryCalendar calendar) {
                hideProgress();
                deliveryCalendar = calendar;
                StringBuilder sb = new StringBuilder();
                for (TelrivelApi.DaySlots day : calendar.days) {
                    // A day the store is unavailable shows closed_text instead of slots; an open
                    // day reads like "Monday: 9-12, 13-17".
                    String hours = TelrivelApi.isDayAvailable(store, day.getDay())
                            ? TextUtils.join(", ", day.getSlots()) : getString(R.string.closed_text);
                    sb.append(day.getDay()).append(": ").append(hours).append('\n');
                }
                // Blackout dates are added as one final line, joined with commas.
                if (!calendar.blackouts.isEmpty()) {
                    sb.append(getString(R.string.closed_on_text, TextUtils.join(", ", calendar.blackouts)));
                }
                // trim drops the trailing newline left by the last day.
                calendarText.setText(sb.toString().trim());
            }

            @Override
            public void onError(String error) {
                showError(error);
            }
        });
    }

    /** Local delivery needs a zipcode that passed the check, pickup a chosen store. */
    private void checkout() {
        // && binds tighter than ||, so this reads (delivery without a valid zipcode) or (pickup
        // without a store); shipping (0) always passes.
        if (checkoutMethod == 1 && !zipcodeValid || checkoutMethod == 2 && selectedStore == null) {
            // Method 1 gets the zipcode message; otherwise (method 2) the store message.
            new MessageDialog().show(this, "", getString(checkoutMethod == 1
                    ? R.string.check_zipcode_first_message : R.string.choose_store_first_message));
            return;
        }
        progress.setVisibility(View.VISIBLE);
        // On success the browser opens storeUrl + checkoutPath; the screen name "Checkout" makes
        // BrowserActivity handle it as a checkout.
        TelrivelApi.startCheckout(this, AppSettings.getCart().getItems(), new ApiCallback<String>() {
            @Override
            public void onSuccess(String cartToken) {
                hideProgress();
                Intent intent = new Intent(TelrivelHost.this, BrowserActivity.class);
                intent.putExtra("url", AppConstants.storeUrl + AppConstants.checkoutPath);
                intent.putExtra("screenName", "Checkout");
                startActivity(intent);
            }
        });
    }

    /** A failed store lookup: the server's message, or the generic one when the request failed. */
    private void showError(String error) {
        hideProgress();
        // The string "generic" is replaced with the long generic message; any other string is
        // shown as it is.
        calendarText.setText(error.equals("generic") ? getString(R.string.generic_long_error_message) : error);
    }

    /**
     * Adds one radio button with the given id and text to the group.
     */
    private void addChoice(RadioGroup group, String text, int id) {
        RadioButton button = new RadioButton(this);
        button.setId(id);
        button.setText(text);
        group.addView(button);
    }
}
