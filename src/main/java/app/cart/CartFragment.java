/*
 * Shows the shopping cart, keeps its totals current and hands checkout off to the store in one of
 * three ways, chosen by AppConstants.platform. onCreateView wires the views and loads the cart
 * through ProductDao when the static cartManager is ready. On the Shopify platform it also sets up
 * the delivery area and date/time-slot pickers, whose choices land in fields that the checkout
 * button reads later. For WooCommerce the button posts each item into a hidden WebView, one page
 * load after another, and then opens the store cart. For KartRocket it loads a session page, posts
 * a JSON payload and then opens the checkout page. For Shopify it validates the delivery choices
 * and either opens the app's address or login screen or builds a cart URL for BrowserActivity.
 */
package app.cart;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.catalog.model.AppConstants;
import app.catalog.model.AppSettings;
import app.catalog.model.Area;
import app.catalog.model.Cart;
import app.catalog.model.Customer;
import app.catalog.model.Product;

import app.catalog.data.db.EventTracker;
import app.catalog.data.db.ProductDao;
import app.catalog.data.network.ApiCallback;
import app.catalog.data.network.ApiClient;

import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.LoginActivity;
import com.qualaro.robin.activity.MyAddressActivity;
import com.qualaro.robin.activity.WishlistActivity;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.Navigator;
import com.qualaro.utils.WishlistManager;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.MessageDialog;
import com.qualaro.widget.verticallist.cart.CartListView;

import in.greenbee.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/**
 * The view listeners, WebView clients and ApiClient callbacks all share the fields below and read
 * and write them directly. A value set by one listener, such as deliveryTimeSlot, is what the
 * checkout button sends later.
 */
public class CartFragment extends Fragment {

    // list of variable for UI
    public static EventTracker cartManager; // cart manager for all cart operations
    LinearLayout emptyCartLayout;  //linearlayout when cart has no item
    ScrollView cartItemsScroll; //scroll view when cart has items
    CartListView cartListView; //listview to show all cart items
    Button checkoutButton;  //button for checkout from cart
    FontTextView topTotalText;  //textview for showing total in top of shopping bag
    FontTextView bottomTotalText;   //textview for showing total in bottom of shopping bag
    FontTextView mrpTotalText;  //textview for showing total 'mrp' in between of shopping bag
    FontTextView discountTotalText; //textview for showing total 'discount' in between of shopping bag
    FontTextView itemsCountText; //textview for showing total 'item count' in between of shopping bag
    FontTextView dateText;  //textview for showing date for scheduling delivery
    FrameLayout favoriteLayout;  //framelayout to go to wishlist from cart
    /**
     * Both spinners are filled from API answers, and their positions index straight into areas and
     * timeSlots. Each adapter must therefore be built from the list it indexes, in the same order.
     */
    AppCompatSpinner areaSpinner, timeSlotSpinner;
    /**
     * These containers are shown only when their API answer is non-empty. loadAreas and
     * setupDeliveryOptions hide them first.
     */
    LinearLayout areaLayout, timeSlotLayout;
    DatePicker datePicker; //date picker of the delivery date dialog
    //End of variable for UI

    //global variables

    Context context;
    /**
     * One WebView is reused by every checkout flow. Each flow replaces the WebViewClient before
     * loading, so only the callbacks of the client set most recently run.
     */
    WebView webView;    //webview to manage login and checkout operation
    /**
     * Rebuilt on each checkout tap as the names joined by ", " with the trailing separator cut. It
     * is then passed to BrowserActivity as the "products" extra.
     */
    StringBuilder productsText; // names of the products in the cart
    /**
     * Filled only in the Shopify branch without direct checkout. confirmDeliveryOrder reads it
     * only when direct checkout is off.
     */
    StringBuilder checkoutUrl; //checkout url string builder
    private List<Product> cartItems; //list of cart items
    /**
     * Replaced on every showProgress call, so dismissProgress closes only the latest dialog.
     */
    AlertDialog progressDialog; //circular progress popup dialog
    List<String> timeSlots; //contains available time slots for delivery scheduling
    List<Area> areas; //contains available delivery areas
    /**
     * Set by updateTotals to the sum of getOriginalPrice times quantity. It is sent as the
     * "totalPrice" extra through Float.toString.
     */
    Float totalPrice = 0f; //contains total price of all cart items
    /**
     * Set by updateTotals and saved with the Cart before WooCommerce checkout and direct Shopify
     * checkout.
     */
    Float totalDiscount = 0f; //MRP total less the total price
    /**
     * Empty until loadTimeSlots runs, then equal to the date shown in dateText. While it is empty
     * and delivery is scheduled, checkout stops with a warning.
     */
    String deliveryDate = ""; //date selected for delivery scheduling
    /**
     * Set by the time-slot spinner in the form "between X and Y". An empty value means no slot is
     * chosen, which blocks a scheduled checkout.
     */
    String deliveryTimeSlot = ""; //time slot selected for delivery scheduling
    /**
     * Stays null until the area spinner reports a selection. While it is null a required area
     * blocks checkout; its value is sent with each time-slot request.
     */
    Area selectedArea = null; //selected delivery area from spinner
    /**
     * Once true, both Shopify checkout paths go through confirmDeliveryOrder, so the user sees the
     * moved date before leaving the cart.
     */
    boolean dateAdjusted = false; //true when the delivery date was moved forward automatically
    /**
     * Shared by every loadTimeSlots call on this fragment. After 7 empty answers no further day is
     * tried.
     */
    int dateRetryCount = 0; //count of days skipped while looking for available time slots
    /**
     * Holds the same Calendar object that was passed to loadTimeSlots, which mutates it when
     * skipping days. Callbacks compare against it by reference to drop stale answers.
     */
    Calendar slotsDay; //day whose time slots were last loaded

    //fetch delivery areas list if enabled and populate the delivery area spinner list
    private void loadAreas() {
        // area list is hidden initially
        areaLayout.setVisibility(View.GONE);
        // The request is asynchronous. The spinner listener below is attached at once, before any
        // answer, and has nothing to select until the adapter is built from areas.
        ApiClient.fetchAreas(new ApiCallback<List<Area>>() {
            @Override public void onSuccess(List<Area> response) {
                // An empty list keeps the area row hidden, so selectedArea stays null and a
                // required area blocks checkout.
                if (response.size() > 0) {
                    areaLayout.setVisibility(View.VISIBLE);

                    // areas is cleared and refilled in place because the spinner listener reads
                    // this same list by position. Names are copied in the same order, so spinner
                    // position i is areas.get(i).
                    areas.clear();
                    areas.addAll(response);

                    // create spinner list
                    List<String> areaNames = new ArrayList<String>();
                    for (Area area : areas) {
                        areaNames.add(area.name);
                    }
                    // update adapter for area spinner
                    ArrayAdapter<String> dataAdapter =
                            new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                                    areaNames);
                    dataAdapter.setDropDownViewResource(
                            android.R.layout.simple_spinner_dropdown_item);
                    // A fresh adapter replaces any earlier list, and selecting position 0 makes
                    // the first area the default choice.
                    areaSpinner.setAdapter(dataAdapter);
                    // set default selection as first item
                    areaSpinner.setSelection(0);
                    dataAdapter.notifyDataSetChanged();
                } else {
                    areaLayout.setVisibility(View.GONE);
                }
            }

            @Override public void onError(String message) {
                // Errors are only logged, so the area row stays hidden from the call at the top.
                Log.d("Error", message);
            }
        });
        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Skips AdapterView.INVALID_POSITION, which is -1.
                if (position == -1) {
                    return;
                }
                if (areas != null) {
                    selectedArea = areas.get(position);
                }
                // Slot lists depend on the area, so choosing another area refetches slots for the
                // day loaded last. Before any day is loaded slotsDay is null and nothing is
                // fetched.
                if (AppSettings.deliveryScheduled && slotsDay != null) {
                    loadTimeSlots(slotsDay); // the time slots of the chosen area
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    //close circular progress popup for webview
    private void dismissProgress() {
        // Precondition: showProgress has already set progressDialog.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    //open circular progress popup for webview
    private void showProgress() {
        // Builds a fresh, non-cancelable dialog on each call and stores it in progressDialog, so
        // only dismissProgress can close it. Any failure is printed and no dialog appears.
        try {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView =
                    inflater.inflate(R.layout.template_progress_popup, null, false);


            AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.MyDialogTheme);
            alert.setView(popupView);
            alert.setCancelable(false);

            progressDialog = alert.create();
            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //update total price calculation details
    private void updateTotals() {
        // Walks cartItems once and sums unit price times quantity twice: getPrice into
        // originalTotalPrice, shown on the MRP line, and getOriginalPrice into
        // discountedTotalPrice, shown as both totals. Example: one line with getPrice 120,
        // getOriginalPrice 100 and quantity 2 gives 240 on the MRP line, 200 as totalPrice and the
        // top and bottom totals, and 40 as the discount.
        try {
            float originalTotalPrice = 0;
            float discountedTotalPrice = 0;
            for (Product product : cartItems) {
                originalTotalPrice =
                        originalTotalPrice + (product.getPrice() * product.getQuantity());
                discountedTotalPrice =
                        discountedTotalPrice + (product.getOriginalPrice() * product.getQuantity());
            }
            // Amounts are printed as the currency symbol followed by " %.2f", so 240 shows as "
            // 240.00" after the symbol. String.format uses the default locale, so the decimal
            // separator follows the device.
            mrpTotalText.setText(
                    AppSettings.getCurrencySymbol() + String.format(" %.2f", originalTotalPrice));
            totalPrice = discountedTotalPrice;
            totalDiscount = originalTotalPrice - discountedTotalPrice;

            bottomTotalText.setText(
                    AppSettings.getCurrencySymbol() + String.format(" %.2f", discountedTotalPrice));
            topTotalText.setText(
                    AppSettings.getCurrencySymbol() + String.format(" %.2f", discountedTotalPrice));
            discountTotalText.setText("-" + AppSettings.getCurrencySymbol() + String.format(" %.2f",
                    (originalTotalPrice - discountedTotalPrice)));

            // AppConstants.itemCount counts cart lines, not units: two lines with quantity 3 each
            // give 2. The label reads "ITEM (n):" for 0 or 1 and "ITEMS (n):" above 1.
            AppConstants.itemCount = cartItems.size();
            if (AppConstants.itemCount > 1) {
                itemsCountText.setText(String.format("ITEMS (%d):", AppConstants.itemCount));
            } else {
                itemsCountText.setText(String.format("ITEM (%d):", AppConstants.itemCount));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //load items from cart and bind to cartlistview
    private void loadCart() {
        // Runs only when cartManager is ready. Otherwise cartItems keeps the empty list from
        // onCreateView and the views stay as inflated.
        try {
            if (cartManager.isReady()) {
                cartItems = ProductDao.loadCartItems(cartManager, "");
                updateCartVisibility();
                // The row click listener does nothing; product taps come through onItemClicked on
                // the CartListView.Listener below.
                cartListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
                    }
                });
                cartListView.setListener(new CartListView.Listener() {
                    @Override
                    public void onItemsChanged(List<Product> items) {
                        // The list view hands back its current items. Totals are recomputed only
                        // while the cart is non-empty, because updateCartVisibility returns true
                        // for an empty or null list.
                        cartItems = items;
                        if (!updateCartVisibility()) {
                            updateTotals();
                        }
                    }

                    @Override
                    public void onItemClicked(Product product) {
                        Navigator.openProduct(context, product.productId, "Cart Page");
                    }

                    @Override
                    public void onRemoveRequested(final Product product, final int position) {
                        try {
                            // Nothing changes until the user confirms. Cancel leaves the cart, the
                            // wishlist and the totals as they were.
                            MessageDialog.DialogListener listener =
                                    new MessageDialog.DialogListener() {
                                        public void onConfirm() {
                                            // Removes by the position the list view reported, then
                                            // removes the stored product. The in-memory list and
                                            // storage therefore drop the same item only as long as
                                            // that position still matches the product.
                                            cartItems.remove(position);
                                            ProductDao.removeProduct(product);
                                            WishlistManager.removeItem(product);
                                            WishlistManager.clearSession(context);
                                            Analytics.trackRemove(
                                                    product);    // track remove product from cart
                                            // Rebinding with a new empty second list refreshes the
                                            // rows. Totals run before visibility, so an emptied
                                            // cart gets 0.00 totals behind the empty-cart layout.
                                            cartListView.bind(cartItems, new ArrayList<Product>(),
                                                    getActivity());
                                            updateTotals();
                                            updateCartVisibility();
                                        }

                                        public void onCancel() {
                                        }
                                    };
                            MessageDialog dialog = new MessageDialog();
                            dialog.setListener(listener);
                            dialog.showConfirm(getActivity(),
                                    getResources().getString(R.string.popup_title_warning),
                                    "You're about to remove " + "\"" + product.getName() + "\"" +
                                            " from your cart. " + "Are you sure?");
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                });

                // First bind and first totals; later changes arrive through the listener set
                // above.
                cartListView.bind(cartItems, new ArrayList<Product>(), getActivity());
                updateTotals();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }  //END loadCart()

    //Methods related to Lifecycle of fragment [starts]

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the whole fragment because view setup, dialogs and WebView clients all use this
        // Context. onAttach runs before onCreateView, so it is set by the time the views are
        // built.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Load UI from fragment_cart xml file
        View rootView = inflater.inflate(R.layout.fragment_cart, container, false);

        // cartManager is static, so each view creation replaces the one instance that every
        // fragment of this class reads. It is assigned again further down, before the readiness
        // check uses it.
        cartManager = new EventTracker(context);

        // intializing value for UI elements from xml
        webView = rootView.findViewById(R.id.webview);
        cartItemsScroll = rootView.findViewById(R.id.cart_items_scrollview);
        cartListView = rootView.findViewById(R.id.cartlist);
        checkoutButton = rootView.findViewById(R.id.checkout_button);
        emptyCartLayout = rootView.findViewById(R.id.empty_cart_layout);
        favoriteLayout = rootView.findViewById(R.id.favorite_layout);
        topTotalText = rootView.findViewById(R.id.top_total_textview);
        bottomTotalText = rootView.findViewById(R.id.bottom_total_textview);
        discountTotalText = rootView.findViewById(R.id.discount_total_textview);
        mrpTotalText = rootView.findViewById(R.id.mrp_total_textview);
        itemsCountText = rootView.findViewById(R.id.items_count_textview);
        dateText = rootView.findViewById(R.id.date_text);
        timeSlotSpinner = rootView.findViewById(R.id.time_slot_spinner);
        timeSlotLayout = rootView.findViewById(R.id.time_slot_layout);
        areaLayout = rootView.findViewById(R.id.area_layout);
        areaSpinner = rootView.findViewById(R.id.area_spinner);
        // Created empty here so the API callbacks can clear and refill them in place. The spinner
        // adapters index these same lists.
        areas = new ArrayList<Area>();
        timeSlots = new ArrayList<String>();
        LayoutInflater inflater2 =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater2.inflate(R.layout.template_progress_popup, null, false);
        cartManager = new EventTracker(context);

        // initialize empty cart list
        cartItems = new ArrayList<>();

        // An exception while wiring the buttons or loading the cart is printed, and the root view
        // is still returned.
        try {
            // Check out button codes [START]
            checkoutButton.setBackgroundColor(Color.parseColor(AppConstants.buttonColor));
            // The tap reads cartItems, the totals and the delivery choices as they are at tap
            // time, not as they were when this listener was set.
            checkoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // With an empty cart the button leads back home. FLAG_ACTIVITY_CLEAR_TOP
                        // reuses an existing HomeActivity in the task and closes the activities
                        // above it.
                        if (cartItems.size() == 0) {

                            Intent intent = new Intent(context, HomeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                            return;
                        }
                        productsText = new StringBuilder();
                        for (Product product : cartItems) {
                            productsText.append(product.getName() + ", ");
                        }
                        // Cuts the trailing ", ". The cart is non-empty here, so there is at least
                        // one name: names A and B become "A, B".
                        productsText.setLength(productsText.length() - 2);

                        // different logic to proceed with checkout based on the current store
                        // platform
                        // if platform is woocommerce
                        if (AppConstants.platform.equals("WooCommerce")) {

                            // Cookies are cleared first, so the item posts begin in a WebView with
                            // no stored cookies.
                            clearCookies(context);

                            // A one-element array lets the anonymous client increment the count.
                            // It counts finished page loads, which is also the index of the next
                            // body to post.
                            final int[] pageCount = { 0 };
                            // one item is posted after the other: a post cancels the one before
                            final List<String> itemPosts = new ArrayList<>();
                            final String productUrl = AppConstants.storeUrl + "/product/";

                            // save the cart before checkout
                            Cart cart = new Cart();
                            cart.setItems(cartItems);
                            cart.setDiscount(totalDiscount);
                            AppSettings.saveCart(cart);

                            // The dialog cannot be canceled and stays up until the finish that
                            // matches the cart size.
                            showProgress(); // show progress indicator while items are added

                            webView.getSettings().setJavaScriptEnabled(true);

                            webView.setWebViewClient(new WebViewClient() {

                                public void onPageFinished(WebView view, String url) {

                                    // Trace for three items. Item 0 is posted further down, and
                                    // its finish makes the count 1 and posts item 1. The next
                                    // finish makes the count 2 and posts item 2. The third finish
                                    // makes it 3, equal to the cart size, so the dialog closes and
                                    // the store cart opens.
                                    pageCount[0]++;
                                    if (pageCount[0] < itemPosts.size()) {
                                        webView.postUrl(productUrl, EncodingUtils.getBytes(itemPosts.get(pageCount[0]), "BASE64"));
                                    }

                                    // open the cart page once every item has been posted
                                    if (pageCount[0] == cartItems.size()) {
                                        dismissProgress();
                                        Intent intent =
                                                new Intent(context, BrowserActivity.class);
                                        // The store cart opens in BrowserActivity rather than in
                                        // this hidden WebView.
                                        intent.putExtra("url", AppConstants.storeUrl + "/cart/");
                                        startActivity(intent);

                                    }
                                }

                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    super.onPageStarted(view, url, favicon);
                                }

                                @Override
                                public void onReceivedSslError(final WebView view,
                                        final SslErrorHandler handler, SslError error) {

                                    // Both buttons cancel the handler, so a page with a
                                    // certificate error never loads. The dialog only names the
                                    // primary error, with a generic message for any other code.
                                    final AlertDialog.Builder builder =
                                            new AlertDialog.Builder(context);
                                    AlertDialog alertDialog = builder.create();
                                    String message = "SSL Certificate error.";
                                    int errorCode = error.getPrimaryError();
                                    switch (errorCode) {
                                        case SslError.SSL_NOTYETVALID:
                                            message = "The certificate is not yet valid.";
                                            break;
                                        case SslError.SSL_EXPIRED:
                                            message = "The certificate has expired.";
                                            break;
                                        case SslError.SSL_IDMISMATCH:
                                            message = "The certificate Hostname mismatch.";
                                            break;
                                        case SslError.SSL_UNTRUSTED:
                                            message = "The certificate authority is not trusted.";
                                            break;
                                    }
                                    message += " The page cannot be loaded.";
                                    alertDialog.setTitle("SSL Certificate Error");
                                    alertDialog.setMessage(message);
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                            (dialog, which) -> handler.cancel());
                                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                                            (dialog, which) -> handler.cancel());
                                    alertDialog.show();
                                }

                                // Returning true tells the WebView not to load the URL itself, so
                                // navigations started from a loaded page are not followed in this
                                // view.
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                                    return true;
                                }
                            });

                            try {
                                // One form body is built per cart line before the first post, so
                                // onPageFinished can index itemPosts by its count.
                                for (Product product : cartItems) {

                                    String postOptions = "";

                                    // getVendor is read as a JSON object of extra form fields,
                                    // each key and value appended after the fixed fields. Example:
                                    // quantity 2, product 5, variant 9 and {"attribute_size":"L"}
                                    // give
                                    // quantity=2&add-to-cart=5&product_id=5&variation_id=9&attribute_size=L.
                                    if (product.getVendor() != null && product.getVendor()
                                            .length() > 0) {
                                        postOptions = "";
                                        JSONObject variationJsonObject =
                                                new JSONObject(product.getVendor());
                                        Iterator<String> iteratorObj = variationJsonObject.keys();
                                        String jsonKey = "";
                                        while (iteratorObj.hasNext()) {
                                            jsonKey = iteratorObj.next();
                                            String jsonValue = variationJsonObject.getString(
                                                    jsonKey); //here's your value
                                            // The fixed fields are written together with the first
                                            // key, which is detected by the body still being
                                            // empty. Every later key adds only "&key=value".
                                            if (postOptions.length() < 1)
                                                postOptions = "quantity=" + product.getQuantity()
                                                        + "&add-to-cart=" + product.getProductId()
                                                        + "&product_id=" + product.getProductId()
                                                        + "&variation_id=" + product.getVariantId()
                                                        + "&" + jsonKey + "=" + jsonValue;
                                            else
                                                postOptions =
                                                        postOptions + "&" + jsonKey + "=" + jsonValue;
                                        }
                                    } else {
                                        // Without vendor data only the fixed fields are sent.
                                        postOptions = "quantity=" + product.getQuantity()
                                                + "&add-to-cart=" + product.getProductId()
                                                + "&product_id=" + product.getProductId()
                                                + "&variation_id=" + product.getVariantId();
                                    }
                                    itemPosts.add(postOptions);
                                }
                                // Only the first body is posted here; each later post is started
                                // by the onPageFinished of the one before.
                                webView.postUrl(productUrl, EncodingUtils.getBytes(itemPosts.get(0), "BASE64"));
                            } catch (Exception ex) {
                                // A failure while building the bodies, such as vendor text that is
                                // not a JSON object, is printed and no post is made.
                                ex.printStackTrace();
                            }


                        }
                        // if platform is shopify
                        else if (AppConstants.platform.equals("Shopify")) {
                            // Do delivery validation
                            if (AppSettings.deliveryScheduled) {
                                // date validation
                                if (deliveryDate.length() == 0) {
                                    // Scheduled delivery needs both a date and a slot. Each
                                    // missing value shows its own warning and ends the tap.
                                    showChooseDateWarning();
                                    return;
                                }
                                //time slot validation
                                else if (deliveryTimeSlot.length() == 0) {
                                    showChooseSlotWarning();
                                    return;
                                }
                            }
                            // The area check applies even when delivery is not scheduled.
                            if (AppSettings.areaRequired) {
                                if (selectedArea == null) {
                                    showSelectAreaWarning();
                                    return;
                                }
                            }
                            // Direct checkout stays in the app. It stores the cart, the discount
                            // and the items for the next screens instead of building a store URL.
                            if (AppSettings.directCheckout) {
                                Cart cart = new Cart();
                                cart.setItems(cartItems);
                                cart.setDiscount(totalDiscount);
                                AppSettings.saveCart(cart);
                                // AppSettings.cartItems now refers to the same list object as
                                // cartItems.
                                AppSettings.cartItems = cartItems;
                                // open the address page for a signed-in customer, else the login page,
                                // once a delivery date moved forward is confirmed
                                try {
                                    Customer currentCustomer = Customer.getCurrent();
                                    // A date that loadTimeSlots moved forward always goes through
                                    // the confirmation dialog, which then picks the address or
                                    // login screen itself.
                                    if (AppSettings.deliveryScheduled && dateAdjusted) {
                                        confirmDeliveryOrder();
                                    } else if (currentCustomer != null) {
                                        Intent addressIntent =
                                                new Intent(context, MyAddressActivity.class);
                                        startActivity(addressIntent);
                                    } else {
                                        Intent intent = new Intent(context, LoginActivity.class);
                                        intent.putExtra("source", "cart");
                                        startActivity(intent);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                // Builds the store cart link from variant:quantity pairs. Example:
                                // variant 11 with quantity 2 and variant 12 with quantity 1 give
                                // /cart/11:2,12:1 once the trailing comma is removed.
                                checkoutUrl = new StringBuilder();
                                checkoutUrl.append(
                                        "http://" + AppConstants.storeDomain + "/cart/");

                                // iterate over cart items to append in checkout url
                                for (Product product : cartItems) {
                                    checkoutUrl.append(product.getVariantId() + ":" +
                                            product.getQuantity() + ",");
                                }
                                checkoutUrl.deleteCharAt(checkoutUrl.length() - 1);

                                // When channel fields are added they open the query string. That
                                // is why the note below starts with "&" in that case and "?"
                                // otherwise.
                                if (AppSettings.channelTracking) {
                                    checkoutUrl.append("?channel_id=" + AppConstants.channelId +
                                            "&channel=mobile_app&os=android");
                                }

                                if (AppSettings.deliveryScheduled) {
                                    // append delivery details to checkout url
                                    if (selectedArea != null) {
                                        // Spaces in the date, the slot and the area name become
                                        // %20, and the parts are joined by %20 inside the note
                                        // value.
                                        checkoutUrl.append((AppSettings.channelTracking ? "&" : "?") + "note=" + deliveryDate.replace(" ",
                                                "%20") + "%20" +
                                                deliveryTimeSlot.replace(" ", "%20") + "%20&area=" +
                                                selectedArea.name.replace(" ", "%20"));
                                    } else {
                                        checkoutUrl.append((AppSettings.channelTracking ? "&" : "?") + "note=" + deliveryDate.replace(" ",
                                                "%20") + "%20" +
                                                deliveryTimeSlot.replace(" ", "%20"));
                                    }
                                }
                                // popup the confirmation dialog
                                if (AppSettings.deliveryScheduled && dateAdjusted) {
                                    // checkoutUrl and productsText are complete before this call,
                                    // because the dialog's confirm action reads them.
                                    confirmDeliveryOrder();
                                } else {
                                    // otherwise go to checkout directly
                                    Intent intent = new Intent(context, BrowserActivity.class);
                                    // These are the same four extras that confirmDeliveryOrder
                                    // sends.
                                    intent.putExtra("url", checkoutUrl.toString());
                                    intent.putExtra("products", productsText.toString());
                                    intent.putExtra("totalPrice", totalPrice.toString());
                                    intent.putExtra("screenName", "Checkout");
                                    startActivity(intent);
                                }
                            }
                        }
                        // if platform is kartrocket
                        else if (AppConstants.platform.equals("KartRocket")) {
                            // Builds the JSON by hand as {"products":[...]}, with one object per
                            // line such as {"product_id":"5","quantity":"2"}. A line whose
                            // getMetaTitle is longer than one character also gets an option object
                            // whose body is getVariantId as it stands.
                            StringBuilder sb = new StringBuilder();
                            String postUrl = AppConstants.baseUrl + AppConstants.cartPostPath;
                            sb.append("{\"products\":[");
                            for (Product product : cartItems) {
                                if (product.getMetaTitle().length() > 1) {
                                    sb.append(String.format(
                                            "{\"product_id\":\"%s\",\"quantity\":\"%s\"," +
                                                "\"option\":{%s}},",
                                            product.getProductId(), product.getQuantity()
                                                    .toString(), product.getVariantId()));
                                } else {
                                    sb.append(String.format(
                                            "{\"product_id\":\"%s\",\"quantity\":\"%s\"},",
                                            product.getProductId(),
                                            product.getQuantity().toString()));
                                }
                            }
                            // Removes the comma after the last object; the cart is non-empty here,
                            // so there is one.
                            sb.deleteCharAt(sb.length() - 1);
                            sb.append("]}");
                            String payload = sb.toString().replace("^,^", ",");
                            // The payload is posted only after the session page has finished
                            // loading.
                            loadSessionThenPost(payload);
                            return;
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            //Wishlist button handler
            favoriteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, WishlistActivity.class);
                    context.startActivity(intent);
                }
            });

            // Cart and delivery options are set up only when the manager is ready. If that fails,
            // visibility is still updated so the empty or filled layout matches cartItems.
            try {
                // load the cart and delivery options once the cart manager is ready
                if (cartManager.isReady()) {
                    loadCart();
                    // rootView is passed because the delivery layouts are looked up from it rather
                    // than kept in fields.
                    setupDeliveryOptions(rootView);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                updateCartVisibility();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    //Methods related to Lifecycle of fragment [Ends]

    //Check if cart lists has no item, if yes show only empty cart layout
    private boolean updateCartVisibility() {
        // Returns true when the cart is null or empty, after showing the empty layout and the
        // shopping label on the button. Returns false when items exist. Callers use true to skip
        // totals.
        if (cartItems != null) {
            if (cartItems.size() == 0) {
                cartItemsScroll.setVisibility(View.GONE);
                emptyCartLayout.setVisibility(View.VISIBLE);
                checkoutButton.setText(getResources().getString(R.string.shopping_text));
                return true;
            } else {
                cartItemsScroll.setVisibility(View.VISIBLE);
                emptyCartLayout.setVisibility(View.GONE);
                checkoutButton.setText(getResources().getString(R.string.check_out_text));
            }
        } else {
            cartItemsScroll.setVisibility(View.GONE);
            emptyCartLayout.setVisibility(View.VISIBLE);
            checkoutButton.setText(getResources().getString(R.string.shopping_text));
            return true;
        }
        return false;
    }

    //popup to show when no delivery time slot is selected, type of message is warning
    void showChooseSlotWarning() {
        // Shown by the checkout button when scheduled delivery has a date but no slot; the tap
        // then ends without checking anything else.
        new MessageDialog().show(getActivity(),
                getResources().getString(R.string.popup_title_warning),
                getResources().getString(R.string.choose_delivery_slot), false);
    }

    //confirmation dialog to show before opening checkout,
    // to confirm that the date time slot scheduling selected would be correct
    void confirmDeliveryOrder() {
        // Shows the chosen date and slot for confirmation. Under direct checkout, confirming opens
        // the address or login screen; otherwise it opens checkoutUrl in BrowserActivity with the
        // same extras as the plain Shopify path.
        try {
            MessageDialog dialog = new MessageDialog();
            dialog.showConfirm(getActivity(), getResources().getString(R.string.confirm_text),
                    getResources().getString(R.string.order_deliverOn_text) + deliveryDate + " " +
                            deliveryTimeSlot);

            MessageDialog.DialogListener listener = new MessageDialog.DialogListener() {
                @Override
                public void onConfirm() {
                    if (AppSettings.directCheckout) { // on to the address page, or the login page
                        // Signed-in customers go to the address screen and everyone else to login.
                        // Both screens receive source "cart".
                        startActivity(new Intent(context, Customer.getCurrent() != null ? MyAddressActivity.class
                                : LoginActivity.class).putExtra("source", "cart"));
                        return;
                    }

                    Intent intent = new Intent(context, BrowserActivity.class);

                    // checkoutUrl and productsText come from the checkout tap that opened this
                    // dialog.
                    intent.putExtra("url", checkoutUrl.toString());

                    intent.putExtra("products", productsText.toString());

                    intent.putExtra("totalPrice", totalPrice.toString());

                    intent.putExtra("screenName", "Checkout");

                    startActivity(intent);
                }

                @Override
                public void onCancel() {

                }
            };

            dialog.setListener(listener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //method to call when delivery date is not selected but has to select delivery date
    //popup to show when date is not selected and type of message is warning
    void showChooseDateWarning() {
        // Shown when scheduled delivery is on and deliveryDate is still empty.
        new MessageDialog().show(getActivity(),
                getResources().getString(R.string.popup_title_warning),
                getResources().getString(R.string.choose_delivery_date), false);
    }

    //Start KartRocket methods [STARTS]
    private void loadSessionThenPost(final String payload) {

        // First step of the KartRocket chain. The dialog opens here, and postCartPayload closes it
        // just before posting.
        showProgress();

        webView.getSettings().setJavaScriptEnabled(true);

        // This client calls postCartPayload on each finished page. postCartPayload installs its
        // own client, so later loads go to the next step instead.
        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {

                postCartPayload(payload);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                    SslError error) {

                // Same certificate handling as the other clients: both buttons cancel the load.
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                AlertDialog alertDialog = builder.create();
                String message = "SSL Certificate error.";
                int errorCode = error.getPrimaryError();
                switch (errorCode) {
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                }
                message += " The page cannot be loaded.";
                alertDialog.setTitle("SSL Certificate Error");
                alertDialog.setMessage(message);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        (dialog, which) -> handler.cancel());
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                        (dialog, which) -> handler.cancel());
                alertDialog.show();
            }

            // Navigations started from a loaded page are not followed inside this WebView.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                return true;
            }
        });

        try {

            // The session URL is loaded with a plain load, and only its finish starts the payload
            // post.
            String sessionUrl = AppConstants.baseUrl + AppConstants.sessionPath;

            webView.loadUrl(sessionUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //popup to show the area is not selected, type of mesage is warning
    void showSelectAreaWarning() {
        // Shown when an area is required and selectedArea is still null.
        new MessageDialog().show(getActivity(),
                getResources().getString(R.string.popup_title_warning),
                getResources().getString(R.string.select_delivery_area_text), false);
    }

    //call this method to open checkout url to proceed checkout operation
    void openCheckoutBrowser(String cookie) {
        //generate checkout url
        String checkoutPath = "";

        // With a "cart_page" entry in pageConfig and mappEnabled false, the path is cut at the
        // first "&mapp=1": "/checkout?a=1&mapp=1&b=2" becomes "/checkout?a=1". In every other case
        // the path is used as it stands.
        if (AppConstants.pageConfig.has("cart_page")) {
            try {
                if (!AppSettings.mappEnabled) {
                    checkoutPath = AppConstants.checkoutPath.split("\\&mapp=1")[0];
                } else {
                    checkoutPath = AppConstants.checkoutPath;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            checkoutPath = AppConstants.checkoutPath;
        }

        String baseUrl;

        // A trailing slash on the store URL is dropped, so a path that begins with a slash does
        // not produce a double slash.
        if (AppConstants.storeUrl.endsWith("/")) {
            baseUrl = AppConstants.storeUrl.substring(0, AppConstants.storeUrl.length() - 1);
        } else {
            baseUrl = AppConstants.storeUrl;
        }

        String checkoutUrl = baseUrl + checkoutPath;
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", checkoutUrl);
        intent.putExtra("screenName", "Checkout");

        // The cookie is passed through unchanged; postCartPayload calls this with an empty string.
        intent.putExtra("cookie", cookie);
        startActivity(intent);
    }

    //post the cart payload in the webview to open checkout page
    private void postCartPayload(final String payload) {

        // The dialog closes before the post, so the post and the next page load run without it.
        dismissProgress();

        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            // Any finished page, including the response to the post, opens checkout in
            // BrowserActivity.
            public void onPageFinished(WebView view, String url) {

                openCheckoutBrowser("");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                    SslError error) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                AlertDialog alertDialog = builder.create();
                String message = "SSL Certificate error.";
                int errorCode = error.getPrimaryError();
                switch (errorCode) {
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                }
                message += " The page cannot be loaded.";
                alertDialog.setTitle("SSL Certificate Error");
                alertDialog.setMessage(message);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        (dialog, which) -> handler.cancel());
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                        (dialog, which) -> handler.cancel());
                alertDialog.show();
            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                return true;
            }
        });

        try {

            // The JSON travels as a single form field, payload=<json>, in the POST body.
            String cartUrl = AppConstants.baseUrl + AppConstants.cartPostPath;

            String postData = "payload=" + payload;
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);

            webView.postUrl(cartUrl, EncodingUtils.getBytes(postData, "BASE64"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    } //End of KartRocket methods [ENDS]

    //Delivery and time slot selection implementations
    //logic to determine the time slots available on selected date
    void setupDeliveryOptions(View rootView) {

        try {
            // These layouts are looked up from rootView on each call; only areaLayout,
            // timeSlotLayout, dateText and the spinners are kept in fields.
            LinearLayout deliveryOptionsLayout =
                    rootView.findViewById(R.id.delivery_options_layout);
            LinearLayout deliverySlotsLayout = rootView.findViewById(R.id.deliveryslots_layout);
            TextView deliveryOptionText = rootView.findViewById(R.id.delivery_option_textview);

            // Areas load only on Shopify with areaRequired. Otherwise the area row is hidden and
            // the header asks when the order is needed.
            if (AppSettings.areaRequired && AppConstants.platform.equals("Shopify")) {
                loadAreas();
            } else {
                areaLayout.setVisibility(View.GONE);
                deliveryOptionText.setText(
                        getResources().getString(R.string.when_order_needed_text));
            }
            // Scheduling is Shopify-only. Otherwise the slot and date rows are hidden, and the
            // whole options block is hidden too unless an area is still required.
            if (AppSettings.deliveryScheduled && AppConstants.platform.equals("Shopify")) {

                // time slots are hidden until date is selected
                timeSlotLayout.setVisibility(View.GONE);

                // dealing with date picker
                deliveryOptionsLayout.setVisibility(View.VISIBLE);

                // Today's date is read once and serves as both the dialog's start date and the
                // picker's minimum.
                final Calendar c = Calendar.getInstance();

                final int mDay = c.get(Calendar.DAY_OF_MONTH);
                final int mMonth = c.get(Calendar.MONTH);
                final int mYear = c.get(Calendar.YEAR);

                final DatePickerDialog datePickerDialog =
                        new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                    int dayOfMonth) {
                                // A picked date starts a new Calendar, so answers still pending
                                // for the earlier day no longer match slotsDay and are dropped.
                                // Its time of day stays the current time.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                loadTimeSlots(calendar);
                            }
                        }, mYear, mMonth, mDay);

                Calendar calendar = Calendar.getInstance();
                datePicker = datePickerDialog.getDatePicker();
                // today is the earliest selectable date
                calendar.set(Calendar.YEAR, mYear);
                calendar.set(Calendar.MONTH, mMonth);
                calendar.set(Calendar.DAY_OF_MONTH, mDay);
                // setMinDate stops the dialog from offering days before today. loadTimeSlots may
                // raise it later when it skips days.
                datePicker.setMinDate(calendar.getTimeInMillis());

                // Today's slots are loaded at once, which also fills dateText and deliveryDate
                // before the user opens the dialog.
                loadTimeSlots(calendar);

                datePickerDialog.onDateChanged(datePicker, mYear, mMonth, mDay);
                datePickerDialog.setTitle(getResources().getString(R.string.select_date_text));
                // The date text acts as the button that opens the picker.
                dateText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        datePickerDialog.show();
                    }
                });

                // dealing with Time slot
                timeSlotSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // The slot text is rewritten for the order note: "10:00-12:00" becomes
                        // "between 10:00 and 12:00". Every "-" is replaced, so a slot with two
                        // dashes gets two "and"s.
                        if (position != -1 && timeSlots != null) {
                            Log.e("Time Slot:", timeSlots.get(position));
                            deliveryTimeSlot = timeSlots.get(position);
                            deliveryTimeSlot =
                                    "between " + deliveryTimeSlot.replace("-", " and "); //formatting
                        } else {
                            deliveryTimeSlot = "";
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            } else {
                //if delivery was scheduled not supported, then hide slots and date picker layout
                deliverySlotsLayout.setVisibility(View.GONE);
                if (!AppSettings.areaRequired) {
                    deliveryOptionsLayout.setVisibility(View.GONE);
                } else {
                    deliveryOptionText.setText(
                            getResources().getString(R.string.where_order_needed_text));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // fetch time slots for the given date selected and populate the timeslot spinner list
    void loadTimeSlots(Calendar calendar) {
        // Storing the day first marks this request as the current one. A callback from an older
        // request then sees a different Calendar and is ignored.
        slotsDay = calendar;
        // SimpleDateFormat built from a pattern alone uses the default locale, so day and month
        // names follow the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM dd yyyy");
        String strDate = sdf.format(calendar.getTime());

        dateText.setText(strDate);
        // deliveryDate is read back from dateText, so it always equals the text shown.
        deliveryDate = dateText.getText().toString();
        // The API receives the day as whole epoch seconds of this Calendar, including its current
        // time of day.
        Long epochSeconds = calendar.getTimeInMillis() / 1000L;
        String epoch = "" + epochSeconds;
        // The area at request time, kept for comparison with selectedArea when the answer arrives.
        final Area area = selectedArea;
        ApiClient.fetchTimeSlots(epoch, selectedArea, new ApiCallback<List<String>>() {
            @Override public void onSuccess(List<String> response) {
                // an answer for an area or a day that is no longer the chosen one is not shown
                if (area != selectedArea || calendar != slotsDay || calendar.getTimeInMillis() / 1000L != epochSeconds) return;
                // The epoch check catches the case where a later retry moved this same Calendar
                // forward after this request was sent.
                if (response.size() > 0) {
                    timeSlotLayout.setVisibility(View.VISIBLE);

                    // timeSlots is refilled in place because the slot spinner listener reads it by
                    // position.
                    timeSlots.clear();
                    timeSlots.addAll(response);

                    // create spinner list
                    List<String> list = new ArrayList<String>();
                    for (String timeSlot : response) {
                        list.add(timeSlot);
                    }
                    // update adapter for time slot spinner
                    ArrayAdapter<String> dataAdapter =
                            new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                                    list);
                    dataAdapter.setDropDownViewResource(
                            android.R.layout.simple_spinner_dropdown_item);
                    timeSlotSpinner.setAdapter(dataAdapter);
                    // set default selection as first item
                    timeSlotSpinner.setSelection(0);
                    dataAdapter.notifyDataSetChanged();
                } else {
                    // On an empty day the same Calendar moves forward one day and is requested
                    // again, until 7 empty answers in this fragment. DAY_OF_MONTH + 1 relies on
                    // the lenient Calendar rolling over, so the 31st of a 31-day month becomes the
                    // 1st of the next month.
                    dateRetryCount++;
                    if (dateRetryCount >= 7) {
                        return;
                    }
                    //change date in Calendar object
                    calendar.set(Calendar.DAY_OF_MONTH,
                            calendar.get(Calendar.DAY_OF_MONTH) + 1);
                    // The picker's minimum follows the new day, so skipped days cannot be chosen
                    // again. dateAdjusted makes checkout ask for confirmation.
                    datePicker.setMinDate(calendar.getTimeInMillis()); // set min date accordingly
                    dateAdjusted = true;
                    // The recursive call stores the same Calendar in slotsDay and updates dateText
                    // and deliveryDate to the new day.
                    loadTimeSlots(calendar); //re-calling the method
                }
            }

            @Override public void onError(String message) {
                // Errors are shown only for the area and day that are still current; failures of
                // stale requests stay silent.
                if (area == selectedArea && calendar == slotsDay) {
                    new MessageDialog().show(getActivity(), getResources().getString(R.string.popup_title_warning),
                            getResources().getString(R.string.generic_long_error_message), false);
                }
            }
        });
    }

    /**
     * Static and independent of fragment state. From API 22 it calls removeAllCookies, which runs
     * asynchronously, then flush. Older versions wrap removeAllCookie and removeSessionCookie in a
     * CookieSyncManager sync.
     */
    public static void clearCookies(Context context) { //clear cookies of all pages
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }
}
