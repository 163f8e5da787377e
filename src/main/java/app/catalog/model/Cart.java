/*
 * Holds one shopping cart's state: line items as Product objects, promotions, addresses, contact
 * email, notes and money amounts, most of them public fields that callers read and write directly.
 * Only the subtotal is derived here, from the items' original prices and quantities; the other
 * amounts are stored as given. The order id is created on first request and then kept.
 */
package app.catalog.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.qualaro.utils.AppUtils;

public class Cart {
    public CustomerAddress shipping;

    public boolean ready = false;
    public String cartId = "";
    public String currency;
    public String cartName = "";
    public String total = "";
    public String email = "";
    public List<Product> items = new ArrayList<>();
    public List<Promotion> promotions = new ArrayList<>();
    public String notes;
    public String shippingAddress = "";
    public String billingAddress = "";
    public String orderId = "";
    public JSONObject extras = new JSONObject();
    public Boolean taxable = false;
    public Float discount = 0.0f;
    public Float subtotal = 0.0f;
    public Float tax = 0.0f;
    public Float shippingCost = 0.0f;
    public Float grandTotal = 0.0f;
    public Boolean guest = false;
    private String couponCode;
    public String checkoutUrl;

    /**
     * Sums originalPrice times quantity over all items, not the current price. Example: items at
     * 10.0 × 2 and 5.5 × 1 give 25.5. The field is assigned only after the loop, so an exception
     * from a null item, price or quantity leaves the previous subtotal in place.
     */
    public void recalculateSubtotal() {
        float total = 0;
        try {
            for (Product p : items) {
                total = total + p.getOriginalPrice() * p.getQuantity();
            }
            this.subtotal = total;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNotes() {
        return notes;
    }

    public String getTotal() {
        return total;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public String getEmail() {
        return email;
    }

    public void setCheckoutUrl(String checkoutUrl) {
        this.checkoutUrl = checkoutUrl;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public String getCheckoutUrl() {
        return checkoutUrl;
    }

    public List<Product> getItems() {
        return items;
    }

    public CustomerAddress getShipping() {
        return shipping;
    }

    public Float getDiscount() {
        return discount;
    }

    public void setDiscount(Float discount) {
        this.discount = discount;
    }

    public void setItems(List<Product> items) {
        this.items = items;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setShipping(CustomerAddress customerAddress) {
        this.shipping = customerAddress;
    }


    /**
     * Leaves an existing id alone, so repeated calls keep the first one; orderId starts as an
     * empty string, and a null value would throw here.
     */
    public void generateOrderId() {
        if (orderId.isEmpty()) {
            orderId = String.valueOf(AppUtils.randomBetween(1000, 20000));
        }
    }
}
