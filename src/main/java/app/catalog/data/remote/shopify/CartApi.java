/*
 * Keeps the signed-in customer's Shopify cart and the local cart in step through the shop's
 * GraphClient. loadCart fetches the customer's cart and adds to the local cart only the lines it
 * lacks; refreshCart and syncCart simply run it. fetchToken and fetchCart turn products into JSON
 * lines, create a Shopify cart from them and hand the answer to the callback on the main thread.
 * Every request carries the customer access token that CustomerAuth saved in preferences, or null
 * when there is none.
 */
package app.catalog.data.remote.shopify;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.catalog.data.db.EventTracker;
import app.catalog.data.db.ProductDao;
import app.catalog.data.network.ApiCallback;
import app.catalog.data.prefs.PreferenceUtils;
import app.catalog.model.Product;
import com.qualaro.utils.MyApplication;

/** The Shopify cart of the signed-in customer, kept in step with the local cart. */
public class CartApi {
    /**
     * Callbacks are posted through this main-looper handler, so onSuccess always runs on the UI
     * thread whatever thread made the call.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    /** Brings the lines of the customer's saved Shopify cart into the local cart. */
    public static void loadCart(Activity activity) {
        JSONObject cart = MyApplication.getGraphClient().customerCart(token());
        // A null cart, or a cart without a "lines" array, leaves the local cart untouched.
        JSONArray lines = cart == null ? null : cart.optJSONArray("lines");
        if (lines == null) return;
        EventTracker store = ProductDao.defaultStore();
        List<Product> local = ProductDao.loadCartItems(store, "");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            Product product = new Product();
            product.productId = line.optString("productId");
            product.variantId = line.optString("variantId");
            product.name = line.optString("title");
            product.price = (float) line.optDouble("price", 0);
            // originalPrice is set equal to price so that lines() later sends back the same price
            // it read here.
            product.originalPrice = product.price;
            product.imageUrl = line.optString("image");
            product.quantity = line.optInt("quantity", 1);
            boolean present = false;
            for (Product p : local) {
                // A line matches only when both productId and variantId are equal, so the same
                // product in another variant counts as a new line.
                present |= p.productId.equals(product.productId) && p.variantId.equals(product.variantId);
            }
            // Only missing lines are added; the quantity of a line already in the local cart is
            // not updated from Shopify.
            if (!present) ProductDao.addToCart(product, store);
        }
    }

    public static void refreshCart(Activity activity) {
        loadCart(activity);
    }

    public static void syncCart(Activity activity) {
        loadCart(activity);
    }

    /** Creates a Shopify cart (from the local cart lines when withItems) and answers it with its "token". */
    public static void fetchToken(boolean withItems, ApiCallback<JSONObject> callback) {
        // With withItems false the Shopify cart is created with an empty lines array.
        List<Product> items = withItems
                ? ProductDao.loadCartItems(ProductDao.defaultStore(), "")
                : new java.util.ArrayList<>();
        JSONObject cart = MyApplication.getGraphClient().cartCreate(token(), lines(items));
        main.post(() -> callback.onSuccess(cart));
    }

    /**
     * This raw overload forwards with withItems true, so the new cart holds the local cart lines.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void fetchToken(ApiCallback callback) {
        fetchToken(true, callback);
    }

    /** The Shopify cart of these products; each line carries the product's metafields as its attributes. */
    public static void fetchCart(Context context, List<Product> products, ApiCallback<JSONObject> callback) {
        JSONObject cart = MyApplication.getGraphClient().cartCreate(token(), lines(products));
        main.post(() -> callback.onSuccess(cart));
    }

    private static String token() {
        String token = PreferenceUtils.getString(CustomerAuth.ACCESS_TOKEN);
        // An empty saved token becomes null, so a guest's request carries no customer token.
        return token.length() == 0 ? null : token;
    }

    private static JSONArray lines(List<Product> products) {
        JSONArray lines = new JSONArray();
        try {
            for (Product p : products) {
                // The price sent is originalPrice, not price, and each product's metafields become
                // the line's "attributes".
                lines.put(new JSONObject().put("productId", p.productId).put("variantId", p.variantId)
                        .put("title", p.name).put("price", p.originalPrice).put("image", p.imageUrl)
                        .put("quantity", p.quantity).put("attributes", p.metafields));
            }
        } catch (Exception e) {
            // If a put throws, the loop stops and the lines built so far are still returned.
            e.printStackTrace();
        }
        return lines;
    }
}
