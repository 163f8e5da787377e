/*
 * Holds one product option value, such as a color, size or material, with its images, price range,
 * quantity and selected flag; setting a positive quantity also marks the option selected.
 */
package app.catalog.model;

import java.util.ArrayList;

public class ProductOption {
    public ArrayList<String> images = new ArrayList<>();
    public String name;
    public String value;
    public String color = "";
    public String size = "";
    public String material = "";
    public Integer quantity;
    public float minPrice;
    public float maxPrice;
    public boolean selected;

    /**
     * Recreates the list when the public images field has been set to null, then appends.
     */
    public void addImage(String str) {
        if(images == null){
            images = new ArrayList<>();
        }
        images.add(str);
    }

    public float getMinPrice() {
        return minPrice;
    }

    public float getMaxPrice() {
        return maxPrice;
    }

    public String getColor() {
        return color;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setMaxPrice(float maxPrice) {
        this.maxPrice = maxPrice;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setMinPrice(float minPrice) {
        this.minPrice = minPrice;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
        // A positive quantity sets selected to true, but zero or a negative value does not clear
        // it; a null argument throws when unboxed here.
        if(quantity>0){
            selected = true;
        }
    }
}
