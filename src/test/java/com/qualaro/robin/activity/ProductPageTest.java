/*
 * Robolectric tests of the product page: reviews, and subscription plans from the recurring-order
 * service, against BackendRule's fake backend. open builds ProductActivity for a product id and
 * waits until the page is shown. freshBread edits the shop fixture so that product 8008 falls
 * under a subscription plan, then reloads the config. It must run before open, because the page
 * reads what the backend serves at that point. The tests then check the plan's price on screen,
 * the plan data stored with the cart line, and the form posted to the browser for recurring
 * checkouts.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.BackendRule.waitFor;
import static testing.Screens.texts;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.catalog.data.db.EventTracker;
import app.catalog.data.db.ProductDao;
import in.greenbee.R;
import testing.BackendRule;
import testing.Screens;

/** The product page's reviews (D7) and subscription options (D8). */
@RunWith(RobolectricTestRunner.class)
public class ProductPageTest {
    @Rule
    public BackendRule server = new BackendRule();

    @Before
    public void setUp() {
        // Every test needs the shop's config loaded before a product page opens.
        Screens.loadConfig();
    }

    private ProductActivity open(String productId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("productId", productId);
        ProductActivity page = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        // The scroll view is shown only once the product has loaded.
        waitFor(() -> page.findViewById(R.id.product_scrollview).isShown());
        return page;
    }

    /**
     * The croissants sold below their compare-at price, under a type with a space that the plan
     * names, in a shop whose prepay text asks for the decimal amount.
     */
    private void freshBread() throws Exception {
        // Gives product 8008 a compare-at price and a product type containing a space. The type is
        // added to the first plan's product types so the plan applies to it. The prepay text is
        // replaced with one using the percentage and decimal_amount placeholders. The config is
        // loaded again so the changed translation is used.
        JSONObject shop = server.backend.shop("greenbee");
        JSONArray products = shop.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (p.getString("id").equals("8008")) p.put("compare_at_price", 4.50).put("product_type", "Fresh Bread");
        }
        shop.getJSONObject("recurring").getJSONArray("plans").getJSONObject(0).getJSONArray("product_types").put("Fresh Bread");
        shop.getJSONObject("config").getJSONObject("translations")
                .put("static_key_bold_subscription_prepay", "Prepay and save {{percentage}}%: {{decimal_amount}} a delivery");
        Screens.loadConfig();
    }

    private static String text(ProductActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void theProductPageShowsItsReviewsOrSaysThereAreNone() {
        ProductActivity page = open("8001");
        // The rating line is filled by a later reviews answer, so it is polled until non-empty.
        waitFor(() -> !text(page, R.id.product_rating_textview).isEmpty());
        // The rating line gives the average, the scale and the count. Each review row joins its
        // title with the score, then the body, then the author and date on separate lines.
        assertEquals("4.5 out of 5 (2 reviews)", text(page, R.id.product_rating_textview));
        assertTrue(texts(page.findViewById(R.id.reviews_container_layout))
                .contains("Very juicy (5/5)\nSweet and fresh every time.\nAnna F., 2026-11-02"));

        ProductActivity other = open("8002");
        waitFor(() -> !text(other, R.id.product_rating_textview).isEmpty());
        // A product without reviews gets a fixed text in the same view.
        assertEquals("No reviews yet", text(other, R.id.product_rating_textview));
    }

    @Test
    public void theChosenPlanSetsThePriceAndLandsInTheCartLine() throws Exception {
        freshBread();
        ProductActivity page = open("8008");
        View options = page.findViewById(R.id.bold_subscription_layout);
        waitFor(options::isShown);
        // The one-time price is shown first. Choosing the subscription shows $3.42, which is 90%
        // of $3.80, and the plan's delivery interval.
        assertEquals("$3.80", text(page, R.id.product_price_textview));
        page.findViewById(R.id.subscription_radio_button).performClick();
        assertEquals("$3.42", text(page, R.id.product_price_textview));
        assertEquals("Delivered every 1 week(s)", text(page, R.id.subscription_length_textview));
        page.findViewById(R.id.add_to_cart_button).performClick();
        // The first cart line keeps the chosen plan in its metafields: frequency type, number of
        // recurrences, formatted discounted price and unformatted price in cents (342 for $3.42).
        JSONObject plan = ProductDao.loadCartItems(new EventTracker(page), "").get(0).metafields;
        assertEquals("2", plan.getString("frequency_type"));
        assertEquals("3", plan.getString("total_recurrences"));
        assertEquals("$3.42", plan.getString("discounted_price"));
        assertEquals(342, plan.getInt("_ro_unformatted_price"));
        // Switching back to a one-time purchase restores the full price.
        page.findViewById(R.id.one_time_purchase_radio_button).performClick();
        assertEquals("$3.80", text(page, R.id.product_price_textview));

        ProductActivity noPlan = open("8003");
        // Product 8003's type is in no plan. The wait for the loading dialog to close makes sure
        // the plan lookup has finished before the layout is checked as gone.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, noPlan.findViewById(R.id.bold_subscription_layout).getVisibility());
    }

    @Test
    public void recurringCheckoutsOpenTheBrowserWithTheirForm() throws Exception {
        freshBread();
        // The recurring fixture's token must come back in the prepaid form's post data,
        // form-encoded.
        server.backend.shop("greenbee").getJSONObject("recurring").put("csrf_token", "gb+7f/3a9c=");
        ProductActivity page = open("8008");
        waitFor(page.findViewById(R.id.bold_subscription_layout)::isShown);
        page.findViewById(R.id.subscription_radio_button).performClick();
        page.findViewById(R.id.subscribe_checkout_button).performClick();
        Intent[] browser = new Intent[1];
        // The browser is started after the checkout request answers, so the intent is polled for.
        waitFor(() -> (browser[0] = Screens.next()) != null);
        assertEquals(BrowserActivity.class.getName(), browser[0].getComponent().getClassName());
        assertEquals("https://recurringcheckout.com/s/greenbee/checkout/recurring_cart?shop_url=greenbee.myshopify.com",
                browser[0].getStringExtra("url"));
        // The checkout is a form POST: the browser gets the cart URL plus post data naming
        // product, variant, quantity and plan frequency.
        assertTrue(browser[0].getBooleanExtra("should_post_url", false));
        assertTrue(browser[0].getStringExtra("post_data").startsWith(
                "product_id[]=8008&variant_id[]=4008&quantities[]=1&frequency_num=1&frequency_type=2"));

        page.findViewById(R.id.prepay_checkbox).performClick();
        // With prepay ticked, the price is shown as a plain decimal amount, with no currency sign.
        assertEquals("10.83", text(page, R.id.discounted_prepay_price_textview));
        page.findViewById(R.id.subscribe_checkout_button).performClick();
        // The second checkout's intent is read without waiting.
        browser[0] = Screens.next();
        // Prepay switches to the product endpoint. Its form adds the prepaid fields, the readable
        // frequency text and the token, all form-URL-encoded, so "week(s)" is sent as week%28s%29.
        assertEquals("https://recurringcheckout.com/s/greenbee/checkout/recurring_product?shop_url=greenbee.myshopify.com",
                browser[0].getStringExtra("url"));
        assertTrue(browser[0].getStringExtra("post_data").startsWith(
                "product_id[]=8008&variant_id[]=4008&quantities[]=1&quantity=1&frequency_num=1&is_prepaid=on"
                + "&prepaid_length_id=301&frequency_type=2&frequency_type_text=week%28s%29&total_recurrences=3"
                + "&csrf_bold_token=gb%2B7f%2F3a9c%3D&group_id=7"));
    }
}
