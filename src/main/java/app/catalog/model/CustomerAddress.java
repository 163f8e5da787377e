/*
 * Wraps an address's JSON; a null object becomes an empty one, so every getter returns an empty
 * string instead of throwing.
 */
package app.catalog.model;

import org.json.JSONObject;

/** A postal address of a customer. */
public class CustomerAddress {
    private final JSONObject json;

    public CustomerAddress(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public String getAddress1() {
        return json.optString("address1");
    }

    public String getAddress2() {
        return json.optString("address2");
    }

    public String getCity() {
        return json.optString("city");
    }

    public String getProvince() {
        return json.optString("province");
    }

    public String getCountry() {
        return json.optString("country");
    }

    public String getZip() {
        return json.optString("zip");
    }

    public String getPhone() {
        return json.optString("phone");
    }

    public String getCompany() {
        return json.optString("company");
    }
}
