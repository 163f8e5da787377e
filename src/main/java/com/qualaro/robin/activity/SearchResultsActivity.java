/*
 * Shows a two-column product grid for the one request made in onCreate. The collection argument is
 * categoryId when given, else handle; the search term is keyword when given, else categoryString.
 * The response is parsed into products and passed to show, which swaps the progress view for
 * either the grid or the empty text. Taps and long presses open the product at that grid position
 * through Navigator, passing the screen title as the source.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qualaro.utils.Navigator;
import com.qualaro.widget.gridview.ProductGridView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.catalog.data.network.ApiCallback;
import app.catalog.data.network.ApiClient;
import app.catalog.data.network.HomeDataRepository;
import app.catalog.model.AppConstants;
import app.catalog.model.Product;
import com.qualaro.utils.AppUtils;
import in.greenbee.R;

/**
 * Products of a collection (extras categoryId or handle) or of a search (extras keyword or
 * categoryString), as a grid; a tap opens the product.
 */
public class SearchResultsActivity extends AppCompatActivity {
    private ProductGridView gridView;
    private TextView emptyText;
    private View progress;
    /**
     * Starts empty and is replaced by show; openProduct indexes into it, so it must stay the list
     * the grid displays.
     */
    private List<Product> products = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        AppUtils.setupToolbar(this, true);

        // extra turns missing values into "", so the isEmpty checks below never meet null.
        String categoryId = extra("categoryId");
        String categoryString = extra("categoryString");
        String handle = extra("handle");
        String keyword = extra("keyword");
        String title = extra("toolbarTitle");
        // The title comes from toolbarTitle, then categoryString, then keyword, then the app name;
        // for example, only keyword "tea" gives the title "tea".
        if (title.isEmpty()) title = !categoryString.isEmpty() ? categoryString : keyword;
        setTitle(title.isEmpty() ? AppConstants.appName : title);

        gridView = (ProductGridView) findViewById(R.id.results_gridview);
        emptyText = (TextView) findViewById(R.id.empty_results_textview);
        progress = findViewById(R.id.results_progress);
        gridView.numColumns = 2;
        gridView.setOnItemClickedListener(new ProductGridView.OnItemClickedListener() {
            @Override
            public void onItemClicked(int position) {
                openProduct(position);
            }

            // A long press opens the product just like a tap; double taps, HTML cells and
            // selection do nothing on this screen.
            @Override
            public void onItemLongPressed(int position) {
                openProduct(position);
            }

            @Override
            public void onItemDoubleTapped(int position) {
            }

            @Override
            public void onHtmlItemClicked(Product product, boolean inCart) {
            }

            @Override
            public void onItemSelected(int position) {
            }
        });

        progress.setVisibility(View.VISIBLE);
        // Either argument may be an empty string when neither of its extras was given.
        ApiClient.fetchProducts(!categoryId.isEmpty() ? categoryId : handle,
                !keyword.isEmpty() ? keyword : categoryString, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                if (isFinishing()) return;
                // A response with no products array is treated as no results.
                JSONArray items = result.optJSONArray("products");
                show(items == null ? new ArrayList<>() : HomeDataRepository.parseProducts(items, SearchResultsActivity.this));
            }

            @Override
            public void onFailure(String error) {
                // On failure the error is toasted and an empty list is shown, which hides the
                // progress view and reveals the empty text.
                if (isFinishing()) return;
                Toast.makeText(SearchResultsActivity.this, error, Toast.LENGTH_SHORT).show();
                show(new ArrayList<>());
            }
        });
    }

    private void show(List<Product> found) {
        products = found;
        progress.setVisibility(View.GONE);
        gridView.setProducts(products, "Grid");
        gridView.setVisibility(products.isEmpty() ? View.GONE : View.VISIBLE);
        emptyText.setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openProduct(int position) {
        // Positions outside the current list are ignored.
        if (position >= 0 && position < products.size()) {
            Navigator.openProduct(this, products.get(position).getProductId(), getTitle().toString());
        }
    }

    private String extra(String key) {
        String value = getIntent().getStringExtra(key);
        return value == null ? "" : value;
    }
}
