/*
 * Drives the checkout host through its delivery options and on to the web checkout. Delivery
 * involves a zipcode check and time slots; pick-up involves a store list and that store's opening
 * calendar. Backend answers arrive asynchronously, so each step waits for the dialog, view or
 * intent it expects before asserting.
 */
package app.telrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.BackendRule.waitFor;
import static testing.Screens.next;
import static testing.Screens.texts;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.catalog.model.AppConstants;
import app.catalog.model.AppSettings;
import app.catalog.model.Cart;
import app.catalog.model.Product;
import com.qualaro.robin.activity.BrowserActivity;
import in.greenbee.R;
import testing.BackendRule;
import testing.Screens;

/** The checkout's delivery method (job D6). */
@RunWith(RobolectricTestRunner.class)
public class DeliveryMethodTest {
    @Rule
    public BackendRule server = new BackendRule();

    /**
     * Reads the text from the standard message view in which alert dialogs show their message.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Remembers the latest dialog before the tap, so the wait ends only when the check's reply
     * opens a new one, then returns that reply's message.
     */
    private static String checkZipcode(TelrivelHost host, String zipcode) {
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) host.findViewById(R.id.zipcode_edittext)).setText(zipcode);
        host.findViewById(R.id.check_zipcode_button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return message(ShadowDialog.getLatestDialog());
    }

    @Test
    public void zipcodeSlotsStoresAndTheirCalendarThenTheWebCheckout() {
        Screens.loadConfig();
        Cart cart = new Cart();
        // Variant ids are derived from product ids: "8001" gives "4001" and "8003" gives "4003".
        for (String id : new String[]{"8001", "8003"}) {
            Product p = new Product();
            p.productId = id;
            p.variantId = "4" + id.substring(1);
            p.quantity = 1;
            cart.items.add(p);
        }
        // Saved before the activity is built, so the host finds this cart when it starts.
        AppSettings.saveCart(cart);
        TelrivelHost host = Robolectric.buildActivity(TelrivelHost.class).setup().get();

        host.findViewById(R.id.delivery_radiobutton).performClick();
        host.findViewById(R.id.checkout_button).performClick();
        // Checking out with delivery chosen but no zipcode checked shows a prompt instead of
        // proceeding.
        assertEquals(host.getString(R.string.check_zipcode_first_message), message(ShadowDialog.getLatestDialog()));
        assertEquals("Sorry, we do not deliver to this zipcode.", checkZipcode(host, "99999"));
        assertEquals("We deliver to this zipcode.", checkZipcode(host, "62701"));
        RadioGroup slots = (RadioGroup) host.findViewById(R.id.slots_radiogroup);
        assertTrue(slots.isShown());
        String firstSlot = texts(slots).get(0);
        // The test accepts either of two labels for the first slot.
        assertTrue(firstSlot, firstSlot.equals("09:00 - 12:00") || firstSlot.equals("10:00 - 13:00"));

        host.findViewById(R.id.pickup_radiobutton).performClick();
        RadioGroup stores = (RadioGroup) host.findViewById(R.id.stores_radiogroup);
        // The store list fills in asynchronously; the wait is for both stores to appear.
        waitFor(() -> stores.getChildCount() == 2);
        assertEquals("Green Bee Riverside\n48 River Road, Springfield", texts(stores).get(1));
        stores.getChildAt(0).performClick();
        TextView calendar = (TextView) host.findViewById(R.id.calendar_textview);
        waitFor(() -> calendar.getText().length() > 0);
        // The calendar lists each weekday's hours, marking closed days, and ends with the dates
        // the store is closed.
        assertTrue(calendar.getText().toString().startsWith("sunday: closed\nmonday: 10:00 - 12:00, 15:00 - 18:00\n"));
        assertTrue(calendar.getText().toString().endsWith("Closed on 2026-12-25, 2027-01-01"));

        host.findViewById(R.id.checkout_button).performClick();
        Intent[] browser = new Intent[1];
        waitFor(() -> (browser[0] = next()) != null);
        assertEquals(BrowserActivity.class.getName(), browser[0].getComponent().getClassName());
        // The web checkout opens in BrowserActivity, with the store URL plus the checkout path in
        // its "url" extra.
        assertEquals(AppConstants.storeUrl + AppConstants.checkoutPath, browser[0].getStringExtra("url"));
        assertEquals(2, TelrivelApi.host.checkoutMethod);
    }
}
