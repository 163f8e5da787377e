/*
 * Loads recurring-order settings for one product from the app's backend and drives a subscription
 * selector built from views that already exist in the host activity: a one-time/subscription radio
 * group, spinners for length and frequency type, and prepay and gift checkboxes. The fetch result
 * is parsed into a SubscriptionSettings object held in `subscription`. Each user change updates
 * that object and calls `listener.onChanged()`. Choosing one-time purchase sets `subscription` to
 * null and parks the object in `savedSubscription` until the subscription option is picked again.
 * The chosen settings then either go into a product's metafields through attachSubscriptionData,
 * or into a form body that startRecurringCheckout posts through BrowserActivity. The static
 * methods run the cart-wide flow: fetch the cart, ask the backend for a request body, then open
 * checkout.
 */
package app.subscription;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.catalog.data.network.ApiCallback;
import app.catalog.data.network.ApiClient;
import app.catalog.data.remote.shopify.CartApi;
import app.catalog.model.AppConstants;
import app.catalog.model.AppSettings;
import app.catalog.model.Customer;
import app.catalog.model.CustomerAddress;
import app.catalog.model.Product;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.utils.AppUtils;
import com.qualaro.utils.PriceUtils;
import com.qualaro.widget.other.FontTextView;
import com.qualaro.widget.other.MessageDialog;
import com.qualaro.widget.other.RecursiveRadioGroup;

import in.greenbee.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although it extends an activity class, it is created with `new` and works on views looked up in
 * the activity passed to the constructor. Its `context` field, not the object itself, supplies
 * strings, adapters and intents.
 */
public class SubscriptionHelper extends LocalizationActivity {
    /**
     * Static, so it is shared by every instance and by the static cart flow; showProgressDialog
     * assigns it and dismissProgressDialog closes whichever dialog it holds.
     */
    private static AlertDialog progressDialog;
    private Context context = null;
    private RecursiveRadioGroup subscriptionGroup;
    private RadioButton subscriptionRadioButton, oneTimePurchaseRadioButton;
    private CheckBox giftCheckBox, prepayCheckBox;
    private Spinner lengthSpinner, frequencySpinner;
    private FontTextView headerTitle, subscriptionTitle, subscriptionLength, discountedPrepayPrice;
    private LinearLayout subscriptionTextContainer, prepayContainer;
    private FrameLayout oneTimePurchaseLayout;
    /**
     * Null when the one-time option is checked, when the fetch reported failure, or before the
     * fetch answers. hasSubscription and attachSubscriptionData read null as "no subscription".
     */
    public SubscriptionSettings subscription = null;
    /**
     * Refers to the same SubscriptionSettings object that was parsed, not a copy, so spinner
     * changes made while `subscription` is set are visible here too.
     */
    private SubscriptionSettings savedSubscription = null;
    private Product product = null;
    /**
     * Called after each selection change. It is read without a null check in the spinner,
     * checkbox, radio-group and fetch callbacks, so it must be assigned before any of them fire.
     */
    public SubscriptionListener listener;

    public interface SubscriptionListener {
        void onChanged();
    }

    /**
     * Shows the prepay checkbox with its translated label filled in from the selected length's
     * discount, or unchecks and hides it when the settings have no prepaid options.
     * updatePrepayVisibility calls it again whenever the length changes.
     */
    private void setupPrepayOption() {
        try {
            // With the one-time option checked there is nothing to offer, and the views keep their
            // current state.
            if (subscription == null) return;
            // selectedLength starts as the first length (the default, discount 0 and id "", without lengths).
            if (subscription.hasPrepaid) {
                prepayContainer.setVisibility(View.VISIBLE);
                // Setting a listener replaces the previous one, so repeated calls from
                // updatePrepayVisibility do not stack handlers.
                prepayCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onPrepayToggled(isChecked, product));
                giftCheckBox.setOnCheckedChangeListener((compoundButton, isChecked)->{ Log.d("Gift", "" + isChecked);});
                String text = AppUtils.getTranslation("static_key_bold_subscription_prepay", context.getString(R.string.prepay_text));
                // Unit price after the prepaid discount. For example, original price 40 at
                // discount 10 gives 40 - 4 = 36, and both `{{percentage}}` and `{{discount}}`
                // become "10.0" because the float is concatenated as a string.
                float tempPrice = product.originalPrice - product.originalPrice * subscription.selectedLength.discount/100;
                text = text.replace("{{percentage}}", "" + subscription.selectedLength.discount);
                text = text.replace("{{discount}}", "" + subscription.selectedLength.discount);
                text = text.replace("{{amount}}", PriceUtils.formatPrice(tempPrice, true));
                text = text.replace("{{decimal_amount}}", PriceUtils.formatPrice(tempPrice, false));
                prepayCheckBox.setText(text);
            } else {
                // Unchecks before hiding, so a hidden box cannot leave `prepaidSelected` true when
                // the toggle listener was installed earlier.
                prepayCheckBox.setChecked(false);
                prepayContainer.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when no dialog was created or it is already closed, so a second call after a
     * dismiss has no effect.
     */
    static void dismissProgressDialog(Activity activity) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Expects a top-level "data" object and turns it into a fresh SubscriptionSettings, wiring
     * both spinners along the way. A missing required key throws and is caught. In that case
     * `subscription` stays assigned but only partly filled, and `savedSubscription` keeps its
     * previous value.
     */
    private void parseSubscriptionInfo(JSONObject data) {
        try {
            subscription = new SubscriptionSettings();
            List<String> spinnerList = new ArrayList<>();
            JSONObject info = data.getJSONObject("data");

            // Each length string is both a spinner label and the value later sent as frequency
            // number and total recurrences, for example "3", or "ongoing" for no end.
            JSONArray array = info.getJSONObject("limited_subscription").getJSONArray("lengths");
            for (int i = 0; i < array.length(); i++) {
                String value = array.get(i).toString();
                spinnerList.add(value);
                PrepaidLength len = new PrepaidLength();
                len.length = value;
                // findPrepaidLength looks up the prepaid discount and id for this length. It also
                // sets `hasPrepaid` and `enableGift` on `subscription`, which is why the settings
                // object is created before this loop.
                len.discount = findPrepaidLength(info, len).discount;
                len.id = findPrepaidLength(info, len).id;
                subscription.lengths.add(len);
            }
            // Applies the app font to both the closed and the dropdown rows. The casts rely on the
            // platform simple spinner layouts being a single TextView.
            ArrayAdapter<String> lengthAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerList) {
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    ((TextView) view).setTypeface(AppConstants.fontTypeface);
                    return view;
                }

                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    ((TextView) view).setTypeface(AppConstants.fontTypeface);
                    return view;
                }
            };
            lengthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            lengthSpinner.setAdapter(lengthAdapter);
            lengthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                    // Guards against an invalid position before indexing into the list.
                    if (position == -1) return;
                    try {
                        // Spinner positions match `lengths` indexes because the labels and the
                        // PrepaidLength objects are added in the same loop.
                        subscription.selectedLength = subscription.lengths.get(position);
                        subscription.frequencyLength = subscription.selectedLength.length;
                        // The prepay offer and price depend on the selected length, so the
                        // checkbox is reset and relabelled before listeners hear of the change.
                        updatePrepayVisibility();
                        listener.onChanged();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

            // Built in parallel with `typeList`, so a spinner position indexes both the label and
            // its id.
            List<FrequencyType> frequencyTypes = new ArrayList<>();
            List<String> typeList = new ArrayList<>();
            JSONArray typeArray =  info.getJSONArray("frequency_type");
            for(int x=0;x<typeArray.length();x++){
                String type_text = typeArray.getJSONObject(x).getString("frequency_type_translation");
                String type_id = typeArray.getJSONObject(x).getString("frequency_type_id");
                frequencyTypes.add(new FrequencyType(type_text, type_id));
                typeList.add(type_text);
            }

            ArrayAdapter<String> frequencyAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, typeList) {
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    ((TextView) view).setTypeface(AppConstants.fontTypeface);
                    return view;
                }

                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    ((TextView) view).setTypeface(AppConstants.fontTypeface);
                    return view;
                }
            };
            frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            frequencySpinner.setAdapter(frequencyAdapter);
            frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                    if (position == -1) return;
                    try {
                        // Only the type changes here; the frequency number comes from the length
                        // spinner or from `frequencyNum`.
                        subscription.frequencyTypeId = frequencyTypes.get(position).id;
                        subscription.frequencyTypeText = frequencyTypes.get(position).text;
                        listener.onChanged();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

            // The first length and frequency type are preset so the settings are complete even if
            // the user never opens the spinners (a spinner reports its first item only once laid out).
            if (subscription.lengths.size() > 0) {
                subscription.selectedLength = subscription.lengths.get(0);
                subscription.frequencyLength = subscription.selectedLength.length;
            }
            if (frequencyTypes.size() > 0) {
                subscription.frequencyTypeId = frequencyTypes.get(0).id;
                subscription.frequencyTypeText = frequencyTypes.get(0).text;
            }

            // Each getter throws when its key is absent, which skips the remaining fields. Those
            // fields keep the defaults of SubscriptionSettings.
            subscription.discountPercentage = (float)info.getDouble("discount_percentage");
            subscription.subscriptionOnly = info.getBoolean("subscription_only");
            subscription.csrfToken = info.getString("csrf_token");
            subscription.shopUrl = info.getString("shop_url");
            // The shop host without its platform suffix, used as a path segment of the checkout
            // URL in buildCheckoutJson.
            subscription.shopName = subscription.shopUrl.replace(".myshopify.com","");
            subscription.frequencyNum = info.getString("frequency_num");
            subscription.groupId = info.getString("group_id");
            subscription.fixedInterval = info.getBoolean("fixed_interval");
            subscription.singleProduct = info.getJSONObject("recurring_mode").getBoolean("single_product");

            // Optional key; without it `preOrder` stays false.
            if(info.has("vjr_pre_order")){
                subscription.preOrder = info.getBoolean("vjr_pre_order");
            }
            // Only reached when every required key parsed. The fetch callback reads
            // `savedSubscription.preOrder` right after this method returns.
            savedSubscription = subscription;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns a new PrepaidLength copied from the prepaid entry whose "length" matches
     * case-insensitively. With no match it returns discount 0 and id "". When "prepaid" exists but
     * is not an object, it clears `hasPrepaid` and `enableGift` and returns the argument
     * unchanged. When "prepaid" is absent, the flags are left alone and an empty default is
     * returned. For example, an entry {"length":"3","discount":10} matched against "3" yields
     * discount 10.0.
     */
    private PrepaidLength findPrepaidLength(JSONObject info, PrepaidLength length) {
        PrepaidLength len = new PrepaidLength();
        try {
            if (info.has("prepaid")) {
                try {
                    if (info.get("prepaid") instanceof JSONObject) {
                        subscription.hasPrepaid = true;
                        JSONObject prepaidInfo = info.getJSONObject("prepaid");
                        for (int i = 0; i < prepaidInfo.getJSONArray("lengths").length(); i++) {
                            JSONObject lengthInfo = (JSONObject) prepaidInfo.getJSONArray("lengths").get(i);
                            if (lengthInfo.getString("length").equalsIgnoreCase(length.length)) {
                                len.discount = (float) lengthInfo.getDouble("discount");
                                len.length = lengthInfo.getString("length");
                                len.id = lengthInfo.getString("id");
                                break;
                            }
                        }
                        // If this key is missing, the inner catch swallows the error and the
                        // method falls through to the final return. The matched values already
                        // copied into `len` are kept, but `enableGift` keeps its previous value.
                        subscription.enableGift = prepaidInfo.getBoolean("enable_is_gift");
                        return len;

                    } else {
                        subscription.hasPrepaid = false;
                        subscription.enableGift = false;
                        return length;
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return len;
    }

    /**
     * Writes the current selection into the product's metafields, creating the object when it is
     * null, and returns it. With no subscription selected it returns the existing metafields
     * untouched, which may be null.
     */
    public JSONObject attachSubscriptionData(Product product) {
        try {
            if (subscription == null) return product.metafields;
            if (product.metafields == null) {
                product.metafields = new JSONObject();
            }

            // A fixed interval sends the server's frequency number; otherwise the chosen length
            // doubles as the frequency number, as in buildCheckoutJson.
            String frequencyNum = subscription.fixedInterval?subscription.frequencyNum:subscription.frequencyLength;
            product.metafields.put("frequency_num", frequencyNum);
            product.metafields.put("frequency_type", subscription.frequencyTypeId);
            product.metafields.put("frequency_type_text", subscription.frequencyTypeText);
            product.metafields.put("group_id", subscription.groupId);

            // "ongoing" means no end, so total recurrences is sent empty; any other length is sent
            // as the count.
            if (subscription.frequencyLength.equalsIgnoreCase("ongoing")) {
                product.metafields.put("total_recurrences", "");
            } else {
                product.metafields.put("total_recurrences", subscription.frequencyLength);
            }

            product.metafields.put("_ro_discount_percentage", subscription.discountPercentage);
            // The discounted price multiplied by 100 and stored as a number, while the next key
            // stores the formatted text.
            product.metafields.put("_ro_unformatted_price", subscription.discountedPrice * 100);
            product.metafields.put("discounted_price", PriceUtils.formatPrice(subscription.discountedPrice, true));
            // The presence of this key is what containsSubscriptionItems checks, and
            // createRecurringOrder copies its value from the products.
            product.metafields.put("csrf_token", subscription.csrfToken);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return product.metafields;
    }

    /**
     * Every key is first set to "", so a guest or a customer without an address still yields the
     * full set of fields. Known values then overwrite them. It returns an empty object only if
     * building throws.
     */
    private static JSONObject buildCustomerJson() {
        try {
            JSONObject customer = new JSONObject();
            customer.put("shopify_customer_id", "");
            customer.put("email", "");
            customer.put("address1", "");
            customer.put("address2", "");
            customer.put("city", "");
            customer.put("company", "");
            customer.put("country", "");
            customer.put("first_name", "");
            customer.put("last_name", "");
            customer.put("phone", "");
            customer.put("province", "");
            customer.put("zip", "");
            if (Customer.getCurrent() != null) {
                customer.put("shopify_customer_id", Customer.getCurrent().id);
                customer.put("email", Customer.getCurrent().email);
                customer.put("first_name", Customer.getCurrent().firstName);
                customer.put("last_name", Customer.getCurrent().lastName);

                // Promotes the first saved address to the default on the shared current-customer
                // object. This change persists after the method returns.
                if (Customer.getCurrent().defaultAddress == null && Customer.getCurrent().addresses.size() > 0) {
                    Customer.getCurrent().defaultAddress = Customer.getCurrent().addresses.get(0);
                }

                if (Customer.getCurrent().defaultAddress != null) {
                    CustomerAddress cAddress = Customer.getCurrent().defaultAddress;
                    customer.put("address1", cAddress.getAddress1());
                    customer.put("address2", cAddress.getAddress2());
                    customer.put("city", cAddress.getCity());
                    customer.put("province", cAddress.getProvince());
                    customer.put("country", cAddress.getCountry());
                    customer.put("zip", cAddress.getZip());
                    customer.put("phone", cAddress.getPhone());
                    customer.put("company", cAddress.getCompany());
                }
            }
            return customer;
        } catch (Exception ex) {
            ex.printStackTrace();
            return new JSONObject();
        }
    }

    // URL-encodes a form value; null is sent as "null" like plain concatenation does
    private static String encodeParam(Object value) {
        // Java requires every platform to support UTF-8, so the fallback to the unencoded text is
        // not expected to run.
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return String.valueOf(value);
        }
    }

    /**
     * Produces the same customer fields as buildCustomerJson, as "&key=value" pairs with each
     * value encoded. The leading "&" lets the result be appended straight onto an existing body. A
     * guest gets "".
     */
    private static String buildCustomerParams() {
        String value = "";
        try {
            if (Customer.getCurrent() != null) {
                value += "&shopify_customer_id=" + encodeParam(Customer.getCurrent().id);
                value += "&email=" + encodeParam(Customer.getCurrent().email);
                value += "&first_name=" + encodeParam(Customer.getCurrent().firstName);
                value += "&last_name=" + encodeParam(Customer.getCurrent().lastName);

                if (Customer.getCurrent().defaultAddress == null && Customer.getCurrent().addresses.size() > 0) {
                    Customer.getCurrent().defaultAddress = Customer.getCurrent().addresses.get(0);
                }

                if (Customer.getCurrent().defaultAddress != null) {
                    CustomerAddress cAddress = Customer.getCurrent().defaultAddress;
                    value += "&address1=" + encodeParam(cAddress.getAddress1());
                    value += "&address2=" + encodeParam(cAddress.getAddress2());
                    value += "&city=" + encodeParam(cAddress.getCity());
                    value += "&province=" + encodeParam(cAddress.getProvince());
                    value += "&country=" + encodeParam(cAddress.getCountry());
                    value += "&zip=" + encodeParam(cAddress.getZip());
                    value += "&phone=" + encodeParam(cAddress.getPhone());
                    value += "&company=" + encodeParam(cAddress.getCompany());
                }
            }
            return value;
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Returns the customer fields plus "url" and "post_data" for startRecurringCheckout, or null
     * if anything throws. A null `subscription` throws here and so also yields null. For example,
     * with a length of "3", no fixed interval and no prepay, the body carries "&frequency_num=3"
     * and "&total_recurrences=3".
     */
    private JSONObject buildCheckoutJson(Product product) {
        try {
            JSONObject values = buildCustomerJson();
            if (values == null) {
                return null;
            }
            // The path uses the short shop name and the query the full shop URL, both taken from
            // the parsed settings.
            String postUrl = "https://recurringcheckout.com/s/" +
                    subscription.shopName + "/checkout/recurring_product?shop_url=" +
                    subscription.shopUrl;

            values.put("url", postUrl);
            // This is the form body for the checkout POST. The frequency text, the token and the
            // customer fields appended at the end go through encodeParam.
            String postData = "product_id[]=" + product.getProductId();
            postData += "&variant_id[]=" + AppUtils.normalizeId(product.getVariantId());
            postData += "&quantities[]=" + product.getQuantity();
            postData += "&quantity=" + product.getQuantity();

            if (subscription.fixedInterval) {
                postData += "&frequency_num=" + subscription.frequencyNum;
            } else {
                postData += "&frequency_num=" + subscription.frequencyLength;
            }

            // Prepaid fields are added only after the user ticked prepay. The length id comes from
            // the PrepaidLength chosen in the length spinner.
            if (subscription.prepaidSelected) {
                postData += "&is_prepaid=on";
                postData += "&prepaid_length_id=" + subscription.selectedLength.id;
                // The gift flag is read from the checkbox at build time and is only consulted when
                // prepay is selected.
                if(giftCheckBox.isChecked()){
                    postData+="&is_gift=on";
                }
            }

            postData += "&frequency_type=" + subscription.frequencyTypeId;
            postData += "&frequency_type_text=" + encodeParam(subscription.frequencyTypeText);

            if (subscription.frequencyLength.equalsIgnoreCase("ongoing")) {
                postData += "&total_recurrences=";
            } else {
                postData += "&total_recurrences=" + subscription.frequencyLength;
            }

            postData += "&csrf_bold_token=" + encodeParam(subscription.csrfToken);
            postData += "&group_id=" + subscription.groupId;
            // Customer fields come last and already begin with "&".
            postData += buildCustomerParams();

            values.put("post_data", postData);
            return values;

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The dialog is not cancelable, so it stays on screen until dismissProgressDialog runs from
     * one of createRecurringOrder's outcomes.
     */
    private static void showProgressDialog(Activity activity) {
        try {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.template_progress_popup, null, false);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
            alertDialogBuilder.setView(view);
            alertDialogBuilder.setCancelable(false);
            progressDialog = alertDialogBuilder.create();
            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Cart-wide checkout. It shows the progress dialog and fetches the cart, and collects the
     * metafield token from the products. It then posts customer, cart, token and store domain to
     * the backend, which returns the checkout URL and body. The failure callbacks and the JSON
     * error path close the dialog.
     */
    public static void createRecurringOrder(Context context, Activity activity, List<Product> products) {
        try {
            showProgressDialog(activity);
            CartApi.fetchCart(context, products, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject cartData) {
                    try {
                        JSONObject boldObject = new JSONObject();
                        for (Product p: products) {
                            try {
                                // A product without metafields or without the token is skipped.
                                // When several have one, the last product's value overwrites the
                                // earlier ones.
                                boldObject.put("csrf_token", p.metafields.getString("csrf_token"));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        JSONObject customerData = buildCustomerJson();
                        JSONObject parameters = new JSONObject();
                        parameters.put("customer_object", customerData);
                        parameters.put("cart_object", cartData);
                        parameters.put("bold_subscription_object", boldObject);
                        parameters.put("domain", AppConstants.storeDomain);
                        ApiClient.post(AppConstants.apiBaseUrl + "/getRecurringOrderBodyFormat", parameters, new ApiCallback<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject jsonObject) {
                                dismissProgressDialog(activity);
                                // The response must carry "url" and "body" for openCheckoutPage to
                                // start the browser.
                                openCheckoutPage(context, jsonObject);
                            }

                            @Override
                            public void onFailure(String message) {
                                dismissProgressDialog(activity);
                            }
                        });

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        dismissProgressDialog(activity);
                    }
                }

                @Override
                public void onFailure(String message) {
                    dismissProgressDialog(activity);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records the prepay choice and notifies the listener before updating the views. When prepay
     * is on and the length has a discount, it shows the total prepaid price. For example, length
     * "3", discount 10 and price 40 give a rounded unit price of 36, so 108 is shown. A
     * non-numeric length such as "ongoing" makes parseInt throw, which is caught, but
     * updatePrepayVisibility already hides prepay for that value.
     */
    private void onPrepayToggled(Boolean toggle, Product product) {
        try {
            subscription.prepaidSelected = toggle;
            listener.onChanged();
            if (toggle) {
                // The gift option appears only when the prepaid settings enable it.
                if(subscription.enableGift){
                    giftCheckBox.setVisibility(View.VISIBLE);
                }
                discountedPrepayPrice.setVisibility(View.VISIBLE);
                if (subscription.selectedLength.discount > 0) {
                    int num = Integer.parseInt(subscription.selectedLength.length);
                    float price = PriceUtils.roundPrice(product.originalPrice - product.originalPrice * subscription.selectedLength.discount / 100);
                    if ((num * price) > 0) {
                        String string = AppUtils.getTranslation("static_key_bold_subscription_prepay", context.getString(R.string.prepay_text));
                        // The format follows the translated label: a template using
                        // `{{decimal_amount}}` gets the three-argument formatting, others the
                        // plain formatted price.
                        if (string.contains("{{decimal_amount}}")) {
                            discountedPrepayPrice.setText(PriceUtils.formatPrice(num * price, false, true));
                        } else {
                            discountedPrepayPrice.setText(PriceUtils.formatPrice(num * price, true));
                        }
                        discountedPrepayPrice.setVisibility(View.VISIBLE);
                    } else {
                        discountedPrepayPrice.setVisibility(View.GONE);
                    }
                }
            } else {
                giftCheckBox.setVisibility(View.GONE);
                discountedPrepayPrice.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null response is ignored. The URL is taken out of the object, and the "body" string is
     * handed to BrowserActivity to be posted. A missing key throws before startActivity, so no
     * screen opens.
     */
    private static void openCheckoutPage(Context context, JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                String url = jsonObject.getString("url");
                jsonObject.remove("url");
                Intent mIntent = new Intent(context, BrowserActivity.class);
                mIntent.putExtra("url", url);
                mIntent.putExtra("screenName", "");
                mIntent.putExtra("should_post_url", true);
                mIntent.putExtra("post_data", jsonObject.getString("body"));
                context.startActivity(mIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns true only after the browser intent was started. It returns false when
     * buildCheckoutJson returned null, for example with the one-time option checked, or when a key
     * lookup failed.
     */
    public boolean startRecurringCheckout(Product product) {
        try {
            JSONObject data = buildCheckoutJson(product);
            if (data != null) {
                String postUrl = data.getString("url");
                data.remove("url");
                Intent mIntent = new Intent(context, BrowserActivity.class);
                mIntent.putExtra("url", postUrl);
                mIntent.putExtra("screenName", "");
                mIntent.putExtra("should_post_url", true);
                mIntent.putExtra("post_data", data.getString("post_data"));
                context.startActivity(mIntent);
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * True only when the settings mark a single-product subscription or prepay is ticked. With the
     * one-time option checked `subscription` is null, so the answer is false.
     */
    public boolean hasSubscription() {
        try {
            if (subscription != null) {
                return (subscription.singleProduct || subscription.prepaidSelected);
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * False when the global setting is off or the list is empty. Otherwise it returns true for the
     * first product whose metafields hold the token written by attachSubscriptionData. A product
     * with null metafields throws and is skipped.
     */
    public static boolean containsSubscriptionItems(List<Product> products) {
        if (!AppSettings.boldSubscriptionEnabled) return false;
        for (Product p : products) {
            try {
                if (p.metafields.has("csrf_token"))
                    return true;
            } catch (Exception ex) {
            }
        }
        return false;
    }

    /**
     * The defaults stand for "no prepaid entry": an empty id and a discount of 0.
     */
    public static class PrepaidLength {
        String length = "";
        String id = "";
        float discount = 0.0f;
    }

    /**
     * Every field has a default, so keys skipped by a parse error or missing from the response
     * leave usable values. `fixedInterval` defaults to true.
     */
    public static class SubscriptionSettings {
        Boolean subscriptionOnly = false;
        public Boolean preOrder = false;
        float discountPercentage = 0.0f;
        float discountedPrice = 0.0f;
        Boolean fixedInterval = true;
        Boolean hasPrepaid = false;
        Boolean enableGift = false;
        public Boolean singleProduct = false;
        public Boolean prepaidSelected = false;
        String csrfToken = "";
        String shopUrl = "";
        String shopName = "";
        String groupId = "";
        String frequencyNum = "";
        String frequencyTypeText = "";
        String frequencyTypeId = "";
        String frequencyLength = "";
        PrepaidLength selectedLength = new PrepaidLength();
        List<PrepaidLength> lengths = new ArrayList<>();

        public SubscriptionSettings() {
        }
    }

    /**
     * Pairs a translated frequency-type label with the id that is sent in metafields and checkout
     * bodies.
     */
    public class FrequencyType {
        String text;
        String id;
        FrequencyType(String text, String id) {
            this.text = text;
            this.id = id;
        }

    }
    /**
     * Every listed id must exist in the activity's layout. A missing view comes back null, and the
     * first setText or listener call on it throws out of the constructor. The fetch is started
     * last, after the views are wired.
     */
    public SubscriptionHelper(Activity activity, Context context, Product product) {
        this.context = context;
        this.product = product;
        lengthSpinner = activity.findViewById(R.id.spinner);
        frequencySpinner = activity.findViewById(R.id.spinner1);
        subscriptionGroup = activity.findViewById(R.id.bold_subscription_layout);
        subscriptionRadioButton = activity.findViewById(R.id.subscription_radio_button);
        oneTimePurchaseRadioButton = activity.findViewById(R.id.one_time_purchase_radio_button);
        giftCheckBox = activity.findViewById(R.id.gifting_checkbox);
        prepayCheckBox = activity.findViewById(R.id.prepay_checkbox);
        headerTitle = activity.findViewById(R.id.header_boldsubs_title);
        oneTimePurchaseLayout = activity.findViewById(R.id.one_time_purchase_radio_button_layout);
        subscriptionTextContainer = activity.findViewById(R.id.subscription_text_container_layout);
        prepayContainer = activity.findViewById(R.id.prepay_container_layout);
        discountedPrepayPrice = activity.findViewById(R.id.discounted_prepay_price_textview);
        subscriptionTitle = activity.findViewById(R.id.subscription_title_textview);
        subscriptionLength = activity.findViewById(R.id.subscription_length_textview);
        LinearLayout spinnerContainer = activity.findViewById(R.id.spinner_container_layout);

        oneTimePurchaseRadioButton.setText(AppUtils.getTranslation("static_key_bold_subscription_one_time_purchase", context.getString(R.string.one_time_purchase_text)));
        prepayCheckBox.setText(AppUtils.getTranslation("static_key_bold_subscription_prepay", context.getString(R.string.prepay_text)));
        giftCheckBox.setText(AppUtils.getTranslation("static_key_bold_subscription_is_this_gift", context.getString(R.string.gifting_text)));
        headerTitle.setText(AppUtils.getTranslation("static_key_bold_subscription_title"));
        // One-time purchase parks the settings and hides the spinners; the subscription option
        // restores the parked object. Both paths end by notifying the listener.
        subscriptionGroup.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            if (checkedId == R.id.one_time_purchase_radio_button) {
                savedSubscription = subscription;
                subscription = null;
                spinnerContainer.setVisibility(View.GONE);
            } else if (checkedId == R.id.subscription_radio_button) {
                spinnerContainer.setVisibility(View.VISIBLE);
                subscription = savedSubscription;
            }
            listener.onChanged();
        });

        // Button tint lists need API 21; on older versions the checkboxes also keep their default
        // typeface, because the font is set inside this block.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}
                    },
                    new int[]{
                            Color.DKGRAY,
                            Color.parseColor(AppConstants.themeColor)
                    }
            );

            oneTimePurchaseRadioButton.setButtonTintList(colorStateList);
            subscriptionRadioButton.setButtonTintList(colorStateList);
            prepayCheckBox.setButtonTintList(colorStateList);
            giftCheckBox.setButtonTintList(colorStateList);
            giftCheckBox.setTypeface(AppConstants.fontTypeface);
            prepayCheckBox.setTypeface(AppConstants.fontTypeface);
        }

        // Results arrive through the callback in fetchSubscriptionInfo, which fills in the texts
        // and visibility of the views found above.
        fetchSubscriptionInfo(product);
    }

    /**
     * Does nothing when the settings have no prepaid options. For "ongoing" prepay is hidden; for
     * other lengths it is unchecked and relabelled. Unchecking triggers onPrepayToggled(false)
     * when the toggle listener is installed, which resets `prepaidSelected`.
     */
    private void updatePrepayVisibility() {
        try {
            if (subscription.hasPrepaid) {
                if (subscription.frequencyLength.equalsIgnoreCase("ongoing")) {
                    prepayCheckBox.setChecked(false);
                    prepayContainer.setVisibility(View.GONE);
                } else {
                    prepayCheckBox.setChecked(false);
                    prepayContainer.setVisibility(View.VISIBLE);
                    setupPrepayOption();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the backend for this product's recurring settings, using the app id, product id,
     * normalized variant id, comma-joined tags and product type. The tags and type are
     * URL-encoded, so tags "a" and "b" are sent as "a%2Cb". A "failure" status or a failed request
     * hides the selector.
     */
    private void fetchSubscriptionInfo(Product product) {
        MessageDialog.show(context);
        String variantId = AppUtils.normalizeId(product.variantId);
        try {
            String apiUrl = AppConstants.apiBaseUrl + "/get_recurring_order_info?appid=" + AppConstants.appId;
            apiUrl += "&product_id=" + product.getProductId();
            apiUrl += "&variant_id=" + variantId;
            apiUrl += "&tags=" + encodeParam(TextUtils.join(",", product.tags));
            apiUrl += "&product_type=" + encodeParam(product.productType);
            ApiClient.get(apiUrl, new ApiCallback<JSONObject>() {
                @SuppressLint("NewApi")
                @Override
                public void onSuccess(JSONObject info) {
                    MessageDialog.dismiss();
                    try {
                        // The status is compared case-insensitively. A response without "status"
                        // throws, is caught, and leaves the views as they were.
                        if (info.getString("status").equalsIgnoreCase("failure")) {
                            subscription = null;
                            subscriptionGroup.setVisibility(View.GONE);
                        } else {
                            parseSubscriptionInfo(info);
                            // Without a discount this is the full price. For example, price 40 at
                            // 10% gives 36, sent as "_ro_unformatted_price" 3600.
                            subscription.discountedPrice = product.originalPrice - product.originalPrice * subscription.discountPercentage / 100;
                            if (subscription.discountPercentage > 0) {
                                String text = AppUtils.getTranslation("static_key_bold_subscription_subscribe_save");
                                text = text.replace("{{discount}}", "" + subscription.discountPercentage);
                                text = text.replace("{{amount}}", PriceUtils.formatPrice(subscription.discountedPrice, true));
                                text = text.replace("{{decimal_amount}}", PriceUtils.formatPrice(subscription.discountedPrice, false));
                                subscriptionTitle.setText(text);
                                subscriptionRadioButton.setText(text);
                            } else {
                                subscriptionTitle.setText(AppUtils.getTranslation("static_key_bold_subscription_title_no_discount"));
                            }
                            String orderText = AppUtils.getTranslation("static_key_bold_subscription_order_shipping_frequency_text");
                            // Uses the server frequency number and the first frequency type's
                            // label, so the text does not follow later spinner changes.
                            orderText = orderText.replace("{{FREQUENCY_NUM}}", subscription.frequencyNum).replace("{{FREQUENCY_TYPE}}", subscription.frequencyTypeText);
                            subscriptionLength.setText(orderText);
                            subscriptionGroup.setVisibility(View.VISIBLE);
                            // Prepay is set up before the toggle below nulls `subscription`.
                            setupPrepayOption();

                            // Subscription-only products hide the one-time choice, and
                            // `subscription` stays set because the radio group is never toggled.
                            if (subscription.subscriptionOnly) {
                                oneTimePurchaseLayout.setVisibility(View.GONE);
                                subscriptionRadioButton.setVisibility(View.GONE);
                                subscriptionTextContainer.setVisibility(View.VISIBLE);
                                subscriptionLength.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            } else {
                                oneTimePurchaseLayout.setVisibility(View.VISIBLE);
                                subscriptionRadioButton.setVisibility(View.VISIBLE);
                                subscriptionTextContainer.setVisibility(View.GONE);
                                // This starts the group on one-time purchase. The group reports
                                // the change: `subscription` is null (parked in savedSubscription)
                                // until the user picks the subscription option.
                                oneTimePurchaseRadioButton.toggle();
                                subscriptionLength.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                            }

                            // A pre-order hides the whole selector but keeps the subscription, so
                            // the listener is told the current state.
                            if (savedSubscription.preOrder) {
                                // Undoes the null set by the one-time toggle above, since a
                                // pre-order hides the selector that would otherwise restore it.
                                subscription = savedSubscription;
                                subscriptionGroup.setVisibility(View.GONE);
                                listener.onChanged();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String message) {
                    // `subscription` is not touched here, so it keeps whatever value it had, which
                    // is null unless an earlier response set it.
                    MessageDialog.dismiss();
                    subscriptionGroup.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
