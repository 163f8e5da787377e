/*
 * Loads analytics for the current app id and shows them in a tabbed pager. onCreate finds the
 * views and sets up the toolbar, then fetchAnalytics sends a request with a signed Authorization
 * header. A response that has a "data" object becomes a pager adapter, which is attached to the
 * view pager and linked to the tab layout, and the progress bar is then hidden. A failed request
 * hides the progress bar as well. The views must be assigned before fetchAnalytics runs, because
 * its callbacks write to them.
 */
package com.qualaro.robin.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import app.catalog.model.AppConstants;

import app.catalog.core.adapter.AnalyticsPagerAdapter;
import app.catalog.data.network.ApiCallback;
import app.catalog.data.network.ApiClient;

import com.qualaro.utils.AppUtils;
import com.qualaro.widget.customTabLayout.CustomTabLayout;

import in.greenbee.R;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class AppAnalyticsActivity extends AppCompatActivity {

    CustomTabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Stays null until a response with "data" arrives, and is replaced by a new adapter on each
     * such response.
     */
    AnalyticsPagerAdapter adapter;
    Toolbar toolbar;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_analytics);
        tabLayout = (CustomTabLayout) findViewById(R.id.tabAnalytics);
        viewPager = findViewById(R.id.vpAnalytics);
        toolbar = findViewById(R.id.toolbar);
        progressBar = findViewById(R.id.pbAnalytics);
        // Any exception during toolbar setup, such as one from a null action bar, is printed, and
        // onCreate still goes on to the fetch.
        try {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(this.getResources().getString(R.string.str_app_analytics));
            toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The navigation icon acts like the back button for this screen.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        fetchAnalytics();
    }

    public void fetchAnalytics() {
        // The same string is both signed and requested, so the Authorization header is derived
        // from exactly the URL that is sent.
        final String url = AppConstants.baseUrl + "/v4/analytics/fetchAll?appid=" + AppConstants.appId;
        JSONObject headers = new JSONObject();
        try {
            // If signing throws NoSuchAlgorithmException or put throws JSONException, the catch
            // below runs before send is reached, so no request is made.
            headers.put("Authorization", AppUtils.encode(AppUtils.sign(url)));
            ApiClient.send(url, headers, new ApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject result) {
                    try{
                        // A response without a "data" key is only logged, and no pager is built.
                        if (result.has("data")) {
                            JSONObject graphData = result.getJSONObject("data");
                            Log.d("Analytics-Success", result.toString());
                            // The adapter is set on the pager before the tab layout is linked to
                            // that pager.
                            adapter = new AnalyticsPagerAdapter(getSupportFragmentManager(), graphData);
                            viewPager.setAdapter(adapter);
                            tabLayout.setViewPager(viewPager);
                            progressBar.setVisibility(View.GONE);
                        } else {
                            Log.d("Analytics-Failure", "null");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String response) {
                    // The failure text is logged and the spinner is hidden, which leaves the pager
                    // without an adapter.
                    Log.d("Analytics-Failure", response);
                    progressBar.setVisibility(View.GONE);
                }
            });
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
