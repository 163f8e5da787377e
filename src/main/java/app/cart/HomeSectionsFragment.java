/*
 * Builds a scrollable page of configurable sections for its host activity and wires each section's
 * taps to navigation, sharing, wishlist changes and analytics events. loadHomeData picks a
 * Settings object from the host, and loadSections turns each section into a data slot in the
 * static sectionData list. renderIfComplete calls renderSections once every slot is filled, and
 * renderSections adds one view per enabled section to container_ll in order. sectionData is
 * index-aligned with sections, so both lists must be read with the same position. Pull-to-refresh
 * and reload fetch fresh home data, save it and recreate the activity, which starts the whole
 * sequence again.
 */
package app.cart;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;


import app.catalog.model.AppSettings;
import app.catalog.model.CategoryItem;
import app.catalog.model.HomeSection;
import app.catalog.model.AppConstants;
import app.catalog.model.ProductAttribute;
import app.catalog.model.ProductSection;
import app.catalog.model.Settings;
import app.catalog.model.Product;

import app.catalog.data.db.EventTracker;
import app.catalog.data.db.ProductDao;
import app.catalog.data.network.ApiClient;
import app.catalog.data.network.ApiCallback;
import app.catalog.data.network.HomeDataRepository;

import app.ui.html.HtmlCellView;
import app.ui.slider.SliderView;
import app.ui.treeview.ChildTreeNodeRenderer;
import app.ui.treeview.ParentTreeNodeRenderer;
import app.ui.grid.ImageGridView;
import app.featured.FeaturedProductsView;
import app.simplelist.SimpleListView;
import app.ui.banner.BannerView;

import com.qualaro.robin.activity.CrumbActivity;
import com.qualaro.robin.activity.DynamicActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.WishlistManager;
import com.qualaro.utils.Navigator;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.ProductUtils;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;
import com.qualaro.widget.horizontalview.ItemClickTouchListener;
import com.qualaro.widget.other.FontTextView;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import in.greenbee.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeSectionsFragment extends Fragment implements AppUtils.ActionListener {
    /**
     * Static, so every instance of this fragment shares one list, and loadSections replaces it at
     * the start of each load. Slot i belongs to sections.get(i). It holds a List of parsed items
     * for sections whose items are parsed, the Integer -1 for sections built straight from config
     * or other data at render time, and null while still unfilled.
     */
    public static List<Object> sectionData;
    /**
     * The expanded branches of this page's category tree.
     */
    public List<TreeNode> expandedNodes = new ArrayList<>();
    /**
     * Filled by loadRecentProducts with at most 10 products, newest first. Stays null until a
     * type-4 section loads it and the database check passes.
     */
    List<Product> recentProducts;
    LinearLayout container_ll;
    FrameLayout progressLayout;
    /**
     * Holds the tree most recently built by createTree. The tree's click listeners collapse nodes
     * through this field, so they act on the latest tree.
     */
    AndroidTreeView view;
    /**
     * Opened in onCreateView. Queried for recently viewed products and for wishlist membership on
     * double tap.
     */
    EventTracker productDb;
    FrameLayout parent_layout;
    /**
     * The host Activity, set in onAttach. Other methods cast it to Activity or inflate views with
     * it.
     */
    private Context context;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Colour string taken from the settings token. It must be a value Color.parseColor accepts,
     * such as "#RRGGBB", because renderSections paints parent_layout with it and left-aligned
     * headers paint their view-more text with it.
     */
    public String headerColor;
    /**
     * WebViews created for inline HTML sections. renderSections destroys and clears them before it
     * builds the page again.
     */
    public ArrayList<WebView> webViews = new ArrayList<>();
    /**
     * Set by loadHomeData and null until then. A null value makes loadSections hide the spinner
     * and makes onResume schedule a load.
     */
    public List<HomeSection> sections;
    /**
     * Name of the private SharedPreferences file opened in onCreateView.
     */
    private String userCountPrefsName = "usercount";
    /**
     * Captured in onCreate and used as the owner of the no-network dialog in refresh.
     */
    private Activity activity;
    /**
     * Read in onCreateView by setupSwipeRefresh, passed to each HtmlCellView, and checked in
     * onResume together with AppSettings.reloadOnResume. To affect the swipe gesture it must be
     * set before the view is created.
     */
    public boolean disableRefresh = false;

    // Renders once every section has its data slot filled
    private void renderIfComplete() {
        // Counts filled slots. A slot holding -1 or an empty list still counts; only null does
        // not.
        int count = 0;
        for (Object data : sectionData) {
            if (data != null) {
                count++;
            }
        }
        // Example: with 3 sections, once slots 0 and 1 are set the count is 2 and nothing happens;
        // when slot 2 is set the count reaches 3 and the page renders. A slot left null keeps the
        // count short and the page is never rendered from this load. This happens when a type has
        // no branch in loadSections or a parser throws before setting its slot.
        if (count == sections.size()) {
            renderSections();
        }
    }

    /**
     * Dispatches each section by type, either to a parser that fills its slot or to a branch that
     * marks the slot -1 directly. The parsers in this class run synchronously, so slot i is set
     * before the next pass appends slot i+1.
     */
    private void loadSections() {

        // A new list on each load, so slots from an earlier load never count toward the new one.
        sectionData = new ArrayList<>();

        // This is also the path taken when onCreateView runs before loadHomeData has set sections.
        // The spinner is hidden, and onResume later schedules the real load.
        if (sections == null) {
            progressLayout.setVisibility(View.GONE);
        } else if (sections.size() > 0) {
            for (int i = 0; i < sections.size(); i++) {
                try {
                    // Adding null at i before dispatch grows the list by one slot per pass.
                    // renderIfComplete can therefore reach sections.size() only during the last pass, so
                    // rendering happens once, after every slot is set.
                    sectionData.add(i, null);
                    // Types 2 and 11 share loadProductSection. Types 1, 6, 7, 10 and 12 each go to
                    // their own item parser.
                    if (sections.get(i).getType() == 1)
                        parseCategoryItems(i, sections.get(i).getItems());
                    else if (sections.get(i).getType() == 6)
                        parseSliderItems(i, sections.get(i).getItems());
                    else if (sections.get(i).getType() == 7)
                        parseBannerItems(i, sections.get(i).getItems());
                    else if (sections.get(i).getType() == 4) {
                        // Recently viewed products come from the local database, not from the
                        // section's items, so the slot only gets the -1 marker.
                        loadRecentProducts();
                        sectionData.set(i, -1);
                        renderIfComplete();
                    } else if (sections.get(i).getType() == 2)
                        loadProductSection(i, sections.get(i));
                    else if (sections.get(i).getType() == 11)
                        loadProductSection(i, sections.get(i));
                    else if (sections.get(i).getType() == 10)
                        parseLinkItems(i, sections.get(i).getItems());
                    else if (sections.get(i).getType() == 9) {
                        // Types 9, 13, 15, 16 and 17 are built at render time from the section's
                        // config or from category data, so nothing is parsed for them here.
                        sectionData.set(i, -1);
                        renderIfComplete();
                    } else if (sections.get(i).getType() == 12)
                        loadBannerSection(i, sections.get(i));
                    else if (sections.get(i).getType() == 13) {
                        sectionData.set(i, -1);
                        renderIfComplete();
                    } else if (sections.get(i).getType() == 15 || sections.get(i).getType() == 17) {
                        sectionData.set(i, -1);
                        renderIfComplete();
                    } else if (sections.get(i).getType() == 16) {
                        sectionData.set(i, -1);
                        renderIfComplete();
                    }
                } catch (Exception e) {
                    // One section's failure is caught so the loop goes on to the next section.
                    // That section's slot may stay null, which holds back rendering.
                    e.printStackTrace();
                }
            }
        } else {
            progressLayout.setVisibility(View.GONE);
        }
    }

    boolean first_cell = false;
    boolean last_cell = false;

    /**
     * Chooses where the Settings come from, based on the host type and the fragment arguments. It
     * then stores the entries and token and starts loadSections. If the host is neither
     * HomeActivity nor DynamicActivity, or the Settings are null, sections is left untouched and
     * nothing loads.
     */
    private void loadHomeData() {

        if (HomeActivity.class.isInstance(getActivity())) {

            Settings settings = null;

            // With no arguments the home settings are used. A true "drawer" flag selects the
            // drawer settings, and a "page_handle" longer than one character loads that page's
            // settings from the repository. Example: page_handle "a" has length 1, so it falls
            // through to the home settings, as an empty handle does.
            if (getArguments() == null) {
                settings = ((HomeActivity) getActivity()).getHomeSettings();
            } else if (getArguments().getBoolean("drawer", false))   // Sliding drawer
            {
                settings = ((HomeActivity) getActivity()).getDrawerSettings();
            } else if (getArguments().getString("page_handle", "").length() > 1) {
                settings = HomeDataRepository.getSettings(getArguments().getString("page_handle"));
            } else {
                settings = ((HomeActivity) getActivity()).getHomeSettings();
            }


            if (settings != null) {
                sections = settings.getEntries();
                headerColor = settings.getToken();
                HomeSectionsFragment.this.loadSections();
            }
        } else if (DynamicActivity.class.isInstance(getActivity())) {
            Settings settings = ((DynamicActivity) getActivity()).getSettings();
            if (settings != null) {
                sections = settings.getEntries();
                headerColor = settings.getToken();
                HomeSectionsFragment.this.loadSections();
            }


        }
    }

    /**
     * Rebuilds container_ll from scratch: it removes old views, destroys old WebViews, then walks
     * sections in order and adds views for the enabled ones. Each branch casts its sectionData
     * slot to the type its loadSections parser stored.
     */
    private void renderSections() {


        progressLayout.setVisibility(View.GONE);

        container_ll.removeAllViews();
        // Each WebView built by createHtmlView for the previous render is destroyed before the
        // list is cleared. Their layouts have already been removed just above.
        for (WebView webView : webViews) webView.destroy();
        webViews.clear();
        // i is the slot index into sectionData. It advances at the end of every pass, enabled or
        // not, so section k always reads slot k.
        int i = 0;


        // Parsed without a catch, so headerColor must be a valid colour string whenever it is set.
        if (headerColor != null) {
            parent_layout.setBackgroundColor(Color.parseColor(headerColor));
        }


        for (HomeSection section : sections) {

            // Type 1 shows the list made by parseCategoryItems in a SliderView.
            if (section.getType() == 1) {   // Category Slider
                if (section.isEnabled()) {
                    SliderView slider = new SliderView(context);
                    slider.setItems((List<ProductAttribute>) sectionData.get(i), section.getConfig());
                    try {

                        // The header is added before the slider so it sits above it. A header with
                        // no "name" key throws and is skipped, but the slider is still added.
                        if (section.isHeaderEnabled() && section.getHeader().getString("name").length() > 0) {
                            container_ll.addView(createHeaderView(section.getHeader(), false));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    slider.setOnItemClickedListener(new SliderView.OnSliderItemClickListener() {
                        @Override
                        public void onItemClicked(ProductAttribute productAttribute) {
                            JSONObject analyticsObject = new JSONObject();
                            try {
                                analyticsObject.put("Type", "Slider");
                                analyticsObject.put("Name", productAttribute.getName());
                                analyticsObject.put("Value", productAttribute.getValue());
                                analyticsObject.put("App Name", AppConstants.appName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The event name is the section name followed by " Clicked", so two
                            // sections with the same name report under one event.
                            Analytics.trackEvent(section.getName() + " Clicked", analyticsObject, getActivity());
                            Navigator.openLink(getActivity(), context, productAttribute, "Slider");
                        }
                    });

                    container_ll.addView(slider);

                }
            } else if (section.getType() == 2) {    // Featured Products
                // Type 2 is a FeaturedProductsView over the list from loadProductSection. That
                // list holds one ProductSection, or none when the section had no products.
                if (section.isEnabled()) {
                    // first_cell and last_cell are fields shared by all type-2 sections, and they
                    // are reset here before this section's html_cell config is read. Reads stop at
                    // the first missing key. Example: an html_cell holding only first_cell sets
                    // first_cell from config and leaves last_cell false.
                    first_cell = false;
                    last_cell = false;

                    FeaturedProductsView featuredView = new FeaturedProductsView(context);
                    List<ProductSection> productSections = (List<ProductSection>) sectionData.get(i);
                    if (section.getConfig().has("html_cell")) {
                        try {
                            first_cell = section.getConfig().getJSONObject("html_cell").getJSONObject("first_cell").getBoolean("enabled");
                            last_cell = section.getConfig().getJSONObject("html_cell").getJSONObject("last_cell").getBoolean("enabled");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    featuredView.populate(productSections, section, AppUtils.getDisplayConfig());
                    featuredView.setOnItemClickedListener(new FeaturedProductsView.ItemClickedListener() {
                        @Override
                        public void onItemClicked(int position, int index) {
                            // A plain tap shares the product as text through shareProduct. Opening
                            // the product page is done on long press.
                            shareProduct(productSections.get(position), index);
                        }

                        @Override
                        public void onItemLongPressed(int position, int index) {

                            // A long press opens a config link instead of the product in two
                            // cases: on the first product while first_cell is on, and on the last
                            // product while last_cell is on. The link comes from the top-level
                            // "first_cell" or "last_cell" object of the section config. Example:
                            // with 8 products, index 7 is the last cell.
                            if (first_cell && index == 0) {
                                try {
                                    ProductAttribute productAttribute = new ProductAttribute(section.getConfig().getJSONObject("first_cell"));
                                    Navigator.openLink(getActivity(), context, productAttribute, "Html Grid");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else if (last_cell && index == productSections.get(position).getProducts().size() - 1) {
                                try {
                                    ProductAttribute productAttribute = new ProductAttribute(section.getConfig().getJSONObject("last_cell"));
                                    Navigator.openLink(getActivity(), context, productAttribute, "Html Grid");
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            } else {

                                try {
                                    // When AppSettings.keepProductList is on, this row's whole
                                    // product list is stored globally before the product is
                                    // opened.
                                    if (AppSettings.keepProductList) {
                                        AppSettings.productList = productSections.get(position).getProducts();
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }

                                // position picks the ProductSection and index picks the product
                                // within it.
                                Product prod = productSections.get(position).getProducts().get(index);
                                Navigator.openProduct(context, prod.productId, section.getName());

                                // Analytics
                                JSONObject analyticsObject = new JSONObject();
                                try {
                                    analyticsObject.put("Type", "Product");
                                    analyticsObject.put("Name", prod.getName());
                                    analyticsObject.put("Value", prod.getProductId());
                                    analyticsObject.put("App Name", AppConstants.appName);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Analytics.trackEvent(section.getName() + " Clicked", analyticsObject, getActivity());
                            }

                        }

                        @Override
                        public void onItemDoubleTapped(int position, int index) {

                            // Double tap toggles the product. If it is not in the local database,
                            // it is added there and to the wishlist, and reported as added.
                            // Otherwise it is removed from the database and reported as removed.
                            // Each case shows a toast.
                            if (!ProductDao.containsProduct(productSections.get(position).getProducts().get(index).getProductId(), productDb)) {
                                ProductDao.addProduct(productSections.get(position).getProducts().get(index), productDb);
                                WishlistManager.addToWishlist(productSections.get(position).getProducts().get(index), context);
                                ProductUtils.onWishlistAdded(productSections.get(position).getProducts().get(index));
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("Type", "Product");
                                    jsonObject.put("Name", productSections.get(position).getProducts().get(index).getName());
                                    jsonObject.put("App Name", AppConstants.appName);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Analytics.trackEvent("Added To Wishlist", jsonObject, getActivity());
                                Toast.makeText(context, getResources().getString(R.string.item_added_wishlist), Toast.LENGTH_SHORT).show();
                            } else {
                                ProductDao.removeProduct(productSections.get(position).getProducts().get(index).getProductId(), productDb);
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("Type", "Product");
                                    jsonObject.put("Name", productSections.get(position).getProducts().get(index).getName());
                                    jsonObject.put("App Name", AppConstants.appName);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Analytics.trackEvent("Removed From Wishlist", jsonObject, getActivity());
                                Toast.makeText(context, getResources().getString(R.string.item_removed_wishlist), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onHtmlItemClicked(int itemPosition, Product product, boolean isHtmlItem) {
                            AppUtils.handleHtmlItemClick(context, getActivity());
                        }
                    });
                    featuredView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    container_ll.addView(featuredView);
                }
            } else if (section.getType() == 11) {
                if (section.isEnabled()) {
                    // Type 11 uses the same view and data as type 2, with different gestures: a
                    // tap does nothing, a long press opens the product, and a double tap is
                    // ignored. No header is added for this type.
                    List<ProductSection> productSections = (List<ProductSection>) sectionData.get(i);
                    FeaturedProductsView featuredView = new FeaturedProductsView(context);
                    featuredView.populate(productSections, section, AppUtils.getDisplayConfig());

                    featuredView.setOnItemClickedListener(new FeaturedProductsView.ItemClickedListener() {
                        @Override
                        public void onItemClicked(int position, int index) {
                        }

                        @Override
                        public void onItemLongPressed(int position, int index) {
                            try {
                                if (AppSettings.keepProductList) {
                                    AppSettings.productList = productSections.get(position).getProducts();
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            Product prod = productSections.get(position).getProducts().get(index);
                            Navigator.openProduct(context, prod.productId, section.getName());
                            // Analytics
                            JSONObject analyticsObject = new JSONObject();
                            try {
                                analyticsObject.put("Type", "Product");
                                analyticsObject.put("Name", prod.getName());
                                analyticsObject.put("Value", prod.getProductId());
                                analyticsObject.put("App Name", AppConstants.appName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Analytics.trackEvent(section.getName() + " Clicked", analyticsObject, getActivity());
                        }

                        @Override
                        public void onItemDoubleTapped(int position, int index) {

                        }

                        @Override
                        public void onHtmlItemClicked(int itemPosition, Product product, boolean isHtmlItem) {
                            AppUtils.handleHtmlItemClick(context, getActivity());
                        }
                    });

                    featuredView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    container_ll.addView(featuredView);
                }
            } else if (section.getType() == 4) { //Recently Viewed
                // Type 4 shows up to 10 recent products. When the list is null or empty, nothing
                // is added, not even the header.
                if (section.isEnabled()) {
                    HorizontalRecyclerView horizontalListView = new HorizontalRecyclerView(context);
                    if (recentProducts != null && recentProducts.size() > 0) {
                        try {

                            if (section.isHeaderEnabled() && section.getHeader().getString("name").length() > 0) {
                                container_ll.addView(createHeaderView(section.getHeader(), false));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        horizontalListView.setLayoutParams(new RecyclerView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        // The list is set only after the header has been added, so the header sits
                        // above it.
                        horizontalListView.setProducts(recentProducts, AppUtils.getDisplayConfig());
                        if (section.isEnabled()) {
                            container_ll.addView(horizontalListView);
                        }
                    }
                    // The listener is set even when the view is not added. Taps look up
                    // recentProducts by adapter position.
                    horizontalListView.setHasFixedSize(true);
                    horizontalListView.setOnItemClickedListener(new HorizontalRecyclerView.OnItemClickedListener() {
                        @Override
                        public void onItemClicked(int position) {
                            Product product = recentProducts.get(position);
                            Navigator.openProduct(context, product.productId, "Recently Viewed");
                        }

                        @Override
                        public void onItemLongPressed(int position) {
                        }

                        @Override
                        public void onProductClicked(Product product, boolean isHtmlItem) {
                        }
                    });
                }
            } else if (section.getType() == 6) {  // Category Grid
                if (section.isEnabled()) {
                    try {

                        // For type 6 the header uses the config's "bgColor" as the default-layout
                        // background and an optional "margin" in dp. A missing "bgColor" throws
                        // JSONException, which skips the header but not the grid.
                        if (section.isHeaderEnabled() && section.getHeader().getString("name").length() > 0) {
                            int margin = 0;
                            if (section.getConfig().has("margin")){
                                margin = section.getConfig().getInt("margin");
                            }

                            container_ll.addView(createHeaderView(section.getHeader(), true, section.getConfig().getString("bgColor"), margin));
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // Type 6 shows the list made by parseSliderItems in an ImageGridView.
                    final List<ProductAttribute> attributes = (List<ProductAttribute>) sectionData.get(i);
                    final ImageGridView gridView = new ImageGridView(context);
                    gridView.loadItems(attributes, section.getConfig(), AppUtils.getDisplayConfig());
                    gridView.setOnItemClickedListener(new ImageGridView.OnItemClickedListener() {
                        @Override
                        public void onItemClicked(int position) {
                            ProductAttribute attribute = attributes.get(position);
                            JSONObject analyticsObject = new JSONObject();
                            try {
                                analyticsObject.put("Type", "Category Grid");
                                analyticsObject.put("Name", attribute.getName());
                                analyticsObject.put("Value", attribute.getValue());
                                analyticsObject.put("App Name", AppConstants.appName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Analytics.trackEvent(section.getName() + " Clicked", analyticsObject, getActivity());
                            Navigator.openLink(getActivity(), context, attributes.get(position), "Category Grid");
                        }
                    });
                    container_ll.addView(gridView);
                }
            } else if (section.getType() == 7) { //Category Banner
                if (section.isEnabled()) {
                    try {

                        if (section.isHeaderEnabled() && section.getHeader().getString("name").length() > 0) {
                            container_ll.addView(createHeaderView(section.getHeader(), true));
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // Type 7 shows the list made by parseBannerItems, each item carrying its
                    // aspect ratio as its score.
                    final List<ProductAttribute> attributes = (List<ProductAttribute>) sectionData.get(i);

                    BannerView bannerView = new BannerView(context);
                    bannerView.setItems(attributes, section.getConfig(), AppUtils.getDisplayConfig());
                    // Taps arrive through an ItemClickTouchListener with the adapter position,
                    // which indexes the same attributes list.
                    bannerView.addOnItemTouchListener(new ItemClickTouchListener(context, new ItemClickTouchListener.OnItemClickListener() {
                        @Override
                        public void onItemClicked(View view, int position) {

                            ProductAttribute attribute = attributes.get(position);
                            JSONObject analyticsObject = new JSONObject();
                            try {
                                analyticsObject.put("Type", "Banner");
                                analyticsObject.put("Name", attribute.getName());
                                analyticsObject.put("Value", attribute.getValue());
                                analyticsObject.put("App Name", AppConstants.appName);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Analytics.trackEvent(section.getName() + " Clicked", analyticsObject, getActivity());
                            Navigator.openLink(getActivity(), context, attributes.get(position), "Banner");
                        }
                    }));
                    container_ll.addView(bannerView);
                }
            } else if (section.getType() == 10) {
                if (section.isEnabled()) {
                    try {

                        if (section.isHeaderEnabled() && section.getHeader().getString("name").length() > 0) {
                            container_ll.addView(createHeaderView(section.getHeader(), false));
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // Type 10 shows the list made by parseLinkItems in a SimpleListView.
                    final List<ProductAttribute> attributes = (List<ProductAttribute>) sectionData.get(i);
                    final SimpleListView simpleListView = new SimpleListView(context);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    try {
                        // "padding" is required and is used as pixels for all four margins. When
                        // it is missing, both the white background and the margins are skipped.
                        int padding = section.getConfig().getInt("padding");
                        simpleListView.setBackground(getResources().getDrawable(R.color.white));
                        layoutParams.setMargins(padding, padding, padding, padding);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    simpleListView.setLayoutParams(layoutParams);
                    simpleListView.setItems(attributes, section);
                    simpleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Passes this fragment as the ActionListener; its onAction handles
                            // only "Refresh".
                            Navigator.openLinkWithCallback(getActivity(), context, attributes.get(position), "", HomeSectionsFragment.this);
                        }
                    });
                    container_ll.addView(simpleListView);
                }
            } else if (section.getType() == 9) {
                if (section.isEnabled()) {
                    // createSpaceView returns null for zero height or for a config read that fails
                    // before inflating, and then nothing is added.
                    View spaceView = createSpaceView(section);
                    if (spaceView != null) {
                        container_ll.addView(spaceView);
                    }
                }
            } else if (section.getType() == 16) {
                if (section.isEnabled()) {
                    try {
                        if (section.isHeaderEnabled() && section.getHeader().getString("name").length() > 0) {
                            container_ll.addView(createHeaderView(section.getHeader(), false));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Activity.runOnUiThread runs the block at once when called on the UI thread,
                    // so the HTML view follows its header. From another thread the block is queued
                    // instead.
                    getActivity().runOnUiThread(() -> {
                        View htmlView = createHtmlView(section);
                        container_ll.addView(htmlView);
                    });
                }
            } else if (section.getType() == 12) { //Dynamic List
                if (section.isEnabled()) {
                    try {

                        if (section.isHeaderEnabled() && section.getHeader().getString("name").length() > 0) {
                            container_ll.addView(createHeaderView(section.getHeader(), false));
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // Type 12 shows the list from loadBannerSection in a horizontal list, opening
                    // each item as a link.
                    final List<ProductAttribute> attributes = (List<ProductAttribute>) sectionData.get(i);
                    final HorizontalRecyclerView horizontalListView = new HorizontalRecyclerView(context);
                    horizontalListView.setItems(context, section, attributes);
                    horizontalListView.setHasFixedSize(true);
                    horizontalListView.setOnItemClickedListener(new HorizontalRecyclerView.OnItemClickedListener() {
                        @Override
                        public void onItemClicked(int position) {
                            Navigator.openLink(getActivity(), context, attributes.get(position), "Horizontal Dynamic List");
                        }

                        @Override
                        public void onItemLongPressed(int position) {

                        }

                        @Override
                        public void onProductClicked(Product product, boolean isHtmlItem) {

                        }
                    });
                    horizontalListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    container_ll.addView(horizontalListView);

                    try {
                        // When "bgColor" is present, "bgAlpha" is required too, as 0 to 255. The
                        // colour is set first, so a missing alpha leaves it at full opacity.
                        if (section.getConfig().has("bgColor")) {

                            horizontalListView.setBackgroundColor(Color.parseColor(section.getConfig().getString("bgColor")));
                            horizontalListView.getBackground().setAlpha(section.getConfig().getInt("bgAlpha"));
                        }
                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                }
            } else if (section.getType() == 13) {
                if (section.isEnabled()) {

                    // Type 13 builds its own content from the section, and disableRefresh is
                    // passed through to it.
                    HtmlCellView htmlCellView = new HtmlCellView(getActivity(), context, section, disableRefresh);
                    container_ll.addView(htmlCellView);
                }

            } else if (section.getType() == 15) {
                if (section.isEnabled()) {

                    try {

                        if (section.isHeaderEnabled() && section.getHeader().getString("name").length() > 0) {
                            container_ll.addView(createHeaderView(section.getHeader(), false));
                        }
                        // Categories are loaded through the repository and then read back from
                        // AppSettings to build the tree.
                        HomeDataRepository.loadCategories();
                        AndroidTreeView treeView = createTree(AppSettings.getCategories(), section.getConfig());
                        container_ll.addView(treeView.getView());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (section.getType() == 17) {
                if (section.isEnabled()) {
                    try {
                        if (section.isHeaderEnabled() && section.getHeader().getString("name").length() > 0) {
                            container_ll.addView(createHeaderView(section.getHeader(), false));
                        }
                        HomeDataRepository.loadCategories();
                        // Type 17 lists only the top level of categories as a flat list. Children
                        // are reached through the click handler.
                        final List<CategoryItem> categoryItems = AppSettings.getCategories();
                        final List<ProductAttribute> attributes = new ArrayList<>();
                        for (int j = 0; j < categoryItems.size(); j++) {
                            ProductAttribute productAttribute = new ProductAttribute();
                            productAttribute.setName(categoryItems.get(j).getName());
                            productAttribute.setType(categoryItems.get(j).getType());
                            productAttribute.setValue(categoryItems.get(j).getValue());
                            attributes.add(productAttribute);
                        }

                        final SimpleListView simpleListView = new SimpleListView(context);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        try {
                            int padding = section.getConfig().getInt("padding");
                            simpleListView.setBackground(getResources().getDrawable(R.color.white));
                            layoutParams.setMargins(padding, padding, padding, padding);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        simpleListView.setLayoutParams(layoutParams);
                        simpleListView.setItems(attributes, section);
                        simpleListView.setDivider(null);
                        simpleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                ProductAttribute productAttribute = new ProductAttribute();
                                CategoryItem categoryItem = categoryItems.get(position);
                                // A category with children opens a CrumbFragment listing them
                                // inside R.id.drawer_linearlayout and adds it to the back stack. A
                                // category without children opens SearchResultsActivity with its
                                // products.
                                if (categoryItem.getChildren().size() > 0) {
                                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                    fragmentTransaction.setBreadCrumbTitle(getString(R.string.title_activity_crumbview));
                                    // The tapped category is stored in the static
                                    // CrumbActivity.selectedCategory before the crumb fragment is
                                    // built. The title set just above is replaced by the
                                    // category's name before commit.
                                    CrumbActivity.selectedCategory = categoryItem;
                                    if (CrumbActivity.selectedCategory == null) {
                                        CrumbFragment crumbFragment = CrumbFragment.newInstance(2);
                                        crumbFragment.categories = AppSettings.getCategories();
                                        fragmentTransaction.replace(R.id.drawer_linearlayout, crumbFragment);
                                        fragmentTransaction.addToBackStack(null);
                                        fragmentTransaction.commit();
                                    } else {
                                        CrumbFragment crumbFragment = CrumbFragment.newInstance(2);
                                        List<CategoryItem> children = CrumbActivity.selectedCategory.getChildren();
                                        crumbFragment.categories = children;
                                        fragmentTransaction.setBreadCrumbTitle(CrumbActivity.selectedCategory.getName());
                                        fragmentTransaction.replace(R.id.drawer_linearlayout, crumbFragment);
                                        fragmentTransaction.addToBackStack(null);
                                        fragmentTransaction.commit();
                                    }
                                } else if (categoryItem.getChildren().size() == 0) {
                                    Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
                                    intent.putExtra("toolbarTitle", categoryItem.getName());
                                    intent.putExtra("categoryId", categoryItem.getValue());
                                    startActivity(intent);
                                    //if category item's sub-categories have zero size - open up search activity.
                                } else {
                                    productAttribute.setName(categoryItem.getName());
                                    productAttribute.setType(categoryItem.getType());
                                    productAttribute.setValue(categoryItem.getValue());
                                    Navigator.openLink((Activity) context, context, productAttribute, "Category Menu");

                                }
                            }
                        });
                        container_ll.addView(simpleListView);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
            i++;

        }
    }

    /**
     * The gesture is off when refreshing is both globally disabled and restricted, or when
     * disableRefresh is set. Otherwise it uses the primary colour, and each pull clears the cache
     * and then calls refresh.
     */
    private void setupSwipeRefresh() {
        if (!AppConstants.refreshEnabled && AppConstants.refreshRestricted) {
            swipeRefresh.setEnabled(false);
            swipeRefresh.setRefreshing(false);
        } else {

            if (disableRefresh) {
                swipeRefresh.setEnabled(false);
                swipeRefresh.setRefreshing(false);
            } else {
                swipeRefresh.setEnabled(true);
                // AppConstants.primaryColor must be a colour string that Color.parseColor accepts.
                swipeRefresh.setColorSchemeColors(Color.parseColor(AppConstants.primaryColor));
                swipeRefresh.setOnRefreshListener(() -> {
                    AppUtils.clearCache();
                    refresh();
                });
            }
        }
    }

    /**
     * Reads every stored product newest first and keeps the first 10. Example: 14 rows give 10
     * entries, 3 rows give 3, and no rows leave an empty list, which renderSections skips. If the
     * database check fails, recentProducts keeps its earlier value.
     */
    private void loadRecentProducts() {
        if (productDb.checkDatabase()) {
            // Passed as-is to ProductDao.getProducts as the ordering clause.
            String order = " ORDER BY timestamp DESC";
            recentProducts = ProductDao.getProducts(order, productDb);
            if (recentProducts.size() == 0) {

            } else if (recentProducts.size() > 0) {
                if (recentProducts.size() > 10) {
                    // subList returns a view backed by the full list, not a copy.
                    recentProducts = recentProducts.subList(0, 10);
                }
            } else {
                Log.e("Products available:", "0");
            }

        } else {
            Log.e("Products available:", "0");
        }
    }

    /**
     * On success the response is saved, the spinner stops, and the activity is recreated 400 ms
     * later so the page is rebuilt from the saved data. Failure only stops the spinner. Without
     * network, the spinner stops and the no-network dialog is shown with the "Refresh" action,
     * which comes back through onAction.
     */
    public void refresh() {
        if (AppUtils.isNetworkAvailable(context)) {
            ApiClient.fetchHomeData(new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) {
                    // The data is saved before the activity is recreated, so the rebuilt page
                    // reads the fresh response.
                    HomeDataRepository.saveHomeData(data, context);
                    try {
                        // The spinner stop and the recreate are posted through runOnUiThread. The
                        // Handler is created inside that block, so it posts to the main looper.
                        getActivity().runOnUiThread(() -> {
                            HomeSectionsFragment.this.swipeRefresh.setRefreshing(false);
                            new Handler().postDelayed(() -> {
                                getActivity().recreate();
                            }, 400);
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(String error) {
                    swipeRefresh.setRefreshing(false);
                }
            });
        } else {
            swipeRefresh.setRefreshing(false);
            AppUtils.showNoNetworkDialog(activity, this, "Refresh");
        }
    }

    /**
     * Works like refresh but without a spinner or network check: it clears the cache, fetches home
     * data, saves it and recreates the activity at once. A failure does nothing. context must be
     * the host Activity, as the cast requires.
     */
    public void reload() {
        if (!((Activity) context).isFinishing()) {
            AppUtils.clearCache();
            ApiClient.fetchHomeData(new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) {
                    HomeDataRepository.saveHomeData(data, context);
                    try {
                        // requireNonNull throws when the fragment is no longer attached. The catch
                        // turns that into a logged trace, and no recreate happens.
                        Objects.requireNonNull(HomeSectionsFragment.this.getActivity())
                                .runOnUiThread(() -> getActivity().recreate());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(String error) {

                }
            });
        }
    }

    @Override
    public void onAttach(Context actContext) {
        super.onAttach(actContext);

        // context is set only when the host is an Activity, so a host of any other kind leaves it
        // null.
        if (actContext instanceof Activity) {
            context = actContext;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The database is created before loadSections so that a type-4 section can query it.
        View rootView = inflater.inflate(R.layout.super_fragment, container, false);
        SharedPreferences usercountPrefs = context.getSharedPreferences(userCountPrefsName, Context.MODE_PRIVATE);


        progressLayout = rootView.findViewById(R.id.progress_wheel_layout);
        progressLayout.setVisibility(View.VISIBLE);

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        container_ll = rootView.findViewById(R.id.lv_customisable);
        parent_layout = rootView.findViewById(R.id.parent_home);
        productDb = new EventTracker(context);


        try {
            // A createDatabase failure is only logged. loadRecentProducts then relies on
            // checkDatabase.
            productDb.createDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // When sections is already set, parsing starts right away. Otherwise the spinner is hidden
        // until onResume loads the data.
        loadSections();

        setupSwipeRefresh();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // loadHomeData runs 500 ms later on the main thread when no sections are loaded yet, or
        // when disableRefresh and AppSettings.reloadOnResume are both on. In the second case the
        // page is rebuilt from the current settings on every resume.
        if (sections == null) {
            getActivity().runOnUiThread(() -> new Handler().postDelayed(() -> loadHomeData(), 500));
        } else if (disableRefresh && AppSettings.reloadOnResume) {
            getActivity().runOnUiThread(() -> new Handler().postDelayed(() -> loadHomeData(), 500));
        }
    }

    @Override
    public void onAction(String action) {
        // Only "Refresh" is handled; it is the action name that refresh passes to the no-network
        // dialog.
        if (action.equals("Refresh")) {
            refresh();
        }
    }


    /**
     * Requires "type", "value" and "imageUrl" on each item. An item missing one is logged and left
     * out, and the rest are kept. The slot is always set, an empty list included, so this section
     * never holds back rendering. Used for type-6 sections.
     */
    private void parseSliderItems(int pos, JSONArray jsonArray) {
        List<ProductAttribute> attributes = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                ProductAttribute productAttribute = new ProductAttribute();
                productAttribute.setName(AppUtils.getTitle(jsonObject));
                productAttribute.setType(jsonObject.getString("type"));
                productAttribute.setValue(jsonObject.getString("value"));
                productAttribute.setImageUrl(jsonObject.getString("imageUrl"));
                if (jsonObject.has("overlay_strings")) {
                    productAttribute.setOptions(jsonObject.getJSONArray("overlay_strings"));
                }
                attributes.add(productAttribute);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sectionData.set(pos, attributes);
        renderIfComplete();
    }

    /**
     * Only "value" and "type" are required. "imageUrl" is optional, and an optional "config"
     * object is read into the attribute with fromJson. Used for type-10 sections.
     */
    private void parseLinkItems(int i, JSONArray jsonArray) {

        List<ProductAttribute> attributes = new ArrayList<>();

        try {
            for (int j = 0; j < jsonArray.length(); j++) {
                try {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(j);
                    ProductAttribute productAttribute = new ProductAttribute();

                    productAttribute.setName(AppUtils.getTitle(jsonObject));
                    productAttribute.setValue(jsonObject.getString("value"));
                    productAttribute.setType(jsonObject.getString("type"));
                    if (jsonObject.has("imageUrl"))
                        productAttribute.setImageUrl(jsonObject.getString("imageUrl"));
                    if (jsonObject.has("config"))
                        productAttribute.fromJson(jsonObject.getJSONObject("config"));
                    attributes.add(productAttribute);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Set after the loop, so items that failed singly still leave the slot filled with the
            // items that parsed.
            sectionData.set(i, attributes);

            renderIfComplete();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires "imageUrl", "value" and "type" on each item. A failing item is left out and the
     * slot is always set. Used for type-1 sections.
     */
    private void parseCategoryItems(int pos, JSONArray jsonArray) {
        List<ProductAttribute> attributes = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                ProductAttribute productAttribute = new ProductAttribute();
                productAttribute.setName(AppUtils.getTitle(jsonObject));
                productAttribute.setImageUrl(jsonObject.getString("imageUrl"));
                productAttribute.setValue(jsonObject.getString("value"));
                productAttribute.setType(jsonObject.getString("type"));
                if (jsonObject.has("overlay_strings")) {
                    productAttribute.setOptions(jsonObject.getJSONArray("overlay_strings"));
                }
                attributes.add(productAttribute);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sectionData.set(pos, attributes);
        renderIfComplete();
    }

    /**
     * Builds a plain-text ACTION_SEND intent and shows it in a chooser. Example: product "Mug"
     * with subtitle "Blue" in app "Shop" gives check_out_text followed by "Mug on Shop! Blue".
     */
    private void shareProduct(ProductSection productSection, int i) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = getResources().getString(R.string.check_out_text) +
                productSection.getProducts().get(i).getName() + " on " + AppConstants.appName + "! " + productSection.getProducts().get(i).getSubtitle();
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via_text)));
    }


    /**
     * Builds a root node, fills it with addTreeNodes and wraps it in an AndroidTreeView with
     * animation and a custom container style. It returns the view field, so if building throws,
     * the caller gets the tree built earlier, or null when none was.
     */
    public AndroidTreeView createTree(List<CategoryItem> items, JSONObject config) {

        try {
            TreeNode root = TreeNode.root();
            addTreeNodes(root, items, context, config);

            view = new AndroidTreeView(context, root);
            view.setDefaultAnimation(true);
            view.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);

        } catch (Exception e) {
            e.printStackTrace();

        }


        return view;

    }

    /**
     * Parses the section's items into products and wraps them in one ProductSection, named by the
     * header's "name" and using the section's layout type. No products gives an empty list, which
     * still fills the slot. A missing header name or a parse error is caught before the slot is
     * set, so the slot stays null.
     */
    private void loadProductSection(int pos, HomeSection homeSection) {
        List<ProductSection> productSections = new ArrayList<>();
        try {
            List<Product> result = HomeDataRepository.parseProducts(homeSection.getItems(), context);
            if (result.size() > 0) {
                productSections.add(new ProductSection(homeSection.getHeader().getString("name"), result, homeSection.getLayoutType()));
            }
            sectionData.set(pos, productSections);
            renderIfComplete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recursively builds one node per category. A category with children becomes a parent node
     * whose children are added before it is attached; a category without children becomes a leaf.
     * fontSize and itemHeight default to -1 when absent. Because they are read in order, a missing
     * "item_height" keeps a "fontSize" that was present.
     */
    private void addTreeNodes(TreeNode parent, List<CategoryItem> items, Context context, JSONObject config) {
        int fontSize = -1;
        int itemHeight = -1;
        try {
            fontSize = config.getInt("fontSize");
            itemHeight = config.getInt("item_height");
        } catch (Exception e) {
        }

        for (int i = 0; i < items.size(); i++) {
            CategoryItem item = items.get(i);
            if (item.getChildren().size() > 0) {
                ParentTreeNodeRenderer.ParentNodeData parentNodeData =
                        new ParentTreeNodeRenderer.ParentNodeData(item.getName(), item.getImageUrl());
                parentNodeData.textSize = fontSize;
                parentNodeData.height = itemHeight;
                TreeNode parentTree = new TreeNode(parentNodeData);

                parentTree.setViewHolder(new ParentTreeNodeRenderer(context));

                addTreeNodes(parentTree, item.getChildren(), context, config);
                parentTree.setClickListener(new TreeNode.TreeNodeClickListener() {
                    @Override
                    public void onClick(TreeNode node, Object value) {
                        // Keeps at most one expanded branch per level
                        if (!node.isExpanded() && view != null) {
                            // Example trace. Opening A at level 1 gives [A]. Opening A1 under A
                            // gives [A, A1]. Opening A2 under A finds that the last entry, A1, is
                            // not A2's parent, so it collapses A1 and gives [A, A2]. Opening B at
                            // level 1 collapses A, clears the list and gives [B].
                            if (expandedNodes.size() > 0) {
                                if (node.getLevel() == 1) {
                                    for (TreeNode expandedNode : expandedNodes) {
                                        if (expandedNode.getLevel() == 1)
                                            view.collapseNode(expandedNode);
                                    }
                                    expandedNodes.clear();
                                } else {
                                    TreeNode levelParent = expandedNodes.get(expandedNodes.size() - 1);
                                    if (levelParent != null && node.getParent() != null) {
                                        if (node.getParent() != levelParent) {
                                            view.collapseNode(levelParent);
                                            expandedNodes.remove(levelParent);
                                        }
                                    }
                                }

                            }
                            expandedNodes.add(node);
                            Log.d("TreeviewExpansion", "Expanded node added from level:" + node.getLevel());
                        } else {
                            // Closing a node drops it from the list so it is not collapsed again
                            // later.
                            if (expandedNodes.contains(node)) {
                                expandedNodes.remove(node);
                                Log.d("TreeviewExpansion", "Expanded node removed from level:" + node.getLevel());
                            }

                        }

                    }
                });

                parent.addChild(parentTree);
            } else {
                ChildTreeNodeRenderer.ChildNodeData childNodeData =
                        new ChildTreeNodeRenderer.ChildNodeData(item.getName(), item.getImageUrl());

                childNodeData.textSize = fontSize;
                childNodeData.height = itemHeight;

                TreeNode childTree = new TreeNode(childNodeData);
                childTree.setViewHolder(new ChildTreeNodeRenderer(context));

                parent.addChild(childTree);

                childTree.setClickListener(new TreeNode.TreeNodeClickListener() {
                    @Override
                    public void onClick(TreeNode node, Object value) {
                        // Tapping a leaf collapses the whole tree, opens the category as a link,
                        // and reports "Category Menu Clicked" with the category's name, image and
                        // id.
                        view.collapseAll();

                        ProductAttribute productAttribute = new ProductAttribute();
                        productAttribute.setName(item.getName());
                        productAttribute.setType(item.getType());
                        productAttribute.setValue(item.getValue());
                        productAttribute.setImageUrl(item.getImageUrl());
                        Navigator.openLink((Activity) context, context, productAttribute, "Category Tree");

                        JSONObject analyticsObject = new JSONObject();
                        try {
                            analyticsObject.put("Name", item.getName());
                            analyticsObject.put("image", item.getImageUrl());
                            analyticsObject.put("Category ID", item.getId());
                            analyticsObject.put("App Name", AppConstants.appName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Analytics.trackEvent("Category Menu Clicked", analyticsObject, getActivity());

                    }
                });

            }
        }
    }

    /**
     * Builds an HTML section in a WebView with file access off, no cache and JavaScript on. It
     * either loads a URL from config or loads inline HTML, with a tap on the layout or taps on
     * links inside the page leading to app navigation.
     */
    private View createHtmlView(HomeSection section) {

        // Html CSS View
        final View htmlView = View.inflate(context, R.layout.template_htmlcss, null);
        WebView webView = htmlView.findViewById(R.id.img_css);
        webView.setWebChromeClient(new WebChromeClient());
        FrameLayout webLayout = htmlView.findViewById(R.id.webview_layout);

        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // The tag holds the section name. DeepLinkWebViewClient passes it as the source label when
        // it opens links.
        webView.setTag(section.getName());
        webView.getSettings().setAllowFileAccess(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        }
        webView.getSettings().setJavaScriptEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }


        try {

            String html = "";
            final ProductAttribute productAttribute = new ProductAttribute();
            // "type" and "value" are required before either load path. If one is missing, the
            // exception is caught and the view is returned without content.
            productAttribute.setType(section.getConfig().getString("type"));
            productAttribute.setValue(section.getConfig().getString("value"));
            if (section.getConfig().has("loadFromUrl") && section.getConfig().getBoolean("loadFromUrl")) {
                // Views loaded from a URL get no tap handler and are not added to webViews, so
                // renderSections does not destroy them.
                webView.loadUrl(section.getConfig().getString("url"));
            } else {

                // "final_html" takes priority over "content". Either one gets a viewport meta tag
                // prepended so the page scales to the device width.
                if (section.getConfig().has("final_html")) {
                    html = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> " +
                            section.getConfig().getString("final_html");
                } else {
                    html = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" /> " +
                            section.getConfig().getString("content");
                }
                if (AppSettings.htmlTemplatesEnabled) {
                    html = AppUtils.applyTemplate(html, section.getItems());
                }

                // With a null base URL the WebView uses about:blank as the page's base.
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);

                Boolean multiClick = false;
                // With "multi_click", links inside the HTML are routed by DeepLinkWebViewClient.
                // Otherwise a tap on the surrounding layout opens the single link built from the
                // config's type and value.
                if (section.getConfig().has("multi_click") && section.getConfig().getBoolean("multi_click")) {
                    webView.setWebViewClient(new DeepLinkWebViewClient());
                    multiClick = true;
                }

                if (!multiClick) {
                    webLayout.setOnClickListener(v ->
                            Navigator.openLink(getActivity(), context, productAttribute, "Html Addon"));
                }

                webViews.add(webView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return htmlView;
    }

    /**
     * Turns each navigation in the WebView into an app link and returns true, so the WebView
     * itself never loads the new page. A scheme containing "vjr" supplies name, type and value as
     * query parameters. A scheme containing "http", which includes https, opens the URL as a "url"
     * link. Other schemes are consumed without action.
     */
    private class DeepLinkWebViewClient extends WebViewClient {

        /**
         * Called on API levels before Lollipop; the request overload below handles the newer ones.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (uri.getScheme().contains("vjr")) {
                try {
                    ProductAttribute productAttribute = new ProductAttribute();
                    productAttribute.setName(uri.getQueryParameter("name"));
                    productAttribute.setType(uri.getQueryParameter("type"));
                    productAttribute.setValue(uri.getQueryParameter("value"));
                    Navigator.openLink(getActivity(), context, productAttribute, view.getTag().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (uri.getScheme().contains("http")) {
                try {
                    ProductAttribute productAttribute = new ProductAttribute();
                    productAttribute.setName("");
                    productAttribute.setType("url");
                    productAttribute.setValue(url);
                    Navigator.openLink(getActivity(), context, productAttribute, view.getTag().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return true;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = null;
            // The uri stays null below Lollipop, and a null uri is consumed without action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                uri = request.getUrl();
            }
            if (uri == null) {
                return true;
            }
            if (uri.getScheme().contains("vjr")) {
                try {
                    ProductAttribute productAttribute = new ProductAttribute();
                    productAttribute.setName(uri.getQueryParameter("name"));
                    productAttribute.setType(uri.getQueryParameter("type"));
                    productAttribute.setValue(uri.getQueryParameter("value"));
                    Navigator.openLink(getActivity(), context, productAttribute, view.getTag().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (uri.getScheme().contains("http")) {
                try {
                    ProductAttribute productAttribute = new ProductAttribute();
                    productAttribute.setName("");
                    productAttribute.setType("url");
                    productAttribute.setValue(request.getUrl().toString());
                    Navigator.openLink(getActivity(), context, productAttribute, view.getTag().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return true;
        }
    }

    /**
     * Builds a blank strip "height" dp tall with an optional "bgColor". Zero height returns null.
     * Example: height 16 gives a strip dpToPx(16) pixels tall. "bgColor" must be present but may
     * be empty, which means transparent.
     */
    private View createSpaceView(HomeSection section) {
        View spaceView = null;
        try {
            int height = section.getConfig().getInt("height");
            if (height != 0) {
                height = section.getConfig().getInt("height");
            } else {
                return null;
            }
            String bgColor = section.getConfig().getString("bgColor");
            spaceView = View.inflate(context, R.layout.template_space, null);
            LinearLayout layout = spaceView.findViewById(R.id.space_layout);
            if (bgColor.length() > 0) {
                layout.setBackgroundColor(Color.parseColor(bgColor));
            } else {
                layout.setBackgroundColor(Color.TRANSPARENT);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.height = AppUtils.dpToPx(height);
            layout.setLayoutParams(layoutParams);
        } catch (Exception e) {
            // An error after inflating returns the partly set-up view; an error before inflating
            // returns null.
            e.printStackTrace();
        }
        return spaceView;
    }

    /**
     * Requires "imageUrl", "type" and "value" on each item. A failing item is left out and the
     * slot is always set. Used for type-12 sections.
     */
    private void loadBannerSection(int position, HomeSection section) {
        List<ProductAttribute> attributes = new ArrayList<>();

        for (int i = 0; i < section.getItems().length(); i++) {
            try {
                JSONObject jsonObject = (JSONObject) section.getItems().get(i);
                ProductAttribute productAttribute = new ProductAttribute();
                productAttribute.setName(AppUtils.getTitle(jsonObject));
                productAttribute.setImageUrl(jsonObject.getString("imageUrl"));
                productAttribute.setType(jsonObject.getString("type"));
                productAttribute.setValue(jsonObject.getString("value"));
                if (jsonObject.has("overlay_strings"))
                    productAttribute.setOptions(jsonObject.getJSONArray("overlay_strings"));
                attributes.add(productAttribute);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sectionData.set(position, attributes);
        renderIfComplete();
    }

    /**
     * Works like parseCategoryItems but also requires a numeric "aspectRatio", stored with
     * setScore. An item without it is left out. Used for type-7 sections.
     */
    private void parseBannerItems(int pos, JSONArray jsonArray) {
        List<ProductAttribute> attributes = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                ProductAttribute productAttribute = new ProductAttribute();
                productAttribute.setName(AppUtils.getTitle(jsonObject));
                productAttribute.setImageUrl(jsonObject.getString("imageUrl"));
                productAttribute.setValue(jsonObject.getString("value"));
                productAttribute.setType(jsonObject.getString("type"));
                productAttribute.setScore(jsonObject.getDouble("aspectRatio"));
                if (jsonObject.has("overlay_strings"))
                    productAttribute.setOptions(jsonObject.getJSONArray("overlay_strings"));
                attributes.add(productAttribute);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sectionData.set(pos, attributes);
        renderIfComplete();
    }

    /**
     * headerType picks the layout: left, centre or center, or default. Any other value leaves the
     * views null, and the method returns an empty view, which callers add in place of a header.
     * ext_bgColor applies only to default. fontSize (a string holding an integer, used as sp) and
     * fontType are required, and a missing or bad value also returns an empty view.
     */
    private View createHeaderView(JSONObject config, boolean shouldAct, String ext_bgColor, int margin) {

        View view = null;
        FrameLayout header_layout = null;
        FontTextView headerTv = null;
        FontTextView viewMoreTv = null;

        String bgColor = "";

        try {
            // A missing "headerType" throws into the catch below, which returns an empty view.
            if (config.getString("headerType").equals("left")) {
                view = View.inflate(context, R.layout.template_title_left, null);
                header_layout = view.findViewById(R.id.container_layout);
                headerTv = view.findViewById(R.id.tv_title_left);
                viewMoreTv = view.findViewById(R.id.viewmore_textview);
                // The left layout parses headerColor, so a null or bad headerColor gives an empty
                // view.
                viewMoreTv.setBackgroundColor(Color.parseColor(headerColor));
            } else if (config.getString("headerType").equals("centre") || config.getString("headerType").equals("center")) {
                view = View.inflate(context, R.layout.template_title_center, null);
                header_layout = view.findViewById(R.id.container_layout);
                headerTv = view.findViewById(R.id.tv_title_center);
                viewMoreTv = view.findViewById(R.id.viewmore_textview);
                View viewLine = view.findViewById(R.id.bg_line);
                viewLine.setVisibility(View.GONE);
            } else if (config.getString("headerType").equals("default")) {
                view = View.inflate(context, R.layout.template_title_center, null);
                header_layout = view.findViewById(R.id.container_layout);
                headerTv = view.findViewById(R.id.tv_title_center);
                viewMoreTv = view.findViewById(R.id.viewmore_textview);
                if (ext_bgColor.length() > 0) {
                    bgColor = ext_bgColor;
                }
            }

            // bgColor is non-empty only for the default layout with a non-empty ext_bgColor, so
            // only that case paints the title.
            if (bgColor.length() > 0) {
                headerTv.setBackgroundColor(Color.parseColor(bgColor));
            }


            headerTv.setText(AppUtils.getTitle(config));
            viewMoreTv.setVisibility(View.GONE);
            // Example: fontSize "14" sets both texts to 14 sp. A value such as "14px" fails
            // parseInt and yields an empty view.
            headerTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(config.getString("fontSize")));
            viewMoreTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(config.getString("fontSize")));
            headerTv.setTypeface(AppConstants.regularTypeface);
            viewMoreTv.setTypeface(AppConstants.regularTypeface);
            if (config.has("textColor")) {
                headerTv.setTextColor(Color.parseColor(config.getString("textColor")));
                viewMoreTv.setTextColor(Color.parseColor(config.getString("textColor")));
            } else {
                headerTv.setTextColor(getResources().getColor(R.color.secondary_text_color));
                viewMoreTv.setTextColor(this.getResources().getColor(R.color.secondary_text_color));
            }
            if (config.getString("fontType").equals("bold")) {
                headerTv.setTypeface(AppConstants.boldTypeface);
                viewMoreTv.setTypeface(AppConstants.boldTypeface);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return new View(context);
        } catch (Exception e) {
            e.printStackTrace();
            return new View(context);
        }

        // This block is optional styling. Its failures are only logged, and the header built above
        // is still returned.
        try {
            if (config.has("text_bg_color")) {
                header_layout.setBackgroundColor(Color.parseColor(config.getString("text_bg_color")));
                bgColor = config.getString("text_bg_color");
            }

            if (config.has("border_enabled")) {
                // When border_enabled is true, setBackground replaces any text_bg_color colour set
                // just above.
                if (config.getBoolean("border_enabled"))
                    header_layout.setBackground(AppUtils.getBorderDrawable(context));
            }

            // margin arrives in dp and is converted here, and the bottom margin stays 0. Example:
            // margin 8 puts dpToPx(8) pixels on the left, top and right.
            if (margin > 0) {
                margin = AppUtils.dpToPx(margin);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(margin, margin, margin, 0);
                header_layout.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * A header with no extra background colour and no margin.
     */
    private View createHeaderView(JSONObject config, boolean shouldAct) {
        return createHeaderView(config, shouldAct, "", 0);
    }

}
