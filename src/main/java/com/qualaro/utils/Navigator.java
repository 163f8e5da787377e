/*
 * Turns link descriptions into screen starts. openLink reads a ProductAttribute's type and value
 * and starts the matching activity through start. Deep links and notifications first restart the
 * task at home with openHome, then open their link over it. linkOf turns a deep link's path into
 * the ProductAttribute that openLink takes, and openLinkWithCallback puts a network check in front
 * of openLink.
 */
package com.qualaro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qualaro.robin.activity.BlogListActivity;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.activity.DynamicActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.ProductActivity;
import com.qualaro.robin.activity.RegisterActivity;
import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.robin.activity.WishlistActivity;

import java.net.URI;

import app.catalog.model.AppSettings;
import app.catalog.model.Cart;
import app.catalog.model.ProductAttribute;
import app.telrivel.TelrivelHost;

/** Opens the app's screens: products, links by type, deep links, notifications and home. */
public class Navigator {

    public static void openProduct(Context context, String productId, String source) {
        // A missing context or an empty id opens nothing, so callers may pass unchecked values.
        if (context == null || productId == null || productId.isEmpty()) return;
        Intent intent = new Intent(context, ProductActivity.class);
        intent.putExtra("productId", productId);
        intent.putExtra("source", source);
        start(context, intent);
    }

    public static void openProductDetail(Context context, String productId, String source) {
        openProduct(context, productId, source);
    }

    /** Opens a link by its type: product, collection, page, url, cart, wishlist, blog, article; none/empty opens nothing. */
    public static void openLink(Activity activity, Context context, ProductAttribute attr, String source) {
        if (attr == null) return;
        // The activity is preferred; with only a plain context, start adds the new-task flag.
        Context from = activity != null ? activity : context;
        if (from == null) return;
        // Types are matched in lower case, so "Product" and "product" both open a product; a null
        // type becomes "" and falls to the no-op branch.
        String type = attr.getType() == null ? "" : attr.getType().toLowerCase();
        String value = attr.getValue() == null ? "" : attr.getValue();
        String name = attr.getName() == null ? "" : attr.getName();
        switch (type) {
            case "product":
                openProduct(from, value, source);
                break;
            case "collection": {
                Intent intent = new Intent(from, SearchResultsActivity.class);
                intent.putExtra("handle", value);
                intent.putExtra("toolbarTitle", name);
                start(from, intent);
                break;
            }
            case "page": {
                Intent intent = new Intent(from, DynamicActivity.class);
                intent.putExtra("page_handle", value);
                intent.putExtra("title", name);
                start(from, intent);
                break;
            }
            case "url": {
                Intent intent = new Intent(from, BrowserActivity.class);
                intent.putExtra("url", value);
                intent.putExtra("screenName", name);
                start(from, intent);
                break;
            }
            case "cart":
                start(from, new Intent(from, CartActivity.class));
                break;
            case "wishlist":
                start(from, new Intent(from, WishlistActivity.class));
                break;
            case "blog":
            case "article": {
                Intent intent = new Intent(from, BlogListActivity.class);
                // The extra key follows the type: "blog_handle" for a blog, "article_handle" for
                // an article.
                intent.putExtra(type + "_handle", value);
                start(from, intent);
                break;
            }
            case "none":
            case "":
            // Unknown types open nothing, with no error or message.
            default:
                break;
        }
    }

    /** openLink when online; offline, the no-network dialog whose retry tries the link again. */
    public static void openLinkWithCallback(Activity activity, Context context, ProductAttribute attr,
                                            String source, AppUtils.ActionListener listener) {
        if (AppUtils.isNetworkAvailable(context)) {
            openLink(activity, context, attr, source);
        } else {
            AppUtils.showNoNetworkDialog(activity, new AppUtils.ActionListener() {
                @Override
                public void onAction(String tag) {
                    // Retry runs the whole check again, so while still offline each retry shows
                    // the dialog once more.
                    openLinkWithCallback(activity, context, attr, source, listener);
                }
            }, "Link");
        }
    }

    /** Starts the home screen as the new task root. */
    public static void openHome(Activity activity, boolean afterRedeemPoint) {
        Intent intent = new Intent(activity, HomeActivity.class);
        // CLEAR_TASK with NEW_TASK removes every screen already in the task, so home is the only
        // one left.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    /**
     * Opens home, then the link's target on top: /products/ID-or-handle, /collections/HANDLE,
     * /pages/HANDLE; any other path stays on home.
     */
    public static void openDeeplink(URI uri, Activity activity, AppUtils.ActionListener listener,
                                    String screen, String title) {
        // Home goes first: if it were started after the link, its task clearing would remove the
        // link's screen too.
        openHome(activity, false);
        ProductAttribute attr = linkOf(uri);
        if (attr == null) return;
        // A non-empty title replaces the name linkOf copied from the handle, and that name becomes
        // the toolbar or page title.
        if (title != null && !title.isEmpty()) attr.setName(title);
        openLink(activity, activity, attr, screen);
    }

    /** Opens home, then the notification's link on top. */
    public static void openNotification(Activity activity, AppUtils.ActionListener listener,
                                        ProductAttribute attr, String screen) {
        openHome(activity, false);
        openLink(activity, activity, attr, screen);
    }

    /**
     * Leaves the login screen: to registration (as a guest with asGuest, which asks only the
     * email), or, with neither, back to where the user came from.
     */
    public static void navigateFromLogin(Activity activity, boolean openRegister, boolean asGuest, String source) {
        // With neither flag, no screen is started here.
        if (!openRegister && !asGuest) return;
        Intent intent = new Intent(activity, RegisterActivity.class);
        intent.putExtra("source", source);
        // guestcheckout is true only on the guest path; openRegister alone sends false.
        intent.putExtra("guestcheckout", asGuest);
        activity.startActivity(intent);
    }

    /** The last checkout step of the cart: its delivery method (TelrivelHost). */
    public static void openCheckout(Cart cart, Activity activity) {
        // The cart is stored before the screen starts; the intent itself carries no extras.
        AppSettings.saveCart(cart);
        activity.startActivity(new Intent(activity, TelrivelHost.class));
    }

    // The link a deep link's path names, or null for home. A product path wins over the
    // collection it is under (/collections/x/products/y).
    static ProductAttribute linkOf(URI uri) {
        if (uri == null || uri.getPath() == null) return null;
        // Example: "/collections/shoes/products/red-shirt" splits into "", "collections", "shoes",
        // "products", "red-shirt". "collections" sets collection shoes, then "products" replaces
        // it with product red-shirt and stops the loop.
        String[] parts = uri.getPath().split("/");
        String type = null;
        String value = null;
        // Each segment is checked against the one after it, which holds the handle; the loop stops
        // one short of the end, so a trailing keyword such as "/products" yields nothing.
        for (int i = 0; i + 1 < parts.length; i++) {
            String next = parts[i + 1];
            // Empty segments from doubled slashes are skipped, so "/products//x" does not match.
            if (next.isEmpty()) continue;
            if (parts[i].equals("products")) {
                type = "product";
                value = next;
                break;
            } else if (parts[i].equals("collections") && type == null) {
                type = "collection";
                value = next;
            } else if (parts[i].equals("pages") && type == null) {
                type = "page";
                value = next;
            }
        }
        if (type == null) return null;
        ProductAttribute attr = new ProductAttribute();
        attr.setType(type);
        attr.setValue(value);
        // The handle doubles as the name until a caller sets a title.
        attr.setName(value);
        return attr;
    }

    // Outside an activity the screen needs a task of its own.
    private static void start(Context context, Intent intent) {
        // Android refuses to start an activity from a non-activity context unless NEW_TASK is set.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
