/*
 * Builds a tabbed analytics screen from one JSON object. newInstance stores the JSON as text in
 * the arguments, onCreateView inflates the layout, and bindViews creates the pager adapter before
 * calling loadTabs, which parses the text again and adds one ProductListFragment per recognised
 * array. Tabs appear in a fixed order (viewed, wishlist, cart, sold, searched), and only for keys
 * present in the JSON. The pager gets its adapter, and the tab strip its pager, only after every
 * tab has been added.
 */
package app.cart;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualaro.widget.customTabLayout.CustomTabLayout;

import in.greenbee.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.catalog.core.adapter.AnalyticsPagerAdapter;
import app.catalog.model.StockRecord;

/**
 * Shows the analytics JSON as one tab per known section, each tab a ProductListFragment. The JSON
 * is kept as text in the arguments Bundle, so a fragment the system recreates still has it.
 */
public class ProductAnalyticsFragment extends Fragment {

    public ProductAnalyticsFragment(){
    }

    CustomTabLayout tabLayout;
    ViewPager viewPager;
    JSONObject analyticsJson;
    AnalyticsPagerAdapter pagerAdapter;

    /**
     * The json argument must not be null, since toString is called on it. Only its text form is
     * kept, so later changes to the caller's object do not reach this fragment.
     */
    public static ProductAnalyticsFragment newInstance(JSONObject json) {
        ProductAnalyticsFragment f = new ProductAnalyticsFragment();
        Bundle args = new Bundle();
        args.putString("json", json.toString());
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_product_analytics, container, false);

        bindViews(root);

        return root;
    }

    public void bindViews(View v) {

        tabLayout =  v.findViewById(R.id.tabProductAnalytics);
        viewPager = v.findViewById(R.id.vpProductAnalytics);

       // A child fragment manager is used because the tab pages are fragments nested inside this
       // one. A new adapter is made for each created view, so the tabs are rebuilt from the
       // arguments every time.
       pagerAdapter = new AnalyticsPagerAdapter(getChildFragmentManager());

            loadTabs();
    }

    /**
     * Reparses the arguments on every call and relies on bindViews having already set
     * pagerAdapter, viewPager and tabLayout.
     */
    public void loadTabs() {
        try{
            analyticsJson = new JSONObject(getArguments().getString("json"));

            // A key that holds an empty array still gets a tab; its empty list makes
            // ProductListFragment show its empty message.
            if (analyticsJson.has("most_visited_products")) {
                ArrayList<StockRecord> viewedList = new ArrayList<>();
                JSONArray productsArray = analyticsJson.getJSONArray("most_visited_products");
                for (int i=0; i<productsArray.length(); i++) {
                    JSONObject product = productsArray.getJSONObject(i);
                    // Visited products fill the last four constructor slots and leave the first
                    // pair blank. optString and optInt give "" and 0 for missing fields, so
                    // {"label":"A","label_doc_count":5} becomes StockRecord("", 0, "A", 5, "", 0).
                    StockRecord record = new StockRecord("", 0,
                            product.optString("label"), product.optInt("label_doc_count"),
                            product.optString("handle"), product.optInt("handle_doc_count"));
                    viewedList.add(record);
                }

                // The same resource string serves as both the page's tabName and its tab title.
                // ProductListFragment matches on it to pick the empty message, so the two must
                // stay equal.
                ProductListFragment viewedInstance = ProductListFragment.newInstance(viewedList, getResources().getString(R.string.str_tab_viewed));
                pagerAdapter.addFragment(viewedInstance, getResources().getString(R.string.str_tab_viewed));
            }

            // This key is read as spelled, in the singular. This section and the three after it
            // share one shape: {"key":"p1","doc_count":3} becomes StockRecord("p1", 3, "", 0, "",
            // 0).
            if (analyticsJson.has("most_favorite_product")) {
                ArrayList<StockRecord> wishlist = new ArrayList<>();
                JSONArray productsArray = analyticsJson.getJSONArray("most_favorite_product");
                for (int i=0; i<productsArray.length(); i++) {
                    JSONObject product = productsArray.getJSONObject(i);
                    StockRecord record = new StockRecord(product.optString("key"), product.optInt("doc_count"), "", 0, "", 0);
                    wishlist.add(record);
                }

                ProductListFragment f = ProductListFragment.newInstance(wishlist, getResources().getString(R.string.str_tab_wishlist));
                pagerAdapter.addFragment(f, getResources().getString(R.string.str_tab_wishlist));
            }

            if (analyticsJson.has("most_added_cart_products")) {
                ArrayList<StockRecord> cartList = new ArrayList<>();
                JSONArray productsArray = analyticsJson.getJSONArray("most_added_cart_products");
                for (int i=0; i<productsArray.length(); i++) {
                    JSONObject product = productsArray.getJSONObject(i);
                    StockRecord record = new StockRecord(product.optString("key"), product.optInt("doc_count"), "", 0, "", 0);
                    cartList.add(record);
                }

                ProductListFragment f = ProductListFragment.newInstance(cartList, getResources().getString(R.string.str_tab_cart));
                pagerAdapter.addFragment(f, getResources().getString(R.string.str_tab_cart));
            }

            if (analyticsJson.has("top_sold_products")) {
                ArrayList<StockRecord> soldList = new ArrayList<>();
                JSONArray productsArray = analyticsJson.getJSONArray("top_sold_products");
                for (int i=0; i<productsArray.length(); i++) {
                    JSONObject product = productsArray.getJSONObject(i);
                    StockRecord record = new StockRecord(product.optString("key"), product.optInt("doc_count"), "", 0, "", 0);
                    soldList.add(record);
                }

                ProductListFragment f = ProductListFragment.newInstance(soldList, getResources().getString(R.string.str_tab_sold));
                pagerAdapter.addFragment(f, getResources().getString(R.string.str_tab_sold));
            }

            if (analyticsJson.has("products_by_keyword_chart")) {
                ArrayList<StockRecord> searchList = new ArrayList<>();
                JSONArray productsArray = analyticsJson.getJSONArray("products_by_keyword_chart");
                for (int i=0; i<productsArray.length(); i++) {
                    JSONObject product = productsArray.getJSONObject(i);
                    StockRecord record = new StockRecord(product.optString("key"), product.optInt("doc_count"), "", 0, "", 0);
                    searchList.add(record);
                }

                ProductListFragment f = ProductListFragment.newInstance(searchList, getResources().getString(R.string.str_tab_searched));
                pagerAdapter.addFragment(f, getResources().getString(R.string.str_tab_searched));
            }

            viewPager.setAdapter(pagerAdapter);
            tabLayout.setViewPager(viewPager);
        } catch (Exception exc) {
            // Any parse or lookup failure lands here. No later tab is added, and because the two
            // lines above are skipped, the pager receives no adapter.
            exc.printStackTrace();
        }

    }
}
