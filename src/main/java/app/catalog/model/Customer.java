/*
 * Holds the signed-in customer in the static current field. fromJson and parse both lead to
 * populate, which fills a Customer from a login or register answer and makes it current;
 * getInstance is the same as getCurrent.
 */
package app.catalog.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The signed-in customer, made from a login or register answer. */
public class Customer {
    private static Customer current;

    public Object id;
    public Object customerId;
    public String email = "";
    public String firstName = "";
    public String lastName = "";
    public List<String> tags = new ArrayList<>();
    public List<CustomerAddress> addresses = new ArrayList<>();
    public CustomerAddress defaultAddress;
    public String notes = "";

    public Customer() {
    }

    public static Customer getCurrent() {
        return current;
    }

    public static Customer getInstance() {
        return getCurrent();
    }

    public static void setCurrent(Customer customer) {
        current = customer;
    }

    public static Customer fromJson(JSONObject answer) {
        return populate(answer, new Customer());
    }

    public static Customer parse(JSONObject answer) {
        return fromJson(answer);
    }

    /** Fills the customer from the answer (its "customer" object, or the answer itself) and signs it in. */
    public static Customer populate(JSONObject answer, Customer customer) {
        JSONObject c = answer.optJSONObject("customer");
        if (c == null) c = answer;
        customer.id = c.opt("id");
        // customerId falls back to id when the answer has no "customer_id".
        customer.customerId = c.has("customer_id") ? c.opt("customer_id") : customer.id;
        // These keep the previous value when their key is missing; on a new Customer that value is
        // the empty string.
        customer.email = c.optString("email", customer.email);
        customer.firstName = c.optString("first_name", customer.firstName);
        customer.lastName = c.optString("last_name", customer.lastName);
        // An empty or missing note sets notes to null, not to the field's default of "".
        customer.notes = c.optString("note").isEmpty() ? null : c.optString("note");
        // Tags and addresses are rebuilt from the answer, never merged with earlier ones.
        customer.tags = new ArrayList<>();
        JSONArray tags = c.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            customer.tags.add(tags.optString(i));
        }
        customer.addresses = new ArrayList<>();
        JSONArray addresses = c.optJSONArray("addresses");
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            customer.addresses.add(new CustomerAddress(addresses.optJSONObject(i)));
        }
        JSONObject defaultAddress = c.optJSONObject("default_address");
        // The default address is the explicit "default_address" if present, else the first
        // address, else null when there are none.
        customer.defaultAddress = defaultAddress != null ? new CustomerAddress(defaultAddress)
                : customer.addresses.isEmpty() ? null : customer.addresses.get(0);
        // Every populate makes this customer the current one.
        current = customer;
        return customer;
    }
}
