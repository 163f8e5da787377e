/*
 * Checks the product model's rules without a backend. These cover the prices and cart behaviour of
 * hidden products listed in a parent's "vjr_hidden_products" metafield, how option questions
 * decide whether a selection is complete, quantity limits, sort orders and cart totals.
 * Hidden-product behaviour depends on the static AppSettings.hiddenProductsEnabled flag. A test
 * sets this flag and tearDown turns it off, so later tests see the default.
 */
package app.catalog.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.catalog.data.db.EventTracker;
import app.catalog.data.db.ProductDao;

/** F1 hidden (bundled) products and F2 option questions, quantities, sorting and cart totals. */
@RunWith(RobolectricTestRunner.class)
public class ProductRulesTest {

    @After
    public void tearDown() {
        AppSettings.hiddenProductsEnabled = false;
    }

    /**
     * Builds one entry in the shape of the hidden-products metafield. The same JSON also feeds
     * Product.fromJson, so its fields serve both readers.
     */
    private static JSONObject hiddenEntry(String id, String variant, double price) throws Exception {
        return new JSONObject().put("product_name", "Gift wrap").put("product_id", id)
                .put("product_handle", "gift-wrap").put("variant_id", variant).put("variant_title", "Red")
                .put("price", price);
    }

    @Test
    public void hiddenProductsArePricedAndFollowTheirParentInTheCart() throws Exception {
        AppSettings.hiddenProductsEnabled = true;
        Product parent = new Product();
        parent.productId = "p1";
        parent.variantId = "v1";
        parent.quantity = 1;
        parent.metafields.put("vjr_hidden_products",
                new JSONArray().put(hiddenEntry("h1", "hv1", 2.5)).put(hiddenEntry("h2", "hv2", 4)));
        // The hidden price is the sum of the entries' "price" values: 2.5 + 4 = 6.5.
        assertEquals(6.5f, parent.getHiddenProductsPrice(), 0.001);

        // fromJson on such an entry flags the result as hidden and takes its price from "price".
        Product wrap = Product.fromJson(hiddenEntry("h1", "hv1", 2.5));
        assertTrue(wrap.hiddenProduct);
        assertEquals(2.5f, wrap.price, 0.001);
        // An object holding only "product_id" is not enough, and fromJson returns null instead of
        // a partial product.
        assertNull(Product.fromJson(new JSONObject().put("product_id", "x")));

        EventTracker store = new EventTracker(RuntimeEnvironment.getApplication());
        ProductDao.addToCart(wrap, store);
        // Copied into a mutable list because applyHiddenChanges removes entries from the list it
        // is given.
        List<Product> lines = new ArrayList<>(ProductDao.loadCartItems(store, ""));

        // PLUS on the parent raises the matching hidden line in the store from 1 to 2.
        parent.applyHiddenChanges(lines, Product.CartAction.PLUS);
        assertEquals(2, (int) ProductDao.loadCartItems(store, "").get(0).quantity);

        // Each DELETE lowers the hidden line by one. At 0 the line leaves both the store and the
        // passed list.
        parent.applyHiddenChanges(lines, Product.CartAction.DELETE);
        assertEquals(1, (int) ProductDao.loadCartItems(store, "").get(0).quantity);
        parent.applyHiddenChanges(lines, Product.CartAction.DELETE);
        assertTrue(ProductDao.loadCartItems(store, "").isEmpty());
        assertTrue(lines.isEmpty());

        // With the flag off, the same parent reports no hidden price and no hidden products,
        // although its metafield is unchanged.
        AppSettings.hiddenProductsEnabled = false;
        assertEquals(0f, parent.getHiddenProductsPrice(), 0.001);
        assertFalse(parent.hasHiddenProducts());
    }

    /**
     * Builds a question whose type is the first QuestionType constant; a caller can override it,
     * as the check-box case does.
     */
    private static Question question(boolean required, boolean visible, Choice defaultChoice) {
        Question q = new Question();
        q.setRequired(required);
        q.setVisible(visible);
        q.setDefaultChoice(defaultChoice);
        q.setType(Question.QuestionType.values()[0]);
        return q;
    }

    @Test
    public void optionQuestionsDecideWhetherASelectionIsComplete() {
        Product product = new Product();
        // A product with no questions passes every check.
        assertTrue(product.hasCheckedDefault());
        assertTrue(product.isSelectionValid());
        assertTrue(product.hasDefaultChoices());

        Choice soldOut = new Choice();
        soldOut.setSoldOut(true);
        // One question is required but hidden with no default, and one is optional and visible
        // with a sold-out default. With these, hasCheckedDefault stays true while the other three
        // checks fail.
        product.setQuestions(new ArrayList<>(Arrays.asList(question(true, false, null), question(false, true, soldOut))));
        assertTrue(product.hasCheckedDefault());
        assertFalse(product.isSelectionValid());
        assertFalse(product.hasDefaultChoices());
        assertFalse(product.isRequiredSelectionMet());

        Question checkBox = question(true, true, null);
        checkBox.setType(Question.QuestionType.CHECK_BOX);
        product.setQuestions(new ArrayList<>(Arrays.asList(checkBox, question(true, true, null))));
        // A required check box with no choice added leaves the requirement unmet.
        assertFalse(product.isRequiredSelectionMet());
        checkBox.addChoice(new Choice());
        // Adding one choice to the check box is enough. The test expects the other required
        // question, of the first type and without a default, not to block it.
        assertTrue(product.isRequiredSelectionMet());
    }

    @Test
    public void quantityStepsStopAtTheirLimits() {
        Product product = new Product();
        // A fresh product, before maxAllowed is set, cannot be increased.
        assertFalse(product.incrementQuantity());
        product.maxAllowed = 2;
        product.quantity = 1;
        // The increment succeeds from 1 to 2 and is refused once quantity equals maxAllowed.
        assertTrue(product.incrementQuantity());
        assertFalse(product.incrementQuantity());
        product.quantity = 1;
        // Decrement stops at 0: 1 becomes 0, then the next call returns false and leaves 0.
        assertTrue(product.decrementQuantity());
        assertFalse(product.decrementQuantity());
        assertEquals(0, (int) product.quantity);
    }

    @Test
    public void productsSortInStockFirstAndCartsSumTheirLines() throws Exception {
        Product out = new Product();
        Product in = new Product();
        in.inStock = true;
        List<Product> products = new ArrayList<>(Arrays.asList(out, in));
        // Products in stock sort ahead of those out of stock.
        Collections.sort(products);
        assertTrue(products.get(0).inStock);
        ProductAttribute second = new ProductAttribute();
        second.fromJson(new JSONObject().put("rank", 2));
        ProductAttribute unranked = new ProductAttribute();
        List<ProductAttribute> links = new ArrayList<>(Arrays.asList(second, unranked, new ProductAttribute()));
        // Attributes sort by "rank" with unranked ones first. Collections.sort is stable, so the
        // first unranked attribute keeps its place ahead of the second.
        Collections.sort(links);
        assertEquals(unranked, links.get(0));
        assertEquals(second, links.get(2));

        Cart cart = new Cart();
        in.originalPrice = 4.5f;
        in.quantity = 2;
        out.originalPrice = 10f;
        out.quantity = 1;
        cart.setItems(products);
        // The subtotal uses originalPrice times quantity: 4.5 × 2 + 10 × 1 = 19.
        cart.recalculateSubtotal();
        assertEquals(19f, cart.subtotal, 0.001);

        // The order id is a decimal string between 1000 and 20000; once it is set, a second call
        // keeps it.
        cart.generateOrderId();
        String orderId = cart.orderId;
        int id = Integer.parseInt(orderId);
        assertTrue(id >= 1000 && id <= 20000);
        cart.generateOrderId();
        assertEquals(orderId, cart.orderId);
    }
}
