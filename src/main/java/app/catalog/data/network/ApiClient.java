package app.catalog.data.network;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import app.catalog.data.remote.shopify.CustomerAuth;
import app.catalog.model.AppConstants;
import app.catalog.model.Area;

/**
 * HTTP calls to the app's backend (AppConstants.baseUrl) and to other hosts, on a background
 * thread; answers come back on the main thread as JSON.
 */
public class ApiClient {
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void get(String url, ApiCallback<JSONObject> callback) {
        request("GET", url, null, null, callback);
    }

    public static void send(String url, ApiCallback<JSONObject> callback) {
        get(url, callback);
    }

    public static void get(String url, JSONObject headers, ApiCallback<JSONObject> callback) {
        request("GET", url, headers, null, callback);
    }

    public static void send(String url, JSONObject headers, ApiCallback<JSONObject> callback) {
        get(url, headers, callback);
    }

    public static void post(String url, JSONObject body, ApiCallback<JSONObject> callback) {
        request("POST", url, null, body, callback);
    }

    public static void sendRequest(String url, JSONObject body, ApiCallback<JSONObject> callback) {
        post(url, body, callback);
    }

    public static void postWithHeaders(String url, JSONObject headers, JSONObject body, ApiCallback<JSONObject> callback) {
        request("POST", url, headers, body, callback);
    }

    public static void sendRequestWithHeaders(String url, JSONObject headers, JSONObject body, ApiCallback<JSONObject> callback) {
        postWithHeaders(url, headers, body, callback);
    }

    /** Fire and forget. */
    public static void send(String url) {
        get(url, result -> { });
    }

    /** The store profile of an app id. */
    public static void send(String appId, boolean byQuery, ApiCallback<JSONObject> callback) {
        get(AppConstants.baseUrl + "/v1/stores/" + encode(appId), callback);
    }

    /** Stores whose name contains the query; the answer echoes it as "q". */
    public static void search(String query, boolean byName, ApiCallback<JSONObject> callback) {
        get(AppConstants.baseUrl + "/v1/stores?q=" + encode(query), callback);
    }

    /** Asks the backend whether the passcode is the store's: onSuccess if so, else onFailure. */
    public static void checkPasscode(String appId, String passcode, ApiCallback<JSONObject> callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("passcode", passcode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(AppConstants.baseUrl + "/v1/stores/" + encode(appId) + "/passcode", body, callback);
    }

    public static void fetchAppConfig(ApiCallback<JSONObject> callback) {
        get(AppConstants.baseUrl + "/v1/config?appid=" + encode(AppConstants.appId), callback);
    }

    public static void fetchHomeData(ApiCallback<JSONObject> callback) {
        get(AppConstants.baseUrl + "/v1/home?appid=" + encode(AppConstants.appId), callback);
    }

    /** One product: {"product": {...}}. */
    public static void fetchProduct(String productId, ApiCallback<JSONObject> callback) {
        get(AppConstants.baseUrl + "/v1/products/" + encode(productId) + "?appid=" + encode(AppConstants.appId), callback);
    }

    /** The products of a collection, or else those matching a keyword: {"products": [...]}. */
    public static void fetchProducts(String collection, String keyword, ApiCallback<JSONObject> callback) {
        String url = AppConstants.baseUrl + "/v1/products?appid=" + encode(AppConstants.appId);
        get(url + (collection.isEmpty() ? "&q=" + encode(keyword) : "&collection=" + encode(collection)), callback);
    }

    public static void fetchAreas(ApiCallback<List<Area>> callback) {
        get(AppConstants.baseUrl + "/v1/areas?appid=" + encode(AppConstants.appId), new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                List<Area> areas = new ArrayList<>();
                JSONArray items = result.optJSONArray("areas");
                for (int i = 0; items != null && i < items.length(); i++) {
                    areas.add(new Area(items.optJSONObject(i).optString("name")));
                }
                callback.onSuccess(areas);
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(error);
            }
        });
    }

    public static void fetchTimeSlots(String epochSeconds, Area area, ApiCallback<List<String>> callback) {
        String url = AppConstants.baseUrl + "/v1/timeslots?appid=" + encode(AppConstants.appId)
                + "&date=" + encode(epochSeconds) + "&area=" + encode(area == null ? "" : area.name);
        get(url, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                List<String> slots = new ArrayList<>();
                JSONArray items = result.optJSONArray("slots");
                for (int i = 0; items != null && i < items.length(); i++) {
                    slots.add(items.optString(i));
                }
                callback.onSuccess(slots);
            }

            @Override
            public void onFailure(String error) {
                callback.onFailure(error);
            }
        });
    }

    /** Forgets what was loaded for the previous customer: the saved home data is fetched again. */
    public static void reset() {
        HomeDataRepository.clear();
    }

    public static void clearCache() {
        reset();
    }

    /** Reloads the signed-in customer's details. */
    public static void refreshCustomer() {
        CustomerAuth.refresh();
    }

    public static void refreshSession() {
        refreshCustomer();
    }

    static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static void request(String method, String url, JSONObject headers, JSONObject body,
                                ApiCallback<JSONObject> callback) {
        executor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestProperty("Accept", "application/json");
                if (headers != null) {
                    for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        connection.setRequestProperty(key, headers.optString(key));
                    }
                }
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes("UTF-8"));
                    }
                }
                int code = connection.getResponseCode();
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                String text = read(in);
                JSONObject answer = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject().put("data", text);
                if (code < 400) {
                    main.post(() -> callback.onSuccess(answer));
                } else {
                    String message = answer.optString("message", "HTTP " + code);
                    main.post(() -> callback.onFailure(message));
                }
            } catch (Exception e) {
                String message = String.valueOf(e.getMessage());
                main.post(() -> callback.onFailure(message));
            }
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
