package com.qualaro.robin.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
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
import app.catalog.model.Product;
import com.qualaro.utils.AppUtils2;
import in.greenbee.R;

/** The product page (extras "productId", "source"): image, name, price, description, cart and wishlist. */
public class ProductActivity extends AppCompatActivity {
    private EventTracker tracker;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        AppUtils2.setupToolbar(this, true);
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

        tracker = new EventTracker(this);
        try {
            tracker.createDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String productId = getIntent().getStringExtra("productId");
        source = getIntent().getStringExtra("source");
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
                if (isFinishing()) return;
                JSONObject json = result.optJSONObject("product");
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
        ProductDao.addViewedProduct(product, tracker);

        String name = product.getName() != null ? product.getName() : product.getTitle();
        setTitle(name);
        nameText.setText(name);
        priceText.setText(product.getPrice() != null ? PriceUtils.formatPrice(product.getPrice(), true) : "");
        String description = product.description != null ? product.description : "";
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
    }

    private void addToCart() {
        if (product == null) return;
        ProductDao.addToCart(product, tracker);
        Toast.makeText(this, R.string.added_to_cart_text, Toast.LENGTH_SHORT).show();
    }

    private void toggleWishlist() {
        if (product == null) return;
        if (ProductDao.containsProduct(product.getProductId(), tracker)) {
            WishlistManager.removeProduct(product);
            Toast.makeText(this, R.string.item_removed_wishlist, Toast.LENGTH_SHORT).show();
        } else {
            WishlistManager.addToWishlist(product, this);
            Toast.makeText(this, R.string.item_added_wishlist, Toast.LENGTH_SHORT).show();
        }
        updateWishlistButton();
    }

    private void updateWishlistButton() {
        boolean saved = ProductDao.containsProduct(product.getProductId(), tracker);
        wishlistButton.setText(saved ? R.string.remove_from_wishlist_text : R.string.add_to_wishlist_text);
    }

    private void fail(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }
}
