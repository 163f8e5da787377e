package app.catalog.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attribute of a product. name, imageUrl, type and value start as empty strings, so a
 * default-built instance returns no nulls for them unless a setter stores null. hint, options
 * and score start null; rank starts at 0, so an attribute without a configured rank sorts first.
 */
public class ProductAttribute implements Comparable<ProductAttribute> {

    private String name = "";
    private String imageUrl = "";
    private String type = "";
    private String value = "";
    private String hint;
    private JSONArray options;
    private Double score;
    private Integer rank = 0;

    public ProductAttribute() {
    }

    public void setOptions(JSONArray options) {
        this.options = options;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public JSONArray getOptions() {
        return options;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public Double getScore() {
        return score;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getHint() {
        return hint;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    /** Reads the item's config: its hint and its rank in sorting. */
    public void fromJson(JSONObject attr) {
        hint = attr.optString("hint", hint);
        rank = attr.has("rank") ? Integer.valueOf(attr.optInt("rank")) : rank;
    }

    @Override
    public int compareTo(ProductAttribute another) {
        return rank.compareTo(another.rank);
    }

    /**
     * name, type and value are required keys. If one is missing, the exception is printed and
     * construction still completes. Fields read before the failure keep their values and the rest
     * keep their defaults.
     */
    public ProductAttribute(JSONObject obj) {
        try {
            this.name = obj.getString("name");
            this.type = obj.getString("type");
            this.value = obj.getString("value");


            // An empty type is stored as "none".
            if (this.type.length() == 0)
                this.type = "none";

            // The image keys are tried in the order imageUrl, imageurl, image, and the first
            // present one wins.
            if (obj.has("imageUrl")) {
                this.imageUrl = obj.getString("imageUrl");
            } else
                if (obj.has("imageurl")) {
                this.imageUrl = obj.getString("imageurl");
            } else
                if (obj.has("image")) {
                this.imageUrl = obj.getString("image");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
