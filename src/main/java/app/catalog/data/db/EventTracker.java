package app.catalog.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/** The app's local SQLite store: the cart, the wishlist and the recently viewed products. */
public class EventTracker extends SQLiteOpenHelper {
    static final String DATABASE = "shop.db";
    private static final String PRODUCT_COLUMNS = "product_id TEXT NOT NULL, variant_id TEXT NOT NULL DEFAULT '', "
            + "name TEXT, price REAL, original_price REAL, image_url TEXT, handle TEXT, vendor TEXT, "
            + "quantity INTEGER NOT NULL DEFAULT 1, max_allowed INTEGER, metafields TEXT, timestamp INTEGER";

    private final Context context;
    private SQLiteDatabase database;

    public EventTracker(Context context) {
        super(context.getApplicationContext(), DATABASE, null, 1);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cart (" + PRODUCT_COLUMNS + ", PRIMARY KEY (product_id, variant_id))");
        db.execSQL("CREATE TABLE wishlist (" + PRODUCT_COLUMNS + ", PRIMARY KEY (product_id))");
        db.execSQL("CREATE TABLE recent (" + PRODUCT_COLUMNS + ", PRIMARY KEY (product_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Opens the store, creating its tables on first use. */
    public void start() throws IOException {
        try {
            database = getWritableDatabase();
        } catch (SQLiteException e) {
            throw new IOException(e);
        }
    }

    public void createDatabase() throws IOException {
        start();
    }

    /** True once the store's file exists. */
    public boolean checkDatabase() {
        return context.getDatabasePath(DATABASE).exists();
    }

    public boolean openDatabase() {
        try {
            start();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** True when the store is open, opening it if need be. */
    public boolean isReady() {
        return database != null && database.isOpen() || openDatabase();
    }

    SQLiteDatabase db() {
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
        return database;
    }
}
