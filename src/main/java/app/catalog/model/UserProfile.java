/*
 * Wraps one store record from the backend's store search; each getter reads a snake_case key and
 * returns an empty string when that key is missing. toString gives the name followed by the domain
 * in parentheses, which suits list displays.
 */
package app.catalog.model;

import org.json.JSONObject;

/** A store of the merchants' preview app, as the backend's store search answers it. */
public class UserProfile {
    private final JSONObject json;

    public UserProfile(JSONObject json) {
        this.json = json;
    }

    public String getAppId() {
        return json.optString("app_id");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getAppName() {
        return json.optString("app_name");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getEmail() {
        return json.optString("email");
    }

    public String getWebsite() {
        return json.optString("website");
    }

    public String getLogoUrl() {
        return json.optString("logo_url");
    }

    public String getStoreType() {
        return json.optString("store_type");
    }

    public String getDomain() {
        return json.optString("domain");
    }

    @Override
    public String toString() {
        return getName() + " (" + getDomain() + ")";
    }
}
