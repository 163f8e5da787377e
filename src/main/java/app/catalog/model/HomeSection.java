/*
 * Wraps one section's JSON from the home data. getConfig and getHeader add an empty object to the
 * section's JSON when the key is missing, so later edits to what they return land in the section
 * itself. getSettings and getHeaderSettings are aliases, and hasHeader is the same as
 * isHeaderEnabled.
 */
package app.catalog.model;

import org.json.JSONArray;
import org.json.JSONObject;

/** One section of a page of the home data: its type, header, config and items. */
public class HomeSection {
    private final JSONObject json;

    public HomeSection(JSONObject json) {
        this.json = json;
    }

    public int getType() {
        return json.optInt("type");
    }

    public String getName() {
        return json.optString("name");
    }

    public boolean isEnabled() {
        // A section is enabled unless it says otherwise, while a header counts as disabled unless
        // it says "enabled".
        return json.optBoolean("enabled", true);
    }

    public JSONArray getItems() {
        JSONArray items = json.optJSONArray("items");
        return items == null ? new JSONArray() : items;
    }

    public JSONObject getConfig() {
        return object("config");
    }

    public JSONObject getSettings() {
        return getConfig();
    }

    public JSONObject getHeader() {
        return object("header");
    }

    public JSONObject getHeaderSettings() {
        return getHeader();
    }

    public boolean isHeaderEnabled() {
        return getHeader().optBoolean("enabled");
    }

    public boolean hasHeader() {
        return isHeaderEnabled();
    }

    public Integer getLayoutType() {
        // Without "layoutType", a section of type 11 gets layout 11 and any other type gets layout
        // 2.
        return json.optInt("layoutType", getType() == 11 ? 11 : 2);
    }

    private JSONObject object(String key) {
        JSONObject o = json.optJSONObject(key);
        if (o == null) {
            o = new JSONObject();
            try {
                json.put(key, o);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return o;
    }
}
