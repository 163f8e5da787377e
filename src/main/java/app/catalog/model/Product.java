/*
 * Models a catalog product that also serves as a cart line: identity, variant, prices, quantities,
 * options, questions and metafields, mostly as public fields. Quantity changes go through
 * incrementQuantity and decrementQuantity, bounded by maxAllowed and zero. The question checks
 * walk the Question list and its default choices to judge whether a selection is complete. Hidden
 * products come from the vjr_hidden_products metafield array when
 * AppSettings.hiddenProductsEnabled is true: fromJson turns one entry into a cart line,
 * getHiddenProductsPrice sums their prices, and applyHiddenChanges applies a cart action to
 * matching lines in a list and passes them to ProductDao.
 */
package app.catalog.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.catalog.data.db.ProductDao;
import com.qualaro.utils.WishlistManager;

public class Product implements Comparable<Product> {
    public String productId = "";
    public List<Question> questions;
    public Float rating;
    public String handle;

    public String variantId;
    public Float price;
    public Float originalPrice;
    public String name;
    public String title;
    public String description;
    public String imageUrl;
    public String vendor;
    public String collection;
    public List<PriceTier> priceTiers;
    public String shippingNote;
    public String slug;
    public String sellerId;
    public String unit;
    public String notes;
    public Integer minQuantity;
    public Integer maxQuantity;
    public String displayPrice;
    public String subtitle;
    public String productType;
    public String variantTitle;
    public boolean inStock;
    public Float weight;
    public String sku;
    public Integer position;
    public String optionString;
    public CartItem cartItem;
    public List<OptionRef> filterOptions;
    public List<ProductOption> options;
    public List<AddOn> addOns;
    public List<String> tags;
    public String brand;
    public Integer quantity;
    public List<ProductAction> actions;
    public JSONObject metafields;
    public String metaDescription;
    public Integer maxAllowed;
    public String metaTitle;
    public String barcode;
    /**
     * Only this private flag backs isHidden; it is separate from the public hiddenProduct flag
     * that fromJson sets.
     */
    private boolean hidden;
    public String stockStatus;
    public boolean hiddenProduct;

    /**
     * Gives most fields a non-null default so callers can read or unbox them without checks; name,
     * title, description, imageUrl, handle, variantId, variantTitle, sku, vendor, subtitle,
     * position and options stay null. maxAllowed starts at 0, which blocks incrementQuantity until
     * a limit is set.
     */
    public Product() {
        price = 0.0f;
        originalPrice = 0.0f;
        weight = 0.0f;
        productType = "";
        // Uses the package-private CartItem constructor, so the item starts with quantity 1,
        // unsaved, limit 20 and an empty key.
        cartItem = new CartItem();
        brand = "";
        slug = "";
        rating = 0.0f;
        minQuantity = 0;
        maxQuantity = 0;
        quantity = 0;
        hidden = false;
        maxAllowed = 0;
        metaTitle = "";
        metaDescription = "";
        optionString = "";
        unit = "";
        metafields = new JSONObject();
        questions = new ArrayList<>();
        collection = "";
        filterOptions = new ArrayList<>();
        tags = new ArrayList<>();
        actions = new ArrayList<>();
        addOns = new ArrayList<>();
        priceTiers = new ArrayList<>();
        sellerId = "";
        shippingNote = "";
        notes = "";
        stockStatus = "";
        barcode = "";
        displayPrice = "";
        hiddenProduct = false;
    }

    public String getProductId() {
        return productId;
    }

    public String getOptionString() {
        return optionString;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public Integer getMinQuantity() {
        return minQuantity;
    }

    public Float getPrice() {
        return price;
    }

    public Integer getMaxQuantity() {
        return maxQuantity;
    }

    public List<PriceTier> getPriceTiers() {
        return priceTiers;
    }

    public String getTitle() {
        return title;
    }

    public Float getOriginalPrice() {
        return originalPrice;
    }

    public String getDisplayPrice() {
        return displayPrice;
    }

    public String getCollection() {
        return collection;
    }

    public String getShippingNote() {
        return shippingNote;
    }

    public String getSlug() {
        return slug;
    }

    public List<ProductOption> getOptions() {
        return options;
    }

    public String getBrand() {
        return brand;
    }

    /**
     * Carries per-line cart state on top of an OptionRef key: quantity defaults to 1, saved to
     * false and limit to 20.
     */
    public static class CartItem extends OptionRef {
        public int quantity = 1;
        public boolean saved = false;
        public int limit = 20;

        CartItem() {
        }

        public CartItem(String key) {
            this.key = key;
        }
    }

    /**
     * Refuses when maxAllowed is 0 or quantity already equals it, and returns whether it added
     * one. Example: maxAllowed 3 and quantity 2 gives 3 and true; the next call returns false.
     * Both values must be non-null, because the checks unbox maxAllowed and call equals on
     * quantity.
     */
    public boolean incrementQuantity() {
        if (maxAllowed != 0 && !quantity.equals(maxAllowed)) {
            this.quantity = this.quantity + 1;
            return true;
        }
        return false;
    }

    /**
     * Returns true when there are no questions or when any question's default choice is sold out;
     * questions without a default are skipped, and in every other case the result is false.
     * Example: two questions whose defaults are both available give false.
     */
    public boolean hasCheckedDefault() {
        if (questions.size() == 0)
            return true;
        for (Question q : questions) {
            if (q.getDefaultChoice() != null) {
                if (q.getDefaultChoice().isSoldOut()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fails on the first question that is not visible, has no default choice and is required;
     * being visible, having a default or being optional each lets a question pass. An empty list
     * is valid.
     */
    public boolean isSelectionValid() {
        for (Question q : questions) {
            if (q.isVisible()
                    || q.getDefaultChoice() != null
                    || q.isOptional()) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * True only when every question has a default choice; an empty list also gives true.
     */
    public boolean hasDefaultChoices() {
        for (Question question : questions) {
            if (question.getDefaultChoice() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only required questions are checked. A required check-box question decides the result at
     * once from whether it has any choices, so later questions are not examined; any other
     * required question fails when it has no default choice. A required question with a null type
     * throws here.
     */
    public boolean isRequiredSelectionMet() {
        for (Question q : questions) {
            if (q.getRequired()) {
                if (q.getType().equals(Question.QuestionType.CHECK_BOX)) {
                    return q.getChoices() != null && q.getChoices().size() > 0;
                }
                if (q.getDefaultChoice() == null) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isInStock() {
        return inStock;
    }

    public void setRating(Float rating) {
        this.rating = rating;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Returns the position of the first option whose key equals the argument, or -1. Any
     * exception, such as a null list or an option with a null key, is swallowed and also yields
     * -1.
     */
    public int indexOfFilterOption(String key) {
        int index = -1;
        try {
            for (OptionRef option : filterOptions) {
                if (option.key.equals(key)) {
                    index = filterOptions.indexOf(option);
                    break;
                }
            }
        } catch (Exception e) {

        }
        return index;
    }

    public void setFilterOptions(List<OptionRef> filterOptions) {
        this.filterOptions = filterOptions;
    }

    public void setOriginalPrice(Float originalPrice) {
        this.originalPrice = originalPrice;
    }

    public void setPriceTiers(List<PriceTier> priceTiers) {
        this.priceTiers = priceTiers;
    }

    public Float getRating() {
        return rating;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setSelectable(boolean selectable) {

    }

    public void setStockStatus(String stockStatus) {
        this.stockStatus = stockStatus;
    }

    public String getBarcode() {
        return barcode;
    }

    /**
     * Key and label both start as empty strings, so a default instance yields no nulls for them
     * unless they are reassigned.
     */
    public static class OptionRef {
        public String key = "";
        public String label = "";

        public OptionRef() {
        }

        public OptionRef(String key) {
            this.key = key;
        }
    }

    public List<OptionRef> getFilterOptions() {
        return filterOptions;
    }

    public void setVariantId(String id) {
        this.variantId = id;
    }

    public String getHandle() {
        return handle;
    }

    public void setVariantTitle(String variantTitle) {
        this.variantTitle = variantTitle;
    }

    public void setSearchText(String text) {

    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setOptionString(String optionString) {
        // Stores an empty string in place of null, keeping optionString non-null.
        this.optionString = optionString == null ? "" : optionString;
    }

    public String getStockStatus() {
        return stockStatus;
    }

    public void setDisplayPrice(String displayPrice) {
        this.displayPrice = displayPrice;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public void setShippingNote(String shippingNote) {
        this.shippingNote = shippingNote;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public Float getWeight() {
        return weight;
    }

    public String getSku() {
        return sku;
    }

    public void setActions(List<ProductAction> actions) {
        this.actions = actions;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setOptions(List<ProductOption> options) {
        this.options = options;
    }

    public String getDescription() {
        return description;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public List<AddOn> getAddOns() {
        return addOns;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVendor() {
        return vendor;
    }

    public void setMetaTitle(String metaTitle) {
        this.metaTitle = metaTitle;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getProductType() {
        return productType;
    }

    public Integer getPosition() {
        return position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public String getVariantId() {
        return variantId;
    }

    public String getMetaTitle() {
        return metaTitle;
    }

    public String getVariantTitle() {
        return variantTitle;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    /**
     * Recreates the list if the public tags field was set to null, then appends; duplicates are
     * kept.
     */
    public void addTag(String tag) {
        if (this.tags == null) {
            tags = new ArrayList<>();
        }
        tags.add(tag);
    }

    public void setPrice(Float price) {
        this.price = price;
    }

    public void setMinQuantity(Integer minQuantity) {
        this.minQuantity = minQuantity;
    }

    public void setMaxQuantity(Integer maxQuantity) {
        this.maxQuantity = maxQuantity;
    }

    public void setVendorName(String vendor) {
        this.vendor = vendor;
    }

    public void setWeight(Float weight) {
        this.weight = weight;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public void setQuestions(List<Question> questions) {
        this.questions = questions;
    }

    public Integer getMaxAllowed() {
        return maxAllowed;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    // Sum of the prices of the hidden products listed in the metafields
    public float getHiddenProductsPrice() {
        float total = 0;
        try {
            // Returns 0 unless the flag is on, metafields is non-null and the array key exists.
            // Example: entries priced 4.5 and 2.0 give 6.5. Each price is read as a double and
            // narrowed to float, and a bad entry ends the loop, so the sum of the entries before
            // it is returned.
            if (metafields != null && AppSettings.hiddenProductsEnabled && metafields.has("vjr_hidden_products")) {
                JSONArray jsonArray = metafields.getJSONArray("vjr_hidden_products");
                for (int i = 0; i < jsonArray.length(); i++) {
                    total += (float) ((JSONObject) jsonArray.get(i)).getDouble("price");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return total;
    }

    public List<ProductAction> getActions() {
        return actions;
    }

    public void setMaxAllowed(Integer maxAllowed) {
        this.maxAllowed = maxAllowed;
    }

    public void setInStock(boolean inStock) {
        this.inStock = inStock;
    }

    /**
     * Orders in-stock products before out-of-stock ones and treats two products with the same
     * stock state as equal, so a stable sort keeps each group's order. Example: this out of stock
     * and another in stock gives 1, placing this after.
     */
    @Override
    public int compareTo(Product another) {
        return inStock == another.isInStock()
                ? 0
                : another.isInStock()
                ? 1
                : -1;
    }

    public void setAddOns(List<AddOn> addOns) {
        this.addOns = addOns;
    }

    public boolean hasHiddenProducts() {
        try {
            // Checks only the flag, metafields and key presence; an empty array still gives true.
            if (AppSettings.hiddenProductsEnabled && metafields != null && metafields.has("vjr_hidden_products")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean decrementQuantity() {
        // A quantity of zero returns false and stays zero; a null quantity throws on the
        // comparison.
        if (quantity == 0) {
            return false;
        }
        this.quantity = this.quantity - 1;
        return true;
    }

    /**
     * Builds a cart line for one entry of the hidden-products array. Every listed key must be
     * present, or the exception is printed and null returned, so callers must check for null.
     * price fills both price and originalPrice, quantity starts at 1, maxAllowed at 999 so
     * incrementQuantity can act, and the line is flagged hidden both by hiddenProduct and by the
     * singular vjr_hidden_product metafield.
     */
    public static Product fromJson(JSONObject p) {
        try {
            Product product = new Product();
            product.name = p.getString("product_name");
            product.productId = p.getString("product_id");
            product.handle = p.getString("product_handle");
            product.variantId = p.getString("variant_id");
            product.variantTitle = p.getString("variant_title");
            product.originalPrice = (float) p.getDouble("price");
            product.price = (float) p.getDouble("price");
            product.maxAllowed = 999;
            product.quantity = 1;
            product.hiddenProduct = true;
            product.metafields.put("vjr_hidden_product", true);
            return product;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Applies the given cart action to the matching hidden products in the list
    public void applyHiddenChanges(List<Product> products, CartAction action) {
        try {
            // Runs only under the same flag, metafields and key checks as getHiddenProductsPrice.
            // For each array entry it acts on the first product in the list with the same
            // productId and variantId; INSERT matches no branch, so it changes nothing.
            if (AppSettings.hiddenProductsEnabled && metafields != null && metafields.has("vjr_hidden_products")) {
                JSONArray jsonArray = metafields.getJSONArray("vjr_hidden_products");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject p = (JSONObject) jsonArray.get(i);
                    // Carries only the lookup keys. The entry's variant_id, which fromJson gave the
                    // hidden cart line, is compared against a cart product's variantId.
                    Product hiddenProduct = new Product();
                    hiddenProduct.productId = p.getString("product_id");
                    hiddenProduct.variantId = p.getString("variant_id");
                    hiddenProduct.variantTitle = p.getString("variant_title");
                    hiddenProduct.metafields = new JSONObject();
                    hiddenProduct.metafields.put("vjr_hidden_product", true);

                    for (Product phone : products) {
                        if (phone.productId.equals(hiddenProduct.productId)
                                && phone.variantId.equals(hiddenProduct.variantId)
                        ) {
                            // DELETE lowers a hidden line only while its quantity is above this
                            // product's quantity; otherwise the line goes to
                            // ProductDao.deleteProduct and WishlistManager.removeProduct and
                            // leaves the list. Example: hidden line at 3 and this product at 1
                            // gives 2; both at 1 removes the line.
                            if (action == CartAction.DELETE) {
                                if (phone.quantity > this.quantity) {
                                    phone.decrementQuantity();
                                    ProductDao.updateProduct(phone);
                                } else {
                                    ProductDao.deleteProduct(phone);
                                    WishlistManager.removeProduct(phone);
                                    products.remove(phone);
                                }
                            } else if (action == CartAction.UPDATE) {
                                // Passes the line to ProductDao without changing its quantity.
                                ProductDao.updateProduct(phone);
                            } else if (action == CartAction.PLUS) {
                                // Bounded by maxAllowed, 999 for lines built by fromJson, so a
                                // line already at the limit is passed on unchanged.
                                phone.incrementQuantity();
                                ProductDao.updateProduct(phone);
                            } else if (action == CartAction.MINUS) {
                                phone.decrementQuantity();
                                ProductDao.updateProduct(phone);
                            }
                            // Leaving the inner loop at once matters because the DELETE branch may
                            // have removed the element, and continuing the for-each over the
                            // modified list could throw ConcurrentModificationException. It also
                            // limits each entry to one matching line.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception, such as a missing key in an entry or a null id on a list product,
            // stops processing of the remaining entries; changes already made stay.
            e.printStackTrace();
        }
    }

    public enum CartAction {UPDATE, INSERT, DELETE, PLUS, MINUS}
}
