/*
 * Describes one selectable answer of a question, with its value, label, code, price, image, tags,
 * sold-out flag and an optional linked product; getters return what the matching setters stored.
 */
package app.catalog.model;

import java.util.ArrayList;

public class Choice {
    private String value;
    private String label;
    private String code;
    private String subtitle;
    private Float price;
    private String imageUrl;
    /**
     * Defaults to false, so a new choice counts as available; isAvailable returns the inverse, and
     * Product.hasCheckedDefault reads isSoldOut on each question's default choice.
     */
    private boolean soldOut;
    /**
     * Starts as an empty list, and setTags stores the caller's list object in its place.
     */
    private ArrayList<String> tags = new ArrayList<>();
    /**
     * Stays null until setProduct is called.
     */
    private Product product = null;

    public Product getProduct() {
        return product;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLabel() {
        return label;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Float getPrice() {
        return price;
    }

    public boolean isAvailable() {
        return !soldOut;
    }

    public boolean isSoldOut() {
        return soldOut;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public void setPrice(Float price) {
        this.price = price;
    }

    public void setSoldOut(boolean soldOut) {
        this.soldOut = soldOut;
    }

    public void setDiscount(Float discount) {

    }

    public void setNote(String note) {

    }
}
