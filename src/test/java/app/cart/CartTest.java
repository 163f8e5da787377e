package app.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testing.BackendRule.waitFor;
import static testing.Screens.next;
import static testing.Screens.tap;
import static testing.Screens.texts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.catalog.data.db.EventTracker;
import app.catalog.data.db.ProductDao;
import app.catalog.model.Product;
import com.qualaro.robin.activity.CartActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.ProductActivity;
import com.qualaro.robin.activity.WishlistActivity;
import com.qualaro.utils.WishlistManager;
import com.qualaro.widget.gridview.ProductGridView;
import com.qualaro.widget.verticallist.cart.CartListView;
import in.greenbee.R;
import testing.BackendRule;
import testing.Screens;

/** The cart, its checkouts and the wishlist (jobs D1–D3, D5). */
@RunWith(RobolectricTestRunner.class)
public class CartTest {
    @Rule
    public BackendRule server = new BackendRule();

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Screens.loadConfig();
    }

    private Intent opened(Class<?> screen) {
        Intent intent = next();
        assertNotNull("nothing opened", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static View laidOut(android.app.Activity activity) {
        return laidOut(activity.getWindow().getDecorView());
    }

    private static View laidOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return root;
    }

    private void addToCart(String productId, String name) {
        Intent intent = new Intent(app, ProductActivity.class).putExtra("productId", productId);
        ProductActivity page = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        waitFor(() -> texts(page.getWindow().getDecorView()).contains(name));
        page.findViewById(R.id.add_to_cart_button).performClick();
    }

    /** The cart screen as the home toolbar's cart action opens it. */
    private View cartFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        while (next() != null) ;
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        return laidOut(Robolectric.buildActivity(CartActivity.class, opened(CartActivity.class)).setup().get());
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BackendRule.advance(10);
    }

    @Test
    public void theCartShowsItsItemsWithTotalsRemovesOnConfirmAndThenStartsShopping() {
        addToCart("8003", "Blueberries 250g");
        addToCart("8001", "Organic oranges 1kg");
        View cart = cartFromHome();
        List<String> texts = texts(cart);
        assertTrue(texts.containsAll(Arrays.asList("Blueberries 250g", "Organic oranges 1kg", "ITEMS (2):", "$ 8.48", "$ 9.48", "-$ 1.00")));

        CartListView lines = cart.findViewById(R.id.cartlist);
        lines.performItemClick(lines.getChildAt(0), 0, 0);
        assertEquals("8003", opened(ProductActivity.class).getStringExtra("productId"));

        lines.getChildAt(0).findViewById(R.id.cart_item_remove).performClick();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .contains("Blueberries 250g"));
        assertEquals(2, ProductDao.loadCartItems(new EventTracker(app), "").size());
        confirm();
        assertEquals(1, ProductDao.loadCartItems(new EventTracker(app), "").size());
        assertTrue(texts(laidOut(cart)).contains("$ 3.49"));
        assertFalse(texts(cart).contains("Blueberries 250g"));

        lines.getChildAt(0).findViewById(R.id.cart_item_remove).performClick();
        confirm();
        Button checkout = cart.findViewById(R.id.checkout_button);
        assertEquals(app.getString(R.string.shopping_text), checkout.getText().toString());
        checkout.performClick();
        opened(HomeActivity.class);
    }

    @Test
    public void theWishlistShowsTheSavedProductsAndOpensOne() {
        Product oranges = new Product();
        oranges.productId = "8001";
        oranges.name = "Organic oranges 1kg";
        oranges.price = 3.49f;
        WishlistManager.addToWishlist(oranges, app);
        View screen = laidOut(Robolectric.buildActivity(WishlistActivity.class).setup().get());
        assertTrue(texts(screen).contains("Organic oranges 1kg"));
        ProductGridView grid = screen.findViewById(R.id.favlist);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("8001", opened(ProductActivity.class).getStringExtra("productId"));
    }

    @Test
    public void anEmptyWishlistStartsShopping() {
        View screen = laidOut(Robolectric.buildActivity(WishlistActivity.class).setup().get());
        tap(screen, app.getString(R.string.shopping_text), false);
        opened(HomeActivity.class);
    }
}
