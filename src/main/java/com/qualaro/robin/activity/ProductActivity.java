/*
 * Loads one product by the "productId" extra, shows it, and offers cart, wishlist and subscription
 * actions on it. onCreate binds the views and the local EventTracker database, then load fetches
 * the product. show fills the page, records the view, creates SubscriptionHelper when
 * AppSettings.boldSubscriptionEnabled is set, and starts the review fetch that showReviews
 * renders. Until show runs, product is null, so the cart and wishlist handlers return early. A
 * missing id or failed fetch ends the screen through fail.
 */
package com.qualaro.robin.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualaro.utils.ImageLoader;
import com.qualaro.utils.PriceUtils;
import com.qualaro.utils.WishlistManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

import app.catalog.data.db.EventTracker;
import app.catalog.data.db.ProductDao;
import app.catalog.data.network.ApiCallback;
import app.catalog.data.network.ApiClient;
import app.catalog.data.network.HomeDataRepository;
import app.catalog.model.AppSettings;
import app.catalog.model.PriceTier;
import app.catalog.model.Product;
import app.subscription.SubscriptionHelper;
import app.telrivel.TelrivelApi;
import com.qualaro.utils.AppUtils;
import in.greenbee.R;

/**
 * The product page (extras "productId", "source"): image, name, price, description, cart and wishlist,
 * the subscription options (SubscriptionHelper) and the reviews.
 */
public class ProductActivity extends AppCompatActivity {
    /**
     * Local database through which ProductDao records viewed products, stores cart items and
     * answers wishlist membership.
     */
    private EventTracker database;
    /**
     * Null until show receives the loaded product; addToCart and toggleWishlist return early while
     * it is null.
     */
    private Product product;
    /** The screen or section the product was opened from. */
    String source;

    private View progress;
    private View content;
    private ImageView imageView;
    private TextView nameText;
    private TextView priceText;
    private TextView descriptionText;
    private Button wishlistButton;
    private Button subscribeButton;
    /**
     * Created in show only when subscriptions are enabled and null otherwise, which is why
     * addToCart checks it.
     */
    private SubscriptionHelper subscriptionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        AppUtils.setupToolbar(this, true);
        setTitle("");

        progress = findViewById(R.id.product_progress);
        content = findViewById(R.id.product_scrollview);
        imageView = (ImageView) findViewById(R.id.product_imageview);
        nameText = (TextView) findViewById(R.id.product_name_textview);
        priceText = (TextView) findViewById(R.id.product_price_textview);
        descriptionText = (TextView) findViewById(R.id.product_description_textview);
        wishlistButton = (Button) findViewById(R.id.wishlist_button);
        findViewById(R.id.add_to_cart_button).setOnClickListener(v -> addToCart());
        wishlistButton.setOnClickListener(v -> toggleWishlist());
        subscribeButton = (Button) findViewById(R.id.subscribe_checkout_button);
        subscribeButton.setOnClickListener(v -> checkoutSubscription());

        database = new EventTracker(this);
        // A failure to create the database is only logged, and the screen carries on with the
        // tracker as it is.
        try {
            database.createDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String productId = getIntent().getStringExtra("productId");
        source = getIntent().getStringExtra("source");
        // With no id there is nothing to fetch, so the screen closes at once and load never runs.
        if (productId == null || productId.isEmpty()) {
            fail("Product not found");
            return;
        }
        load(productId);
    }

    private void load(String productId) {
        ApiClient.fetchProduct(productId, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // The reply can arrive after the user has left; checking isFinishing keeps it from
                // filling a closing screen.
                if (isFinishing()) return;
                JSONObject json = result.optJSONObject("product");
                // The single product is wrapped in a one-element array so the shared list parser
                // can be reused; its first parsed entry is the product.
                List<Product> parsed = json == null ? null
                        : HomeDataRepository.parseProducts(new JSONArray().put(json), ProductActivity.this);
                if (parsed == null || parsed.isEmpty()) {
                    fail("Product not found");
                    return;
                }
                show(parsed.get(0));
            }

            @Override
            public void onFailure(String error) {
                if (!isFinishing()) fail(error);
            }
        });
    }

    private void show(Product loaded) {
        product = loaded;
        // Quantity starts at 1, so adding to the cart adds one unit.
        product.quantity = 1;
        ProductDao.addViewedProduct(product, database);

        // Falls back to the title when the product has no name.
        String name = product.getName() != null ? product.getName() : product.getTitle();
        setTitle(name);
        nameText.setText(name);
        priceText.setText(product.getOriginalPrice() != null ? PriceUtils.formatPrice(product.getOriginalPrice(), true) : "");
        String description = product.description != null ? product.description : "";
        // The flagged fromHtml overload exists from API 24; older devices use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= 24) {
            descriptionText.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
        } else {
            descriptionText.setText(Html.fromHtml(description));
        }
        if (product.imageUrl != null && !product.imageUrl.isEmpty()) {
            ImageLoader.with(this).load(product.imageUrl).into(imageView);
        }
        updateWishlistButton();
        progress.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
        if (AppSettings.boldSubscriptionEnabled) {
            subscriptionHelper = new SubscriptionHelper(this, this, product);
            // Each change of plan calls onSubscriptionChanged, which refreshes the price text and
            // the subscribe button.
            subscriptionHelper.listener = this::onSubscriptionChanged;
        }
        // Requests the first page of reviews for this product; results reach showReviews only
        // while the screen is still open.
        TelrivelApi.fetchReviews(new ApiCallback<Product>() {
            @Override
            public void onSuccess(Product reviews) {
                if (!isFinishing()) showReviews(reviews);
            }
        }, product.getProductId(), 1);
    }

    /** The price of the chosen plan (the product's price for a one-time purchase); the subscribe button while a plan is chosen. */
    private void onSubscriptionChanged() {
        // A fresh Product is passed rather than the loaded one, and only the JSON it returns is
        // read here.
        JSONObject plan = subscriptionHelper.attachSubscriptionData(new Product());
        priceText.setText(plan.optString("discounted_price", PriceUtils.formatPrice(product.getOriginalPrice(), true)));
        subscribeButton.setVisibility(subscriptionHelper.subscription != null ? View.VISIBLE : View.GONE);
    }

    /** A prepaid or single-product plan checks this product out alone; else the whole cart, with it, is one recurring order. */
    private void checkoutSubscription() {
        // In the else branch, addToCart runs first so the product is already stored when
        // loadCartItems reads the cart for the recurring order.
        if (subscriptionHelper.hasSubscription()) {
            subscriptionHelper.startRecurringCheckout(product);
        } else {
            addToCart();
            SubscriptionHelper.createRecurringOrder(this, this, ProductDao.loadCartItems(database, ""));
        }
    }

    /** Reviews come packed in a Product: rating, count (maxQuantity) and one price tier a review. */
    private void showReviews(Product reviews) {
        TextView ratingText = (TextView) findViewById(R.id.product_rating_textview);
        ViewGroup list = (ViewGroup) findViewById(R.id.reviews_container_layout);
        // With no review entries the rating line shows the no-reviews text and the container stays
        // empty.
        if (reviews.getPriceTiers().isEmpty()) {
            ratingText.setText(R.string.no_reviews_text);
            return;
        }
        ratingText.setText(getString(R.string.rating_text, reviews.getRating(), reviews.getMaxQuantity()));
        // Each PriceTier becomes one TextView built from its five fields by the review_text format
        // string, appended in list order.
        for (PriceTier review : reviews.getPriceTiers()) {
            TextView view = new TextView(this);
            view.setText(getString(R.string.review_text, review.getCode(), review.getPrice(),
                    review.getLabel(), review.getName(), review.getComment()));
            list.addView(view);
        }
    }

    private void addToCart() {
        if (product == null) return;
        // When subscriptions are enabled, the current plan data is attached to the product before
        // it is stored in the cart.
        if (subscriptionHelper != null) subscriptionHelper.attachSubscriptionData(product);
        ProductDao.addToCart(product, database);
        Toast.makeText(this, R.string.added_to_cart_text, Toast.LENGTH_SHORT).show();
    }

    private void toggleWishlist() {
        if (product == null) return;
        // Membership is read from the database each time, so the toggle follows the stored state
        // rather than the button label.
        if (ProductDao.containsProduct(product.getProductId(), database)) {
            WishlistManager.removeProduct(product);
            Toast.makeText(this, R.string.item_removed_wishlist, Toast.LENGTH_SHORT).show();
        } else {
            WishlistManager.addToWishlist(product, this);
            Toast.makeText(this, R.string.item_added_wishlist, Toast.LENGTH_SHORT).show();
        }
        // Re-read after the change so the label matches the new stored state.
        updateWishlistButton();
    }

    private void updateWishlistButton() {
        boolean saved = ProductDao.containsProduct(product.getProductId(), database);
        wishlistButton.setText(saved ? R.string.remove_from_wishlist_text : R.string.add_to_wishlist_text);
    }

    /**
     * Shared by the missing-id and fetch-error paths: it shows the message and closes the screen.
     */
    private void fail(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }
}
