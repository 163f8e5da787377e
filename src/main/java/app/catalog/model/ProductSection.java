/*
 * Groups products under a title with a sort order; sorting sections orders them by ascending
 * sortOrder, and a null sortOrder passed to the constructor makes compareTo throw.
 */
package app.catalog.model;

import java.util.List;

public class ProductSection implements Comparable<ProductSection> {
    private Integer sortOrder = 0;
    private String title;
    private List<Product> products;

    public ProductSection(String title, List<Product> products, Integer sortOrder) {
        this.title = title;
        this.products = products;
        this.sortOrder = sortOrder;
    }

    public List<Product> getProducts() {
        return products;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int compareTo(ProductSection another) {
        return sortOrder.compareTo(another.sortOrder);
    }
}
