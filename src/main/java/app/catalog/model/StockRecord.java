/*
 * Holds one stock entry for a SKU at a location: its stock count and reorder level. It implements
 * Serializable so records can be serialized, and all four fields are package-private.
 */
package app.catalog.model;

import java.io.Serializable;

public class StockRecord implements Serializable {
    String sku = "";
    String location = "";
    Integer stock = 0;
    Integer reorderLevel = 0;

    public StockRecord(String sku, Integer stock, String location,
                       Integer reorderLevel, String colorHex, Integer sortOrder) {
        this.sku = sku;
        this.stock = stock;
        this.location = location;
        this.reorderLevel = reorderLevel;
    }

    public Integer getStock() {

        return stock;
    }

    public String getSku() {
        return sku;
    }

    public String getLocation() {
        return location;
    }

    public Integer getReorderLevel() {
        return reorderLevel;
    }
}
