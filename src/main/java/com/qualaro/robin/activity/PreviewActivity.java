/*
 * Lets a user pick a store to preview. On create it either forwards straight to
 * ClientProfileActivity when an app id is saved under "APP_ID", or wires a search field whose
 * edits query the backend and fill a suggestion list. Picking a result stores the UserProfile in
 * ClientProfileActivity.currentProfile and AppConstants.appId, saves its app id and opens the
 * profile screen; a store of type "Shopify" first goes through a four-digit passcode that the
 * backend checks. searchViewContainer, passcodeLayout and searchBar form a layered view state that
 * onBackPressed unwinds one step at a time, and a hidden frame toggles a saved developer mode.
 */
package com.qualaro.robin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.catalog.model.AppConstants;
import app.catalog.model.AppSettings;
import app.catalog.model.UserProfile;

import app.catalog.data.prefs.PreferenceUtils;
import app.catalog.data.network.ApiCallback;
import app.catalog.data.network.ApiClient;
import app.catalog.data.network.HomeDataRepository;

import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.MessageDialog;

import in.greenbee.R;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements AppUtils.ActionListener so the retry action of the no-internet dialog comes back to
 * onRetryRequested.
 */
public class PreviewActivity extends AppCompatActivity implements AppUtils.ActionListener {

    /**
     * Built anew from each accepted search response.
     */
    private ArrayAdapter suggestionAdapter;
    /**
     * Never reset, so it counts hidden-frame taps for the whole life of the activity.
     */
    private int devModeTapCount;
    private RelativeLayout searchViewContainer;
    private EditText suggestionTextView;
    private LinearLayout searchBar;
    private LinearLayout passcodeLayout;
    private EditText passcodeDigit1;
    private EditText passcodeDigit2;
    private EditText passcodeDigit3;
    private EditText passcodeDigit4;
    private String searchQuery;
    /**
     * Holds the stores of the last non-empty search response; list positions index straight into
     * it because the adapter rows are built in the same order.
     */
    private List<UserProfile> results = new ArrayList<>();
    /**
     * Set by selectResult and read by checkPasscode; while null, a finished passcode sends
     * nothing.
     */
    private UserProfile selectedStore = null;
    private String appId;
    private EditText searchEditText;
    private ListView searchList;
    /**
     * context, activity and callback all hold this activity, for use inside the anonymous
     * TextWatcher where this would mean the watcher.
     */
    private Context context;
    private Activity activity;
    private AppUtils.ActionListener callback;

    @Override
    public void onBackPressed() {
        // Back closes the top layer first: the open search overlay, then the passcode panel
        // (restoring the search bar and clearing the query), and only then leaves. Any exception
        // here falls back to the default back action.
        try {
            if (searchViewContainer.getVisibility() == View.VISIBLE) {
                searchViewContainer.setVisibility(View.GONE);
            } else if (passcodeLayout.getVisibility() == View.VISIBLE) {
                passcodeLayout.setVisibility(View.GONE);
                searchBar.setVisibility(View.VISIBLE);
                searchList.setVisibility(View.GONE);
                searchEditText.setText("");
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        context = this;
        activity = this;
        searchViewContainer = (RelativeLayout) findViewById(R.id.searchview_container);
        searchBar = (LinearLayout) findViewById(R.id.linearlayout_searchbar);
        LinearLayout appIdBar = (LinearLayout) findViewById(R.id.linearlayout_appid);
        searchEditText = (EditText) findViewById(R.id.search_edit_txt);
        // Hides the in-app messenger launcher while this screen is shown.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
        searchViewContainer.setVisibility(View.GONE);
        callback = this;

        searchList = (ListView) findViewById(R.id.srch_list);
        // Being offline only shows the dialog; setup below still runs.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternet(this, this, "");
        }

        appIdBar.setVisibility(View.GONE);
        searchBar.setVisibility(View.VISIBLE);
        // This local shadows the appId field. A non-empty saved id means a store was already
        // chosen, so the screen forwards it under the "appid" extra and finishes, leaving nothing
        // to come back to.
        String appId = PreferenceUtils.getString("APP_ID", "");
        if (!appId.equalsIgnoreCase("")) {
            Intent i = new Intent(PreviewActivity.this, ClientProfileActivity.class);
            i.putExtra("appid", appId);
            startActivity(i);
            finish();
        } else {
            setupSearch();
        }

    }

    /**
     * Chooses one of three paths. A non-empty argument is sent as the "query" extra. An empty
     * argument with an AppConstants.appId longer than one character opens the profile in a new,
     * cleared task (if currentProfile is set), which removes this activity from the back stack.
     * Otherwise a dialog asks for a valid app id. checkPasscode calls this with "" after setting
     * both globals, so it takes the second path.
     */
    private void openProfile(String appId) {

        if (appId.length() > 0) {
            Intent nextActivity = new Intent(PreviewActivity.this, ClientProfileActivity.class);
            nextActivity.putExtra("query", appId);
            startActivity(nextActivity);
        } else if (AppConstants.appId.length() > 1) {

            if (ClientProfileActivity.currentProfile != null) {
                Intent profileIntent = new Intent(PreviewActivity.this, ClientProfileActivity.class);
                profileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                profileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                profileIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Reads the appId field, which the caller sets just before.
                profileIntent.putExtra("query", this.appId);
                startActivity(profileIntent);
            }
        } else {
            new MessageDialog().show(this, getResources().getString(R.string.title_message_text), getResources().getString(R.string.valid_appid_text));
        }
    }

    /**
     * The passcode views are looked up here the first time, so passcodeLayout stays null until a
     * passcode-gated store is picked.
     */
    private void showPasscode() {
        suggestionTextView.setVisibility(View.GONE);
        searchBar.setVisibility(View.GONE);
        passcodeLayout = (LinearLayout) findViewById(R.id.passcode_layout);
        passcodeLayout.setVisibility(View.VISIBLE);
        passcodeDigit1 = (EditText) findViewById(R.id.passcode1_textview);
        passcodeDigit2 = (EditText) findViewById(R.id.passcode2_textview);
        passcodeDigit3 = (EditText) findViewById(R.id.passcode3_textview);
        passcodeDigit4 = (EditText) findViewById(R.id.passcode4_textview);
        // setShowSoftInputOnFocus exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            passcodeDigit1.setShowSoftInputOnFocus(true);
            passcodeDigit2.setShowSoftInputOnFocus(true);
            passcodeDigit3.setShowSoftInputOnFocus(true);
            passcodeDigit4.setShowSoftInputOnFocus(true);
        }

        passcodeDigit1.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(passcodeDigit1, InputMethodManager.SHOW_IMPLICIT);

        // Moves focus between the digit fields when a key is released: back on delete when empty,
        // forward once filled
        View.OnKeyListener onKeyListener = (v, keyCode, event) -> {
            // Only key-up events act, so each press moves focus once. Returning false leaves the
            // key to the field itself. For example, a digit in field 2 moves focus to field 3, and
            // delete in an empty field 3 moves back to field 2.
            if (event.getAction() != KeyEvent.ACTION_UP) return false;
            EditText editText = (EditText) v;
            if (editText.getText().length() == 0) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    if ((passcodeDigit2 == editText)) {
                        passcodeDigit1.requestFocus();
                    } else if ((passcodeDigit3 == editText)) {
                        passcodeDigit2.requestFocus();
                    } else if ((passcodeDigit4 == editText)) {
                        passcodeDigit3.requestFocus();
                    }
                }
            } else {
                if ((passcodeDigit1 == editText)) {
                    passcodeDigit2.requestFocus();
                } else if ((passcodeDigit2 == editText)) {
                    passcodeDigit3.requestFocus();
                } else if ((passcodeDigit3 == editText)) {
                    passcodeDigit4.requestFocus();
                } else if (passcodeDigit4 == editText) {
                    // A filled fourth field submits the code.
                    checkPasscode();
                }
            }
            return false;
        };

        // An editor action on the fourth field also submits when it holds exactly one character;
        // checkPasscode still checks the total length.
        passcodeDigit4.setOnEditorActionListener((v, actionId, event) -> {
            if (passcodeDigit4.length() == 1) {
                checkPasscode();
            }
            return false;
        });
        passcodeDigit1.setOnKeyListener(onKeyListener);
        passcodeDigit2.setOnKeyListener(onKeyListener);
        passcodeDigit3.setOnKeyListener(onKeyListener);
        passcodeDigit4.setOnKeyListener(onKeyListener);
    }


    private void setupSearch() {
        try {
            // Looks up the search field and search bar again by the same ids as onCreate.
            searchEditText = (EditText) findViewById(R.id.search_edit_txt);
            SearchView searchView = (SearchView) findViewById(R.id.searchview);
            suggestionTextView = (EditText) findViewById(R.id.suggestion_product_textview);
            searchBar = (LinearLayout) findViewById(R.id.linearlayout_searchbar);
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.hidden_frame);
            // Loads the static flag once, while the click handlers below read the preference on
            // every tap, so a toggle takes effect without a restart.
            AppSettings.developerMode = PreferenceUtils.getBoolean("developer_mode_enabled");
            searchView.setQueryHint(getResources().getString(R.string.store_name_hint_text));
            searchEditText.setFocusable(true);
            // position indexes results directly.
            searchList.setOnItemClickListener((parent, view, position, id) -> {
                // Developer mode opens a store's app at once, but a Shopify store asks its passcode first
                if (PreferenceUtils.getBoolean("developer_mode_enabled")
                        && !results.get(position).getStoreType().equalsIgnoreCase("Shopify")) {
                    AppConstants.appId = results.get(position).getAppId();
                    // Opens the splash screen with "preview" false, after AppConstants.appId is
                    // set to the tapped store.
                    Intent i = new Intent(PreviewActivity.this, SplashScreenActivity.class);
                    i.putExtra("preview", false);
                    startActivity(i);
                } else {
                    selectResult(position);
                }
            });

            // Every fifth tap on the hidden frame toggles developer mode
            frameLayout.setOnClickListener(v -> {
                // The modulo makes taps 5, 10, 15 and so on toggle the flag, while taps 1 to 4 do
                // nothing.
                devModeTapCount++;
                if (devModeTapCount % 5 == 0) {
                    if (PreferenceUtils.getBoolean("developer_mode_enabled")) {
                        PreferenceUtils.putBoolean("developer_mode_enabled", false);
                        Toast.makeText(PreviewActivity.this, getResources().getString(R.string.dev_mode_disabled_text), Toast.LENGTH_SHORT).show();
                    } else {
                        PreferenceUtils.putBoolean("developer_mode_enabled", true);
                        Toast.makeText(PreviewActivity.this, getResources().getString(R.string.dev_mode_enabled_text), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            searchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Each edit checks the network and shows the no-internet dialog through the
                    // stored activity and callback.
                    searchEditText.setCursorVisible(true);
                    if (!AppUtils.isNetworkAvailable(context)) {
                        AppUtils.showNoInternet(activity, callback, "");
                    }

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every change fires its own request, so typing "abc" sends "a", "ab" and
                    // "abc".
                    searchList.setVisibility(View.VISIBLE);
                    searchQuery = searchEditText.getText().toString();
                    searchStores(searchQuery);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs right after onTextChanged, so the list hides until a response makes it
                    // visible again.
                    searchList.setVisibility(View.GONE);
                }
            });
            // Tapping the bar focuses the field, asks for the keyboard and opens the search
            // overlay.
            searchBar.setOnClickListener(v -> {
                searchEditText.requestFocus();
                InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imgr.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
                searchViewContainer.setVisibility(View.VISIBLE);
                searchEditText.setFocusable(true);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkPasscode() {
        // Joins the four fields; for example "1", "2", "" and "4" give "124", whose length is 3,
        // so nothing is sent.
        String enteredPasscode = passcodeDigit1.getText().toString() + passcodeDigit2.getText().toString() + passcodeDigit3.getText().toString() + passcodeDigit4.getText().toString();
        if (selectedStore != null) {
            if (enteredPasscode.length() == 4) {
                // The backend checks the passcode of the store chosen: its answers never carry it
                final UserProfile store = selectedStore;
                ApiClient.checkPasscode(store.getAppId(), enteredPasscode, new ApiCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // Guards against the panel not having been looked up.
                        if (passcodeLayout != null) {
                            passcodeLayout.setVisibility(View.GONE);
                        }
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(passcodeDigit4.getWindowToken(), 0);
                        // Both globals are set before openProfile("") because its empty-argument
                        // branch reads AppConstants.appId and currentProfile.
                        ClientProfileActivity.currentProfile = store;
                        appId = ClientProfileActivity.currentProfile.getAppId();
                        AppConstants.appId = appId;
                        openProfile("");
                        // The saved id makes the next launch skip search through onCreate.
                        PreferenceUtils.putString("APP_ID", store.getAppId());
                    }
                });
            }
        }
    }

    private void searchStores(final String query) {
        // An empty query, for example after clearing the field, sends nothing and leaves the last
        // list as it is.
        if (query.length() < 1) {
            return;
        }
        ApiClient.search(query, true, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // Compares the echoed "q" with the query this same request was sent with, and
                    // drops the response when they differ.
                    String q = data.getString("q");
                    // Ignore responses for queries that are no longer current
                    if (!q.equals(query)) {
                        return;
                    }

                    List<UserProfile> stores = HomeDataRepository.parseSearchResults(data);
                    // An empty result keeps the previous results and list.
                    if (stores.size() == 0) return;
                    // results is replaced before the rows are built, so positions in the list and
                    // in results match.
                    results = stores;
                    List<String> matches = new ArrayList<>();
                    for (int i = 0; i < stores.size(); i++) {
                        UserProfile store = stores.get(i);
                        // Rows read "Name (domain)"; the fallback in selectResult splits on "(".
                        matches.add(store.getName() + " (" + store.getDomain() + ")");
                    }

                    suggestionAdapter = new ArrayAdapter<String>(PreviewActivity.this, android.R.layout.simple_list_item_1, matches) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Delegates to the default row view.
                            return super.getView(position, convertView, parent);
                        }

                    };

                    // Shows the list again after afterTextChanged hid it.
                    searchList.setVisibility(View.VISIBLE);
                    searchList.setAdapter(suggestionAdapter);
                    suggestionAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * resultText comes from UserProfile.toString().
     */
    private void selectResult(int position) {
        String resultText = results.get(position).toString();
        if (results.size() > position) {
            searchViewContainer.setVisibility(View.GONE);
            selectedStore = results.get(position);
            AppConstants.storeType = selectedStore.getStoreType();
            // The comparison lowercases both sides, so "SHOPIFY" also counts as "Shopify" and
            // leads to the passcode panel.
            if (!selectedStore.getStoreType().toLowerCase().equals("Shopify".toLowerCase())) {
                // After 300 ms it writes the same globals and preference again, but only if
                // resultText contains the selected store's name; the lines below write them at
                // once.
                new Handler().postDelayed(() -> {
                    if (resultText.contains(selectedStore.getName())) {
                        ClientProfileActivity.currentProfile = selectedStore;
                        appId = ClientProfileActivity.currentProfile.getAppId();
                        AppConstants.appId = appId;
                        PreferenceUtils.putString("APP_ID", selectedStore.getAppId());
                    }
                }, 300);
                ClientProfileActivity.currentProfile = selectedStore;
                appId = ClientProfileActivity.currentProfile.getAppId();
                AppConstants.appId = appId;
                PreferenceUtils.putString("APP_ID", selectedStore.getAppId());

                final Intent nextActivity = new Intent(PreviewActivity.this, ClientProfileActivity.class);
                nextActivity.putExtra("query", searchQuery);
                // The second put under "query" replaces the first, so the extra carries appId.
                nextActivity.putExtra("query", appId);
                startActivity(nextActivity);
            } else {
                showPasscode();
            }
        } else {
            // Takes the first lowercased word before "("; for example "Green Bee (greenbee.com)"
            // gives "green".
            String[] parts = resultText.split("\\(");
            openProfile(parts[0].trim().toLowerCase().split(" ")[0]);
        }
    }

    @Override
    public void onRetryRequested(String tag) {
        // The tag is ignored; the network is checked again and the dialog shown again while still
        // offline.
        if (!AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoInternet(this, this, "");
        }
    }

}
