/*
 * Robolectric tests of the home screen: every section type and its header, taps and presses that
 * open screens, wishlist toggling, the category tree and crumb list, pull-to-refresh, the drawer,
 * and the product page. A test builds HomeActivity once, lazily, through sections(), which waits
 * until the fragment in drawer_linearlayout fills its list. Edits to the backend's shop JSON
 * therefore take effect only when made before that first call. Connectivity is switched off around
 * an action to reach the retry dialogs, and analytics events are cleared before each test so
 * indexes into them start at zero.
 */
package app.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.BackendRule.advance;
import static testing.BackendRule.waitFor;
import static testing.Screens.find;
import static testing.Screens.next;
import static testing.Screens.tap;
import static testing.Screens.text;
import static testing.Screens.texts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.catalog.data.db.EventTracker;
import app.catalog.data.db.ProductDao;
import app.catalog.data.network.HomeDataRepository;
import app.catalog.model.AppConstants;
import app.catalog.model.AppSettings;
import app.catalog.model.HomeSection;
import app.catalog.model.Product;
import app.catalog.model.ProductAttribute;
import app.catalog.model.ProductSection;
import app.featured.FeaturedProductsView;
import app.simplelist.SimpleListView;
import app.ui.banner.BannerView;
import app.ui.grid.ImageGridView;
import app.ui.html.HtmlCellView;
import app.ui.slider.SliderView;
import com.qualaro.robin.activity.DynamicActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.ProductActivity;
import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.utils.Analytics;
import com.qualaro.widget.gridview.ProductGridView;
import com.qualaro.widget.horizontalview.HorizontalRecyclerView;
import in.greenbee.R;
import testing.BackendRule;
import testing.Screens;

/** The home screen and browsing from it (jobs B1–B11). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule
    public BackendRule server = new BackendRule();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set on the first sections() call and reused for the rest of the test.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        // Analytics.events is static, so it is cleared here or events from earlier tests would
        // shift the indexes read below.
        Screens.loadConfig();
        Analytics.events.clear();
    }

    /** The home page's sections, once shown. */
    private ViewGroup sections() {
        // The activity is built only once, and the intents it starts while loading are drained so
        // opened(...) sees only later taps.
        if (home == null) {
            home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            while (next() != null) ;
        }
        // Waits until the fragment exists, has a view and its list has children, because the home
        // data arrives from the backend after the activity is built.
        waitFor(() -> page(R.id.drawer_linearlayout) != null && page(R.id.drawer_linearlayout).getChildCount() > 0);
        return page(R.id.drawer_linearlayout);
    }

    private ViewGroup page(int container) {
        android.support.v4.app.Fragment page = home.getSupportFragmentManager().findFragmentById(container);
        // Returns null while the fragment or its view is missing, so waitFor conditions can call
        // it repeatedly without failing.
        return page == null || page.getView() == null ? null : (ViewGroup) page.getView().findViewById(R.id.lv_customisable);
    }

    private Intent opened(Class<?> screen) {
        Intent intent = next();
        assertNotNull("nothing opened", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private ProductGridView featuredGrid() {
        return find(find(sections(), FeaturedProductsView.class).get(0), ProductGridView.class).get(0);
    }

    /** Runs the action without a connection; the no-connection dialog it shows, or null. */
    private AlertDialog offline(Runnable action) {
        // Removes the active network only for the action and then restores it, so later requests
        // in the same test go through.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        action.run();
        shadowOf(cm).setActiveNetworkInfo(network);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private View cell(ProductGridView grid, int position) {
        // Exact width with unspecified height so every grid cell gets measured and laid out before
        // a child is taken by position.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        grid.layout(0, 0, 720, grid.getMeasuredHeight());
        return grid.getChildAt(position);
    }

    @Test
    public void everySectionTypeIsShownWithItsHeader() {
        Product carrots = new Product();
        carrots.productId = "8006";
        carrots.name = "Carrots 1kg";
        ProductDao.addViewedProduct(carrots, new EventTracker(app));
        List<String> texts = texts(sections());
        // One header per section type configured on the home page; Recently viewed appears because
        // a product was marked viewed above.
        for (String header : new String[]{"Shop by category", "Spring offers", "Featured", "Recently viewed",
                "Browse the aisles", "Quick links", "Berry picks", "Deals of the day", "All categories", "Delivery",
                "Departments"}) {
            assertTrue(header, texts.contains(header));
        }
        assertTrue(texts.contains("Organic oranges 1kg"));
        assertTrue(texts.contains("Carrots 1kg"));
        for (Class<? extends View> view : new Class[]{SliderView.class, BannerView.class, ImageGridView.class,
                HorizontalRecyclerView.class, HtmlCellView.class, WebView.class}) {
            assertFalse(view.getSimpleName(), find(sections(), view).isEmpty());
        }
        // The delivery web view is loaded from data whose markup ends with the configured text
        // styled in the configured colour.
        assertTrue(find(sections(), WebView.class).stream().anyMatch(web -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.endsWith("color:#2E7D32'>Free delivery on orders over $30.</div>")));
        assertEquals(2, find(sections(), SimpleListView.class).size());
        assertEquals(2, find(sections(), FeaturedProductsView.class).size());
        assertNotNull(sections().findViewById(R.id.space_layout));
    }

    @Test
    public void aHeaderOfAnUnknownTypeIsLeftOutAndItsSectionStillShown() throws Exception {
        // Section 1's header type is changed to one the app does not handle, before the home
        // screen is first built.
        server.backend.shop("greenbee").getJSONObject("home").getJSONObject("pages").getJSONObject("home")
                .getJSONArray("sections").getJSONObject(1).getJSONObject("header").put("headerType", "banner");
        List<String> texts = texts(sections());
        assertFalse(texts.contains("Spring offers"));
        assertFalse(find(sections(), BannerView.class).isEmpty());
        assertTrue(texts.contains("Departments"));
    }

    @Test
    public void tappingAnItemOpensItsLinkAndIsTracked() {
        // The first slider image opens a collection by handle and is tracked as the first
        // analytics event.
        find(find(sections(), SliderView.class).get(0), android.widget.ImageView.class).get(0).performClick();
        assertEquals("fruits", opened(SearchResultsActivity.class).getStringExtra("handle"));
        assertTrue(Analytics.events.get(0).startsWith("event:Top categories Clicked"));

        tap(sections(), "About us", true);
        assertEquals("about", opened(DynamicActivity.class).getStringExtra("page_handle"));
        // The tap opened exactly one screen.
        assertEquals(null, next());
        // Offline, the tap shows a dialog instead of opening; its positive button retries once
        // advance(0) runs the queued work, and the page then opens.
        offline(() -> tap(sections(), "About us", true)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(0);
        assertEquals("about", opened(DynamicActivity.class).getStringExtra("page_handle"));

        find(sections(), HtmlCellView.class).get(0).performClick();
        assertEquals("bakery", opened(SearchResultsActivity.class).getStringExtra("handle"));
    }

    @Test
    public void aPressedProductOrHtmlCellOpensItsPage() {
        // In this grid cell 0 is an HTML cell and cell 1 a product: a long press opens the product
        // page for a product and the collection for the HTML cell.
        cell(featuredGrid(), 1).performLongClick();
        assertEquals("8001", opened(ProductActivity.class).getStringExtra("productId"));
        cell(featuredGrid(), 0).performLongClick();
        assertEquals("featured", opened(SearchResultsActivity.class).getStringExtra("handle"));
    }

    @Test
    public void tappingAFeaturedProductSharesIt() {
        // A single tap on a product shares it: the chooser wraps a text intent made of the
        // check-out string, the product name, the app name and the description.
        cell(featuredGrid(), 1).performClick();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.check_out_text) + "Organic oranges 1kg on " + AppConstants.appName
                + "! Sweet, juicy oranges.", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void doubleTappingAFeaturedProductTogglesTheWishlist() {
        EventTracker store = new EventTracker(app);
        // Double-tapping the HTML cell shows no toast, so only product cells toggle the wishlist.
        Screens.doubleTap(cell(featuredGrid(), 0));
        assertEquals(null, ShadowToast.getLatestToast());
        Screens.doubleTap(cell(featuredGrid(), 1));
        assertEquals(app.getString(R.string.item_added_wishlist), ShadowToast.getTextOfLatestToast());
        assertTrue(ProductDao.containsProduct("8001", store));
        // A second double tap removes the product and records a removal event last.
        Screens.doubleTap(cell(featuredGrid(), 1));
        assertEquals(app.getString(R.string.item_removed_wishlist), ShadowToast.getTextOfLatestToast());
        assertFalse(ProductDao.containsProduct("8001", store));
        assertTrue(Analytics.events.get(Analytics.events.size() - 1).startsWith("event:Removed From Wishlist"));
    }

    @Test
    public void aFeaturedGridBuiltAgainKeepsOneHtmlCellAtEachEnd() throws Exception {
        HomeSection featured = new HomeSection(server.backend.shop("greenbee").getJSONObject("home")
                .getJSONObject("pages").getJSONObject("home").getJSONArray("sections").getJSONObject(2));
        Product oranges = new Product();
        oranges.productId = "8001";
        oranges.name = "Organic oranges 1kg";
        List<ProductSection> rows = Collections.singletonList(
                new ProductSection("Featured", new ArrayList<>(Collections.singletonList(oranges)), 0));
        // Populating twice with the same rows list still gives 3 entries: 1 product plus one HTML
        // cell at each end, so the second call adds no extra cells.
        new FeaturedProductsView(app).populate(rows, featured, 2);
        new FeaturedProductsView(app).populate(rows, featured, 2);
        assertEquals(3, rows.get(0).getProducts().size());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theImageGridSpacesItsCellsAndAReusedCellReportsItsOwnItem() throws Exception {
        // At xhdpi, density 2, the new grid's spacing is 10.
        ImageGridView grid = new ImageGridView(app);
        assertEquals(10, grid.getVerticalSpacing());
        ProductAttribute citrus = new ProductAttribute();
        citrus.setImageUrl("http://127.0.0.1/img/citrus.png");
        citrus.setOptions(new JSONArray().put("Citrus"));
        ProductAttribute berries = new ProductAttribute();
        berries.setImageUrl("http://127.0.0.1/img/berries.png");
        grid.loadItems(Arrays.asList(citrus, berries), new JSONObject().put("padding", 4).put("aspectRatio", 1)
                .put("showTopBottomPadding", true).put("columns", 2).put("bgColor", "#FFFFFF")
                .put("overlay_template", "<b style='color:#FFFFFF'>{0} 100%</b>"), 0);
        // After the second load with an empty config the spacing is 8, twice the padding of 4 from
        // the first load.
        grid.loadItems(Arrays.asList(citrus, berries), new JSONObject(), 0);
        assertEquals(8, grid.getVerticalSpacing());

        int[] clicked = {-1};
        grid.setOnItemClickedListener(position -> clicked[0] = position);
        // The overlay template's {0} is filled with the item's first option, Citrus.
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("<b style='color:#FFFFFF'>Citrus 100%</b>",
                shadowOf((WebView) cell.findViewById(R.id.webviewGrid)).getLastLoadDataWithBaseURL().data);
        // Position 1 is bound into the view made for position 0, and its click must report 1, so a
        // reused cell keeps no click handler from its first item.
        grid.getAdapter().getView(1, cell, grid).findViewById(R.id.llGridClick).performClick();
        assertEquals(1, clicked[0]);
    }

    @Test
    public void theCategoryTreeExpandsABranchAndOpensALeaf() {
        // The tree starts collapsed: a subcategory is not shown until its parent is tapped, and
        // tapping a leaf opens its collection.
        assertFalse(texts(sections()).contains("Citrus"));
        tap(sections(), "Fruits", false);
        assertTrue(text(sections(), "Citrus", false).isShown());
        tap(sections(), "Citrus", false);
        tap(sections(), "Oranges", false);
        assertEquals("oranges", opened(SearchResultsActivity.class).getStringExtra("handle"));
    }

    @Test
    public void theCategoryListOpensCrumbPagesThenProducts() throws Exception {
        // without a category tree before it
        server.backend.shop("greenbee").getJSONObject("home").getJSONObject("pages").getJSONObject("home")
                .getJSONArray("sections").remove(10);
        // With the category tree removed and no cached categories, tapping a category opens a
        // crumb page in place of the sections.
        AppSettings.setCategories(new java.util.ArrayList<>());
        tap(sections(), "Fruits", true);
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.drawer_linearlayout) instanceof CrumbFragment);
        View crumb = home.getSupportFragmentManager().findFragmentById(R.id.drawer_linearlayout).getView();
        tap(crumb, "Berries", true);
        assertEquals("berries", opened(SearchResultsActivity.class).getStringExtra("categoryId"));

        // Back replaces the crumb page with the sections fragment again, and its links work after
        // the return.
        home.onBackPressed();
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.drawer_linearlayout) instanceof HomeSectionsFragment);
        tap(sections(), "Bakery", true);
        assertEquals("bakery", opened(SearchResultsActivity.class).getStringExtra("categoryId"));
    }

    private SwipeRefreshLayout swipe() {
        return home.getSupportFragmentManager().findFragmentById(R.id.drawer_linearlayout)
                .getView().findViewById(R.id.swipe_refresh_layout);
    }

    /** The user's pull: the spinner turns and the listener is told. */
    private void pullToRefresh() {
        try {
            swipe().setRefreshing(true);
            // setRefreshing(true) does not tell the listener, so the private listener field is
            // read by reflection and called as a real pull would.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe())).onRefresh();
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test instead of being ignored.
            throw new AssertionError(e);
        }
    }

    private long homeFetches() {
        // a copy taken under the list's lock: the server thread appends to it
        return server.backend.requests().stream()
                .filter(r -> r.optString("path").equals("/v1/home")).count();
    }

    @Test
    public void pullingRefreshesTheHomeDataAndOfflineRetries() throws Exception {
        sections();
        // An unknown app id makes the refresh fetch fail; the test waits for the second home fetch
        // and for the spinner to stop, then restores the id.
        AppConstants.appId = "nosuchshop";
        pullToRefresh();
        waitFor(() -> homeFetches() == 2 && !swipe().isRefreshing());
        AppConstants.appId = "greenbee";

        JSONObject featured = server.backend.shop("greenbee").getJSONObject("home").getJSONObject("pages")
                .getJSONObject("home").getJSONArray("sections").getJSONObject(2);
        // The renamed header must reach the repository's settings after the third fetch, so a
        // refresh replaces the cached home data.
        featured.getJSONObject("header").put("name", "Weekly picks");
        pullToRefresh();
        waitFor(() -> homeFetches() == 3);
        waitFor(() -> "Weekly picks".equals(HomeDataRepository.getSettings("home")
                .getEntries().get(2).getHeader().optString("name")));

        // Offline, the pull shows a dialog and stops the spinner at once; accepting the dialog
        // makes the fourth fetch.
        AlertDialog dialog = offline(this::pullToRefresh);
        assertFalse(swipe().isRefreshing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> homeFetches() == 4);
    }

    @Test
    public void theDrawerOpensAPageByItsHandle() {
        sections();
        // The drawer panel holds its own fragment, filled from the backend like the home sections,
        // so the test waits for it separately.
        waitFor(() -> page(R.id.drawer_panel) != null && page(R.id.drawer_panel).getChildCount() > 0);
        assertTrue(texts(page(R.id.drawer_panel)).contains("Recipes"));
        tap(page(R.id.drawer_panel), "About us", true);
        Intent intent = opened(DynamicActivity.class);
        DynamicActivity about = Robolectric.buildActivity(DynamicActivity.class, intent).setup().get();
        // The opened page shows its content in a web view, and the test waits for that view before
        // reading the page title.
        waitFor(() -> !find(about.getWindow().getDecorView(), WebView.class).isEmpty());
        assertTrue(texts(about.getWindow().getDecorView()).contains("About Green Bee"));
    }

    @Test
    public void viewAllOpensTheCollectionOfAFeaturedSection() {
        // View all opens the section's collection, whose results load the backend products.
        find(sections(), FeaturedProductsView.class).get(0).findViewById(R.id.view_all_textview).performClick();
        Intent intent = opened(SearchResultsActivity.class);
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
        waitFor(() -> texts(results.getWindow().getDecorView()).contains("Baby spinach 200g"));
        assertTrue(texts(results.getWindow().getDecorView()).contains("Sourdough loaf"));
    }

    @Test
    public void theProductPageAddsToCartAndWishlist() {
        // Opened directly by product id; add to cart stores the product and the wishlist button
        // saves it in the same store.
        Intent intent = new Intent(app, ProductActivity.class).putExtra("productId", "8003");
        ProductActivity page = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        waitFor(() -> texts(page.getWindow().getDecorView()).contains("Blueberries 250g"));
        assertTrue(texts(page.getWindow().getDecorView()).contains("$4.99"));
        EventTracker store = new EventTracker(app);
        page.findViewById(R.id.add_to_cart_button).performClick();
        assertEquals("Blueberries 250g", ProductDao.loadCartItems(store, "").get(0).name);
        page.findViewById(R.id.wishlist_button).performClick();
        assertTrue(ProductDao.containsProduct("8003", store));
    }
}
