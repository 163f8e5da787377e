/*
 * Robolectric tests that drive the cart, checkout and wishlist screens against the BackendRule
 * server and check which screen each action opens and with what extras. Products reach the cart
 * through the product page (addToCart) or straight through ProductDao (line). The cart is then
 * opened as an activity and laid out at a fixed size so its lists and texts exist. Started screens
 * are read one by one from Screens.next, so a test drains any it does not care about before
 * asserting. Static AppSettings and AppConstants flags pick the checkout path, and setUp reloads
 * the config and signs the customer out before every test.
 */
package app.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.BackendRule.holdBack;
import static testing.BackendRule.waitFor;
import static testing.Screens.find;
import static testing.Screens.next;
import static testing.Screens.tap;
import static testing.Screens.texts;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.ProxySelector;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import app.catalog.data.db.EventTracker;
import app.catalog.data.db.ProductDao;
import app.catalog.model.AppConstants;
import app.catalog.model.AppSettings;
import app.catalog.model.Customer;
import app.catalog.model.Product;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.LoginActivity;
import com.qualaro.robin.activity.MyAddressActivity;
import com.qualaro.robin.activity.ProductActivity;
import com.qualaro.robin.activity.WishlistActivity;
import com.qualaro.utils.WishlistManager;
import com.qualaro.widget.gridview.ProductGridView;
import com.qualaro.widget.verticallist.cart.CartListView;
import in.greenbee.R;
import testing.BackendRule;
import testing.PostingWebView;
import testing.Screens;

/** The cart, its checkouts and the wishlist (jobs D1–D3, D5). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class CartTest {
    /**
     * Runs the fake backend for each test; its helpers also hold requests back and step queued
     * work.
     */
    @Rule
    public BackendRule server = new BackendRule();

    /**
     * Robolectric's application context, used for intents, strings and the ProductDao stores.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Each test starts from the loaded shop config with no signed-in customer, so a direct
     * checkout reaches the login screen unless a test sets a customer.
     */
    @Before
    public void setUp() {
        Screens.loadConfig();
        Customer.setCurrent(null);
    }

    /**
     * Takes the next started intent and fails unless it targets the given activity class, matched
     * by component class name; returns it so extras can be checked.
     */
    private Intent opened(Class<?> screen) {
        Intent intent = next();
        assertNotNull("nothing opened", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static View laidOut(android.app.Activity activity) {
        return laidOut(activity.getWindow().getDecorView());
    }

    /**
     * Measures and lays out at exactly 720 by 1280 so list children are created and texts(...) and
     * getChildAt(...) see them; called again after each change so the views refresh.
     */
    private static View laidOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return root;
    }

    /**
     * Adds through the real product page: it waits until the backend's product name is shown,
     * because the add button is clicked only after the product has loaded.
     */
    private void addToCart(String productId, String name) {
        Intent intent = new Intent(app, ProductActivity.class).putExtra("productId", productId);
        ProductActivity page = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        waitFor(() -> texts(page.getWindow().getDecorView()).contains(name));
        page.findViewById(R.id.add_to_cart_button).performClick();
    }

    /** The cart screen as the home toolbar's cart action opens it. */
    private View cartFromHome() {
        // Builds home, drains the intents its setup started, then uses toolbar menu item 0, the
        // cart action, and lays out the CartActivity built from the intent that action opened.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        while (next() != null) ;
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        return laidOut(Robolectric.buildActivity(CartActivity.class, opened(CartActivity.class)).setup().get());
    }

    /**
     * Accepts the latest alert dialog and lets the backend rule run queued work so the result of
     * the confirmation is applied.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BackendRule.advance(10);
    }

    @Test
    public void theCartShowsItsItemsWithTotalsStepsAQuantityRemovesOnConfirmAndThenStartsShopping() {
        // The same product twice gives one line of quantity 2, so the list counts 2 lines: 2 ×
        // 4.99 + 3.49 = 13.47 to pay against 14.97, a saving of 1.50.
        addToCart("8003", "Blueberries 250g");
        addToCart("8003", "Blueberries 250g");
        addToCart("8001", "Organic oranges 1kg");
        View cart = cartFromHome();
        List<String> texts = texts(cart);
        assertTrue(texts.containsAll(Arrays.asList("Blueberries 250g", "Organic oranges 1kg", "ITEMS (2):", "$4.99", "$3.49", "$ 13.47", "$ 14.97", "-$ 1.50")));

        CartListView lines = cart.findViewById(R.id.cartlist);
        // One blueberry box fewer leaves 4.99 + 3.49 = 8.48 against 9.48, and the saving falls
        // from 1.50 to 1.00, so each box is 0.50 below its list price.
        lines.getChildAt(0).findViewById(R.id.cart_item_minus).performClick(); // one box of blueberries less
        assertTrue(texts(laidOut(cart)).containsAll(Arrays.asList("$ 8.48", "$ 9.48", "-$ 1.00")));
        // The quantity is checked in the stored cart as well as on screen, so the minus button
        // also writes through.
        assertEquals(1, (int) ProductDao.loadCartItems(new EventTracker(app), "").get(0).quantity);
        lines.getChildAt(0).findViewById(R.id.cart_item_plus).performClick(); // and one more again
        assertTrue(texts(laidOut(cart)).containsAll(Arrays.asList("$ 13.47", "$ 14.97")));
        // Tapping a line, not its buttons, opens that product's page with its id.
        lines.performItemClick(lines.getChildAt(0), 0, 0);
        assertEquals("8003", opened(ProductActivity.class).getStringExtra("productId"));

        // Remove only asks first: the dialog names the product and the stored cart keeps both
        // lines until confirm().
        lines.getChildAt(0).findViewById(R.id.cart_item_remove).performClick();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .contains("Blueberries 250g"));
        assertEquals(2, ProductDao.loadCartItems(new EventTracker(app), "").size());
        confirm();
        assertEquals(1, ProductDao.loadCartItems(new EventTracker(app), "").size());
        // With the blueberries gone, only the 3.49 oranges remain in the total.
        assertTrue(texts(laidOut(cart)).contains("$ 3.49"));
        assertFalse(texts(cart).contains("Blueberries 250g"));

        // Emptying the cart turns the checkout button into the start-shopping button, which opens
        // home instead of a checkout.
        lines.getChildAt(0).findViewById(R.id.cart_item_remove).performClick();
        confirm();
        Button checkout = cart.findViewById(R.id.checkout_button);
        assertEquals(app.getString(R.string.shopping_text), checkout.getText().toString());
        checkout.performClick();
        opened(HomeActivity.class);
    }

    /**
     * Stores a cart line directly, without a product page. Note the field order as it stands:
     * price goes to originalPrice and mrp goes to price.
     */
    private void line(String id, String variant, String name, float price, float mrp, int quantity, String vendor) {
        Product p = new Product();
        p.productId = id;
        p.variantId = variant;
        p.name = name;
        p.originalPrice = price;
        p.price = mrp;
        p.quantity = quantity;
        p.vendor = vendor;
        ProductDao.addToCart(p, new EventTracker(app));
    }

    private View openCart() {
        return laidOut(Robolectric.buildActivity(CartActivity.class).setup().get());
    }

    /**
     * Clicks checkout and lets queued work run, so dialogs or started screens are ready to
     * inspect.
     */
    private static void checkOut(View cart) {
        cart.findViewById(R.id.checkout_button).performClick();
        BackendRule.advance(10);
    }

    private static WebView helperPage(View cart) {
        return cart.findViewById(R.id.webview);
    }

    /**
     * The POSTs recorded by the PostingWebView shadow for this web view, in order, each written as
     * the URL, a space, then the body.
     */
    private static List<String> posts(WebView web) {
        return ((PostingWebView) Shadow.extract(web)).posts;
    }

    @Test
    public void theShopifyCartLinkCarriesTheItemsChannelAreaAndDeliveryNote() {
        // Area, delivery schedule and channel tracking all switched on make the cart link carry an
        // area, a delivery note and the channel parameters.
        AppSettings.areaRequired = AppSettings.deliveryScheduled = AppSettings.channelTracking = true;
        line("8006", "4006", "Carrots 1kg", 1.99f, 2.49f, 2, "");
        // the shop's own slots, asked for before an area is chosen, are answered last
        CountDownLatch noArea = new CountDownLatch(1);
        // Requests whose URI ends in an empty area are held until the latch opens; the previous
        // selector returned here is restored in the finally block so later requests are not held.
        ProxySelector direct = holdBack(uri -> uri.toString().endsWith("&area="), noArea);
        View cart = openCart();
        Spinner areas = cart.findViewById(R.id.area_spinner);
        Spinner slots = cart.findViewById(R.id.time_slot_spinner);
        String date;
        try {
            // Waits until three areas have loaded and a slot is selected while the empty-area
            // request is still held, then keeps the shown date for the expected note.
            waitFor(() -> {
                laidOut(cart); // a spinner reports its selection when laid out
                return areas.getCount() == 3 && "09:00-11:00".equals(slots.getSelectedItem());
            });
            date = ((TextView) cart.findViewById(R.id.date_text)).getText().toString();
            // Releases the held request, then waits at least 500 ms so its late answer arrives and
            // the test can show it did not replace the area or slot already chosen.
            noArea.countDown();
            long answered = System.currentTimeMillis() + 500;
            waitFor(() -> laidOut(cart) != null && System.currentTimeMillis() > answered);
        } finally {
            ProxySelector.setDefault(direct);
        }
        assertEquals("Downtown", areas.getSelectedItem());
        assertEquals("09:00-11:00", slots.getSelectedItem());

        checkOut(cart);
        Dialog adjusted = ShadowDialog.getLatestDialog(); // the first day without slots moved the date
        // A date-change dialog shows only when the chosen day had no slots; accepting it lets the
        // link open either way.
        if (adjusted != null && adjusted.isShowing()) confirm();
        Intent browser = opened(BrowserActivity.class);
        // The note is the shown date with spaces encoded as %20, followed by the slot window; the
        // item is variant 4006 with quantity 2.
        assertEquals("http://greenbee.example/cart/4006:2?channel_id=greenbee-android&channel=mobile_app&os=android&note="
                + date.replace(" ", "%20") + "%20between%2009:00%20and%2011:00%20&area=Downtown", browser.getStringExtra("url"));
        assertEquals("Carrots 1kg", browser.getStringExtra("products"));
        // 2 × 1.99 = 3.98.
        assertEquals("3.98", browser.getStringExtra("totalPrice"));
        assertEquals("Checkout", browser.getStringExtra("screenName"));
    }

    @Test
    public void directCheckoutSavesTheCartThenAsksForTheAddressOrALogin() {
        // With direct checkout the cart is saved in AppSettings and the next screen depends on
        // whether a customer is signed in.
        AppSettings.directCheckout = true;
        line("8006", "4006", "Carrots 1kg", 1.99f, 2.49f, 2, "");
        View cart = openCart();
        checkOut(cart);
        opened(LoginActivity.class);
        assertEquals(1, AppSettings.getCart().items.size());
        // The saved discount is (2.49 − 1.99) × 2 = 1.00.
        assertEquals(1.0f, AppSettings.getCart().getDiscount(), 0.001f);
        // Once a customer is set, the same checkout asks for the delivery address instead.
        Customer.setCurrent(new Customer());
        checkOut(cart);
        opened(MyAddressActivity.class);
    }

    @Test
    public void aDeliveryDateMovedPastASundayIsConfirmedBeforeTheDirectCheckoutOrTheCartLinkOpens() {
        AppSettings.directCheckout = AppSettings.deliveryScheduled = true;
        line("8006", "4006", "Carrots 1kg", 1.99f, 2.49f, 2, "");
        View cart = openCart();
        Spinner slots = cart.findViewById(R.id.time_slot_spinner);
        TextView date = cart.findViewById(R.id.date_text);
        waitFor(() -> laidOut(cart) != null && slots.getSelectedItem() != null);
        date.performClick();
        Calendar sunday = Calendar.getInstance(); // the shop has no slots on Sundays
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so adding 8 minus it lands on the next
        // Sunday: Wednesday (4) adds 4, and a Sunday (1) adds 7.
        sunday.add(Calendar.DAY_OF_MONTH, 8 - sunday.get(Calendar.DAY_OF_WEEK));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(sunday.get(Calendar.YEAR), sunday.get(Calendar.MONTH), sunday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Picking the Sunday moves the date to Monday, and the test waits until the slots for the
        // new day are selected.
        waitFor(() -> laidOut(cart) != null && date.getText().toString().startsWith("Monday") && slots.getSelectedItem() != null);

        checkOut(cart);
        // Checkout shows the moved-date dialog first, and no screen opens until it is confirmed.
        assertNull(next()); // the moved date first
        confirm();
        opened(LoginActivity.class);
        assertNull(next());
        // The cart-link path asks for the same confirmation; without channel tracking or an area,
        // the note follows the item list directly.
        AppSettings.directCheckout = false;
        checkOut(cart);
        confirm();
        assertTrue(opened(BrowserActivity.class).getStringExtra("url").startsWith("http://greenbee.example/cart/4006:2?note=Monday"));
    }

    @Test
    public void wooCommercePostsEachItemInTurnThenOpensTheCartPage() {
        // Switching the app id and reloading the config selects the shop whose checkout adds items
        // by posting form data one item at a time.
        AppConstants.appId = "wooshop";
        Screens.loadConfig();
        // The vendor string holds JSON attributes; its key and value are appended to that item's
        // post body.
        line("101", "1101", "Merino yarn 100g", 9.5f, 11f, 2, "{\"attribute_pa_colour\":\"cream\"}");
        line("102", "1102", "Cotton yarn 50g", 4.2f, 4.2f, 1, "");
        View cart = openCart();
        checkOut(cart);
        WebView web = helperPage(cart);
        assertEquals(Arrays.asList("https://wooshop.example/product/ quantity=2&add-to-cart=101&product_id=101&variation_id=1101"
                + "&attribute_pa_colour=cream"), posts(web));
        // Each finished page load posts the next item, and no screen opens until the last item has
        // been posted.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://wooshop.example/product/");
        assertEquals("https://wooshop.example/product/ quantity=1&add-to-cart=102&product_id=102&variation_id=1102", posts(web).get(1));
        assertNull(next());
        // After the final load, the browser opens the shop's cart page.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://wooshop.example/product/");
        assertEquals("https://wooshop.example/cart/", opened(BrowserActivity.class).getStringExtra("url"));
        // The helper web view must cancel a certificate error once the user presses OK.
        assertTrue(Screens.certificateErrorCancelledOnOk(web));
    }

    @Test
    public void kartRocketOpensASessionPostsThePayloadThenOpensTheCheckout() {
        AppConstants.platform = "KartRocket";
        line("8006", "4006", "Carrots 1kg", 1.99f, 2.49f, 2, "");
        View cart = openCart();
        checkOut(cart);
        WebView web = helperPage(cart);
        // This checkout first loads a session URL, then posts the cart payload once that page
        // finishes, then opens the checkout page after the cart post finishes.
        assertEquals(AppConstants.baseUrl + "/v1/session?appid=greenbee", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(AppConstants.baseUrl + "/v1/cart?appid=greenbee payload={\"products\":[{\"product_id\":\"8006\",\"quantity\":\"2\"}]}",
                posts(web).get(0));
        shadowOf(web).getWebViewClient().onPageFinished(web, AppConstants.baseUrl + "/v1/cart");
        Intent browser = opened(BrowserActivity.class);
        assertEquals("https://greenbee.example/checkout?step=contact_information", browser.getStringExtra("url"));
        assertEquals("Checkout", browser.getStringExtra("screenName"));
        assertTrue(Screens.certificateErrorCancelledOnOk(web));
    }

    @Test
    public void homeLinksAndHtmlCellsOpenTheBrowserCartAndWishlist() {
        // Waits until the drawer has its links and the home grid exists, then drains the intents
        // started during setup so the taps below are read in order.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View drawer = home.findViewById(R.id.drawer_panel);
        waitFor(() -> texts(drawer).contains("Contact") && !find(laidOut(home), ProductGridView.class).isEmpty());
        while (next() != null) ;
        tap(drawer, "Contact", true);
        Intent browser = opened(BrowserActivity.class);
        assertEquals("https://greenbee.example/pages/contact", browser.getStringExtra("url"));
        assertEquals("Contact", browser.getStringExtra("screenName"));
        tap(drawer, "Cart", true);
        opened(CartActivity.class);
        tap(drawer, "Wishlist", true);
        opened(WishlistActivity.class);
        // The first child of the first product grid is an HTML cell, and tapping it opens the
        // cart.
        find(laidOut(home), ProductGridView.class).get(0).getChildAt(0).performClick(); // the grid's HTML cell
        opened(CartActivity.class);
    }

    @Test
    public void theWishlistShowsTheSavedProductsAndOpensOne() {
        Product oranges = new Product();
        oranges.productId = "8001";
        oranges.name = "Organic oranges 1kg";
        oranges.originalPrice = 3.49f;
        // Saved straight through the wishlist manager, so the screen shows it without going
        // through the product page.
        WishlistManager.addToWishlist(oranges, app);
        ActivityController<WishlistActivity> wishlist = Robolectric.buildActivity(WishlistActivity.class).setup();
        View screen = laidOut(wishlist.get());
        assertTrue(texts(screen).containsAll(Arrays.asList("Organic oranges 1kg", "$3.49")));
        ProductGridView grid = screen.findViewById(R.id.favlist);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("8001", opened(ProductActivity.class).getStringExtra("productId"));

        // Removing the item while the product page is open, then pausing and resuming, shows that
        // the wishlist reloads on resume and shows its empty layout.
        WishlistManager.removeItem(oranges); // on the product page
        wishlist.pause().resume();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_fav_layout).getVisibility());
    }

    @Test
    public void anEmptyWishlistStartsShopping() {
        View screen = laidOut(Robolectric.buildActivity(WishlistActivity.class).setup().get());
        // The empty wishlist's shopping button, found by its text, leads home.
        tap(screen, app.getString(R.string.shopping_text), false);
        opened(HomeActivity.class);
    }
}
