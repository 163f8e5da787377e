package app.catalog.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.catalog.model.Product;
import com.qualaro.utils.MyApplication;

/** Reads and writes products in the EventTracker store: cart lines, wishlist and recently viewed. */
public class ProductDao {
    private static final String LINE = "product_id = ? AND variant_id = ?";

    public static List<Product> loadCartItems(EventTracker store, String filter) {
        String where = filter == null || filter.isEmpty() ? null : "name LIKE ?";
        String[] args = where == null ? null : new String[]{"%" + filter + "%"};
        return read(store.db().query("cart", null, where, args, null, null, "timestamp"));
    }

    /** Adds a product to the cart, or raises the quantity of its line. */
    public static void addToCart(Product product, EventTracker store) {
        int quantity = Math.max(1, product.quantity == null ? 0 : product.quantity);
        SQLiteDatabase db = store.db();
        try (Cursor c = db.query("cart", new String[]{"quantity"}, LINE, line(product), null, null, null)) {
            if (c.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("quantity", c.getInt(0) + quantity);
                db.update("cart", values, LINE, line(product));
                return;
            }
        }
        ContentValues values = values(product);
        values.put("quantity", quantity);
        db.insert("cart", null, values);
    }

    public static void removeProduct(Product product) {
        defaultStore().db().delete("cart", LINE, line(product));
    }

    public static void deleteProduct(Product product) {
        removeProduct(product);
    }

    public static void updateProduct(Product product) {
        ContentValues values = new ContentValues();
        values.put("quantity", product.quantity);
        defaultStore().db().update("cart", values, LINE, line(product));
    }

    /** A completed checkout empties the cart. */
    public static void onOrderCompleted(EventTracker store) {
        store.db().delete("cart", null, null);
    }

    /** The recently viewed products, in the given order clause. */
    public static List<Product> getProducts(String orderClause, EventTracker store) {
        return read(store.db().rawQuery("SELECT * FROM recent" + orderClause, null));
    }

    public static void addViewedProduct(Product product, EventTracker store) {
        store.db().insertWithOnConflict("recent", null, values(product), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static boolean containsProduct(String productId, EventTracker store) {
        try (Cursor c = store.db().query("wishlist", null, "product_id = ?", new String[]{productId}, null, null, null)) {
            return c.moveToFirst();
        }
    }

    public static void addProduct(Product product, EventTracker store) {
        store.db().insertWithOnConflict("wishlist", null, values(product), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void removeProduct(String productId, EventTracker store) {
        store.db().delete("wishlist", "product_id = ?", new String[]{productId});
    }

    public static List<Product> getWishlistProducts(EventTracker store) {
        return read(store.db().query("wishlist", null, null, null, null, null, "timestamp DESC"));
    }

    private static EventTracker shared;
    private static MyApplication sharedOwner;

    /** The app's store, for callers that hold none of their own. */
    public static synchronized EventTracker defaultStore() {
        if (shared == null || sharedOwner != MyApplication.getInstance()) {
            sharedOwner = MyApplication.getInstance();
            shared = new EventTracker(sharedOwner);
        }
        return shared;
    }

    private static String[] line(Product product) {
        return new String[]{product.productId, product.variantId == null ? "" : product.variantId};
    }

    private static ContentValues values(Product p) {
        ContentValues values = new ContentValues();
        values.put("product_id", p.productId);
        values.put("variant_id", p.variantId == null ? "" : p.variantId);
        values.put("name", p.name);
        values.put("price", p.price);
        values.put("original_price", p.originalPrice);
        values.put("image_url", p.imageUrl);
        values.put("handle", p.handle);
        values.put("vendor", p.vendor);
        values.put("quantity", p.quantity);
        values.put("max_allowed", p.maxAllowed);
        values.put("metafields", p.metafields == null ? null : p.metafields.toString());
        values.put("timestamp", System.currentTimeMillis());
        return values;
    }

    private static List<Product> read(Cursor c) {
        List<Product> products = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                Product p = new Product();
                p.productId = c.getString(c.getColumnIndexOrThrow("product_id"));
                p.variantId = c.getString(c.getColumnIndexOrThrow("variant_id"));
                p.name = c.getString(c.getColumnIndexOrThrow("name"));
                p.title = p.name;
                p.price = c.getFloat(c.getColumnIndexOrThrow("price"));
                p.originalPrice = c.getFloat(c.getColumnIndexOrThrow("original_price"));
                p.imageUrl = c.getString(c.getColumnIndexOrThrow("image_url"));
                p.handle = c.getString(c.getColumnIndexOrThrow("handle"));
                p.vendor = c.getString(c.getColumnIndexOrThrow("vendor"));
                p.quantity = c.getInt(c.getColumnIndexOrThrow("quantity"));
                p.maxAllowed = c.getInt(c.getColumnIndexOrThrow("max_allowed"));
                String metafields = c.getString(c.getColumnIndexOrThrow("metafields"));
                if (metafields != null) p.metafields = new JSONObject(metafields);
                p.inStock = true;
                products.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
        return products;
    }
}
