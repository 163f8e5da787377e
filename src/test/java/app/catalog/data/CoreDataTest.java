/*
 * Exercises the local cart and wishlist tables and the Shopify customer and cart calls against the
 * backend that BackendRule provides. Asynchronous results arrive through ApiCallback instances
 * built by record(). These all write into one shared slot, which each step clears before its call
 * and then polls with waitFor until something lands.
 */
package app.catalog.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.BackendRule.waitFor;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.catalog.data.db.EventTracker;
import app.catalog.data.db.ProductDao;
import app.catalog.data.network.ApiCallback;
import app.catalog.data.prefs.PreferenceUtils;
import app.catalog.data.remote.shopify.CartApi;
import app.catalog.data.remote.shopify.CustomerAuth;
import app.catalog.model.Customer;
import app.catalog.model.Product;
import testing.BackendRule;

/** The core the jobs rest on: the local store, Shopify accounts and carts. */
@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {
    @Rule
    public BackendRule server = new BackendRule();

    /**
     * Holds the last callback result. A success stores the value itself and a failure stores a
     * String starting "failed: ", so steps tell them apart by type or prefix. It must be reset to
     * null before each call, since waitFor only waits for a non-null value.
     */
    private final AtomicReference<Object> answer = new AtomicReference<>();

    /**
     * Generic so the same recorder fits callbacks returning Customer, Boolean or JSONObject; the
     * caller casts answer.get() to the type it expects.
     */
    private <T> ApiCallback<T> record() {
        return new ApiCallback<T>() {
            @Override
            public void onSuccess(T result) {
                answer.set(result);
            }

            @Override
            public void onFailure(String error) {
                answer.set("failed: " + error);
            }
        };
    }

    @Before
    public void setUp() {
        // The current customer is static, so clearing it keeps a customer registered in one test
        // from carrying into the next.
        Customer.setCurrent(null);
    }

    @Test
    public void cartAndWishlistTablesKeepTheirLines() throws Exception {
        EventTracker store = new EventTracker(RuntimeEnvironment.getApplication());
        store.start();
        Product tea = new Product();
        tea.productId = "101";
        tea.variantId = "v1";
        tea.name = "Green tea";
        tea.price = 4f;
        ProductDao.addToCart(tea, store);
        // Adding the same product twice merges into one line with quantity 2 rather than two
        // lines.
        ProductDao.addToCart(tea, store);
        assertEquals(2, (int) ProductDao.loadCartItems(store, "").get(0).quantity);
        // The second argument filters lines by name: "" keeps all lines, "coffee" matches none,
        // and "tea" still finds the line named "Green tea".
        assertTrue(ProductDao.loadCartItems(store, "coffee").isEmpty());
        tea.quantity = 5;
        // updateProduct takes no store and overwrites the quantity, so the line goes from 2 to 5,
        // not 7.
        ProductDao.updateProduct(tea);
        assertEquals(5, (int) ProductDao.loadCartItems(store, "tea").get(0).quantity);
        ProductDao.onOrderCompleted(store);
        assertTrue(ProductDao.loadCartItems(store, "").isEmpty());

        // The wishlist is kept apart from the cart: it still accepts the product after the cart
        // was emptied, and it is looked up and removed by productId.
        ProductDao.addProduct(tea, store);
        assertTrue(ProductDao.containsProduct("101", store));
        assertEquals("Green tea", ProductDao.getWishlistProducts(store).get(0).name);
        ProductDao.removeProduct("101", store);
        assertFalse(ProductDao.containsProduct("101", store));
    }

    @Test
    public void shopifyCustomersRegisterLogInAndKeepTheirCart() throws Exception {
        // A successful register hands back the Customer and also makes it the current customer.
        CustomerAuth.register("Dora", "Lee", "dora@example.com", "secret1", record());
        waitFor(() -> answer.get() != null);
        assertEquals("Dora", ((Customer) answer.get()).firstName);
        assertEquals("dora@example.com", Customer.getCurrent().email);

        answer.set(null);
        CustomerAuth.login("dora@example.com", "wrong", record());
        waitFor(() -> answer.get() != null);
        assertTrue(answer.get().toString().startsWith("failed"));

        answer.set(null);
        // Registering an email that already exists fails.
        CustomerAuth.register("Dora", "Lee", "dora@example.com", "other", record());
        waitFor(() -> answer.get() != null);
        assertTrue(answer.get().toString().startsWith("failed"));

        answer.set(null);
        // The no-argument login reads these two saved preferences and reports Boolean.TRUE on
        // success.
        PreferenceUtils.putString("CustomerEmailPrefs", "dora@example.com");
        PreferenceUtils.putString("CustomerPassword", "secret1");
        CustomerAuth.login(record());
        waitFor(() -> answer.get() != null);
        assertEquals(Boolean.TRUE, answer.get());

        EventTracker store = new EventTracker(RuntimeEnvironment.getApplication());
        Product tea = new Product();
        tea.productId = "101";
        tea.variantId = "v1";
        tea.name = "Green tea";
        tea.quantity = 2;
        ProductDao.addToCart(tea, store);
        answer.set(null);
        // fetchToken answers with a JSONObject whose "token" is non-empty.
        CartApi.fetchToken(true, record());
        waitFor(() -> answer.get() != null);
        assertTrue(((JSONObject) answer.get()).getString("token").length() > 0);

        // Emptying the local cart and then calling loadCart brings the line back, so the remote
        // cart kept what was added before the token was fetched.
        ProductDao.onOrderCompleted(store);
        CartApi.loadCart(null);
        assertEquals("Green tea", ProductDao.loadCartItems(store, "").get(0).name);
    }
}
