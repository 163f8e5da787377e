/*
 * Holds one price tier: a price with a name, code, label and comment. The price is a primitive
 * float, so an unset tier reports 0.0 rather than null, while the string fields start null.
 */
package app.catalog.model;

public class PriceTier {
    private float price;
    private String name;
    private String code;
    private String label;
    private String comment;

    public void setPrice(float price) {
        this.price = price;
    }

    public float getPrice() {
        return price;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }
}
