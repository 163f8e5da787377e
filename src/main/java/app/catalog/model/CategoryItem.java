/*
 * Wraps one JSON node of the category tree and builds its children recursively when constructed,
 * so the whole subtree exists as soon as the root does. The getters read the JSON on each call and
 * give an empty string for a missing key.
 */
package app.catalog.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A category of the shop's category tree, with the link it opens. */
public class CategoryItem {
    private final JSONObject json;
    private final List<CategoryItem> children = new ArrayList<>();

    public CategoryItem(JSONObject json) {
        this.json = json;
        JSONArray items = json.optJSONArray("children");
        // A node without a "children" array becomes a leaf with an empty list.
        for (int i = 0; items != null && i < items.length(); i++) {
            children.add(new CategoryItem(items.optJSONObject(i)));
        }
    }

    public Object getId() {
        return json.opt("id");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getValue() {
        return json.optString("value");
    }

    public String getImageUrl() {
        return json.optString("imageUrl");
    }

    public List<CategoryItem> getChildren() {
        return children;
    }
}
