package app.catalog.data.network;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.catalog.data.prefs.PreferenceUtils;
import app.catalog.model.AppConstants;
import app.catalog.model.AppSettings;
import app.catalog.model.CategoryItem;
import app.catalog.model.HomeSection;
import app.catalog.model.Product;
import app.catalog.model.Settings;
import app.catalog.model.UserProfile;

/** Reads the backend's answers into the app's models and keeps the shop's home data. */
public class HomeDataRepository {
    private static final String HOME_DATA = "home_data";
    private static JSONObject homeData;

    /** Fills AppConstants and AppSettings from the shop's config; false for an unknown store. */
    public static boolean parseConfig(JSONObject config, Activity activity) {
        JSONObject constants = config.optJSONObject("constants");
        if (constants == null) {
            return false;
        }
        AppSettings.load(config);
        AppConstants.load(constants);
        String status = config.optString("status");
        AppConstants.appInactive = status.equals("inactive");
        AppConstants.appOnline = !status.equals("maintenance");
        return true;
    }

    public static void saveHomeData(JSONObject data, Context context) {
        homeData = data;
        PreferenceUtils.putString(HOME_DATA, data.toString());
    }

    static void clear() {
        homeData = null;
        PreferenceUtils.remove(HOME_DATA);
    }

    private static JSONObject homeData() {
        if (homeData == null) {
            try {
                String saved = PreferenceUtils.getString(HOME_DATA);
                homeData = saved.length() > 0 ? new JSONObject(saved) : null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return homeData;
    }

    /** The saved page of that handle ("home", "drawer" or a page's handle), or null. */
    public static Settings getSettings(String pageHandle) {
        JSONObject data = homeData();
        JSONObject page = data == null ? null : data.optJSONObject("pages") == null ? null
                : data.optJSONObject("pages").optJSONObject(pageHandle);
        if (page == null) {
            return null;
        }
        List<HomeSection> sections = new ArrayList<>();
        JSONArray items = page.optJSONArray("sections");
        for (int i = 0; items != null && i < items.length(); i++) {
            sections.add(new HomeSection(items.optJSONObject(i)));
        }
        Settings settings = new Settings();
        settings.setConfig(page);
        settings.setToken(page.optString("color", null));
        settings.setEntries(sections);
        return settings;
    }

    public static void loadCategories() {
        List<CategoryItem> categories = new ArrayList<>();
        JSONObject data = homeData();
        JSONArray items = data == null ? null : data.optJSONArray("categories");
        for (int i = 0; items != null && i < items.length(); i++) {
            categories.add(new CategoryItem(items.optJSONObject(i)));
        }
        AppSettings.setCategories(categories);
    }

    public static List<Product> parseProducts(JSONArray items, Context context) {
        List<Product> products = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject p = items.optJSONObject(i);
            if (p == null) continue;
            Product product = new Product();
            product.productId = p.optString("id");
            product.name = p.optString("title");
            product.title = product.name;
            product.originalPrice = (float) p.optDouble("price", 0); // the price paid
            product.price = (float) p.optDouble("compare_at_price", product.originalPrice);
            product.imageUrl = p.optString("image");
            product.variantId = p.optString("variant_id");
            product.handle = p.optString("handle");
            product.vendor = p.optString("vendor");
            product.productType = p.optString("product_type");
            product.description = p.optString("description");
            product.subtitle = product.description;
            product.inStock = p.optBoolean("in_stock", true);
            product.maxAllowed = 999;
            JSONObject metafields = p.optJSONObject("metafields");
            if (metafields != null) product.metafields = metafields;
            products.add(product);
        }
        return products;
    }

    public static List<UserProfile> parseList(JSONObject answer) {
        List<UserProfile> stores = new ArrayList<>();
        JSONArray items = answer.optJSONArray("stores");
        for (int i = 0; items != null && i < items.length(); i++) {
            stores.add(new UserProfile(items.optJSONObject(i)));
        }
        return stores;
    }

    public static List<UserProfile> parseSearchResults(JSONObject answer) {
        return parseList(answer);
    }
}
