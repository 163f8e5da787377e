/*
 * Handles Shopify customer accounts through the shop's GraphClient: login, register, password
 * recovery, adding an address and refreshing. A successful login saves the customer access token
 * under ACCESS_TOKEN, the key CartApi also reads. signIn renames the Shopify customer fields into
 * the snake_case JSON that Customer.fromJson expects, and that makes the customer current. A
 * GraphError reaches the callback as onFailure with its message, posted to the main thread like
 * every success.
 */
package app.catalog.data.remote.shopify;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import app.catalog.data.network.ApiCallback;
import app.catalog.data.prefs.PreferenceUtils;
import app.catalog.model.AppConstants;
import app.catalog.model.Customer;
import app.catalog.model.CustomerAddress;
import com.qualaro.utils.MyApplication;
import com.shopify.buy3.GraphClient;
import com.shopify.buy3.GraphError;

/** Shopify customer accounts through the shop's Storefront client. */
public class CustomerAuth {
    /**
     * Package-private so that CartApi can read the same preference key.
     */
    static final String ACCESS_TOKEN = "ShopifyAccessToken";
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void login(String email, String password, ApiCallback<Customer> callback) {
        try {
            GraphClient client = MyApplication.getGraphClient();
            String token = client.customerAccessTokenCreate(email, password);
            // The token is saved before the customer lookup, so it stays saved even if customer()
            // then throws.
            PreferenceUtils.putString(ACCESS_TOKEN, token);
            Customer customer = signIn(client.customer(token));
            main.post(() -> callback.onSuccess(customer));
        } catch (GraphError e) {
            main.post(() -> callback.onFailure(e.getMessage()));
        }
    }

    /** Signs the saved customer in again at launch. */
    public static void login(ApiCallback<Boolean> callback) {
        // Both values read as empty strings when they were never saved, and that empty case is
        // answered below.
        String email = PreferenceUtils.getString("CustomerEmailPrefs");
        String password = PreferenceUtils.getString("CustomerPassword");
        if (email.length() == 0 || password.length() == 0) {
            // The failure is posted rather than called directly, so this path also answers on the
            // main thread.
            main.post(() -> callback.onFailure("No saved customer"));
            return;
        }
        // The inner callback already runs on the main thread because login posts it, so it
        // forwards the result directly.
        login(email, password, new ApiCallback<Customer>() {
            @Override
            public void onSuccess(Customer customer) {
                callback.onSuccess(true);
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(error);
            }
        });
    }

    public static void register(String firstName, String lastName, String email, String password,
                                ApiCallback<Customer> callback) {
        try {
            // The customer is created first and then signed in, so a new account ends up with a
            // saved token and a current Customer. A GraphError from login is answered inside
            // login, so this catch covers only customerCreate.
            MyApplication.getGraphClient().customerCreate(firstName, lastName, email, password);
            login(email, password, callback);
        } catch (GraphError e) {
            main.post(() -> callback.onFailure(e.getMessage()));
        }
    }

    /** Sends the customer's password-reset email through the shop. */
    public static void recover(String email, ApiCallback<Boolean> callback) {
        try {
            MyApplication.getGraphClient().customerRecover(email);
            main.post(() -> callback.onSuccess(true));
        } catch (GraphError e) {
            main.post(() -> callback.onFailure(e.getMessage()));
        }
    }

    /**
     * Adds an address to the signed-in customer: to the Shopify customer on a Shopify shop, else
     * to the customer of this session. Without a customer (guest) the address only comes back.
     */
    public static void addAddress(JSONObject address, ApiCallback<Customer> callback) {
        Customer customer = Customer.getCurrent();
        try {
            // On a Shopify shop the answer replaces the customer and, through signIn, becomes the
            // current customer. On other platforms the address is appended to the local customer's
            // list.
            if (customer != null && AppConstants.platform.equals("Shopify")) {
                customer = signIn(MyApplication.getGraphClient()
                        .customerAddressCreate(PreferenceUtils.getString(ACCESS_TOKEN), address));
            } else if (customer != null) {
                customer.addresses.add(new CustomerAddress(address));
            }
            // answer is an effectively final copy for the lambda; a guest gets null together with
            // onSuccess.
            Customer answer = customer;
            main.post(() -> callback.onSuccess(answer));
        } catch (GraphError e) {
            main.post(() -> callback.onFailure(e.getMessage()));
        }
    }

    /** Reloads the signed-in customer's details. */
    public static void refresh() {
        String token = PreferenceUtils.getString(ACCESS_TOKEN);
        // Without a saved token there is nothing to reload and the call returns at once.
        if (token.length() == 0) return;
        try {
            signIn(MyApplication.getGraphClient().customer(token));
        } catch (GraphError e) {
            // A failure is only printed, and the current customer stays as it was.
            e.printStackTrace();
        }
    }

    private static Customer signIn(JSONObject shopifyCustomer) {
        JSONObject c = new JSONObject();
        try {
            // Each field is renamed here, for example firstName to first_name. If a put throws,
            // the object filled so far is still parsed.
            c.put("id", shopifyCustomer.opt("id"));
            c.put("email", shopifyCustomer.optString("email"));
            c.put("first_name", shopifyCustomer.optString("firstName"));
            c.put("last_name", shopifyCustomer.optString("lastName"));
            c.put("addresses", shopifyCustomer.optJSONArray("addresses"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Customer.fromJson(c);
    }
}
