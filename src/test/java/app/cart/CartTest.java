package app.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testing.Screens.next;
import static testing.Screens.tap;
import static testing.Screens.texts;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.catalog.model.Product;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.ProductActivity;
import com.qualaro.robin.activity.WishlistActivity;
import com.qualaro.utils.WishlistManager;
import com.qualaro.widget.gridview.ProductGridView;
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
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        return root;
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
