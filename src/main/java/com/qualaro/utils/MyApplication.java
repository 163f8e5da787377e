/*
 * Sets up the process-wide singleton. It installs a crash handler that logs and exits, loads
 * constants, then starts push, analytics and crash reporting, plus Intercom, Branch and the
 * Facebook SDK depending on flags. Other code reaches it through getInstance, which is valid only
 * after onCreate has assigned the instance. It lazily builds a cached Shopify GraphClient and
 * Google Analytics trackers, and routes contexts through a locale delegate. Opened push
 * notifications with a non-empty name become a SplashScreenActivity launch carrying name, type and
 * value extras.
 */
package com.qualaro.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import app.catalog.data.db.EventTracker;
import app.catalog.model.AppSettings;
import app.catalog.model.AppConstants;

import com.akexorcist.localizationactivity.core.LocalizationApplicationDelegate;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.shopify.buy3.GraphClient;
import com.shopify.buy3.HttpCachePolicy;
import com.qualaro.robin.activity.SplashScreenActivity;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;
import io.intercom.android.sdk.Intercom;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyApplication extends MultiDexApplication {

    /**
     * Null until onCreate assigns it.
     */
    private static        MyApplication  instance;
    /**
     * Replaced by SplashScreenActivity.startApp on each launch attempt.
     */
    public                EventTracker      database;
    private static        GoogleAnalytics googleAnalytics;
    private      Tracker        tracker;
    private      Tracker        autoTracker;
    public static         FirebaseAnalytics firebaseAnalytics;
    public                AppEventsLogger facebookLogger;
    /**
     * Locale delegate shared by attachBaseContext, getApplicationContext and
     * onConfigurationChanged.
     */
    LocalizationApplicationDelegate localeHelper = new LocalizationApplicationDelegate(this);
    private String intercomApiKey = "YOUR_INTERCOM_API_KEY";
    private String intercomAppId = "YOUR_INTERCOM_APP_ID";
    private static GraphClient     graphClient;

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Built on first call and reused afterwards. It needs the instance and the shop constants to
     * be set. Responses are cached in a 10 MiB "http" folder under the cache directory and served
     * cache-first for 5 minutes.
     */
    public static GraphClient getGraphClient() {
        if (graphClient != null) return graphClient;

        graphClient = GraphClient
                .builder(MyApplication.getInstance().getApplicationContext())
                .shopDomain(AppConstants.shopDomain)
                .accessToken(AppConstants.storefrontAccessToken)
                .httpCache(new File(MyApplication.getInstance().getApplicationContext().getCacheDir(), "/http"), 10 * 1024 * 1024)
                .defaultHttpCachePolicy(HttpCachePolicy.CACHE_FIRST.expireAfter(5, TimeUnit.MINUTES))
                .build();
        return graphClient;
    }

    /**
     * Returns null until onCreate has set googleAnalytics, and while no tracking ID is configured.
     * Once created, the same tracker is returned on every call.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null && googleAnalytics != null && AppConstants.gaTrackingId.length() > 0) {
            tracker = googleAnalytics.newTracker(AppConstants.gaTrackingId);
        }
        return tracker;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
            super.attachBaseContext(localeHelper.attachBaseContext(newBase));
    }

    /**
     * Separate tracker with the same ID, with automatic activity tracking turned on.
     */
    public synchronized Tracker getAutoTracker() {
        if (autoTracker == null && googleAnalytics != null && AppConstants.gaTrackingId.length() > 0) {
            autoTracker = googleAnalytics.newTracker(AppConstants.gaTrackingId);
            autoTracker.enableAutoActivityTracking(true);
        }
        return autoTracker;
    }

    @Override
    public Context getApplicationContext() {
            // Every caller gets the locale-wrapped context, including the Facebook SDK setup in
            // onCreate.
            return localeHelper.getApplicationContext(super.getApplicationContext());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
            localeHelper.onConfigurationChanged(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed before any SDK setup, so crashes during that setup are also handled.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handleUncaughtException(t, e);
            }
        });
        instance = this;
        try {
            // Runs first because later steps read AppConstants flags.
            AppConstants.init(this);
            OneSignal.startInit(this)
                    .setNotificationOpenedHandler(new NotificationHandler())
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .init();
            Analytics.init(this, this);
            Fabric.with(this, new Crashlytics());

            if (AppConstants.previewMode) {
                Intercom.initialize(this, intercomApiKey, intercomAppId);
            }

            if (AppSettings.branchEnabled) {
                Branch.getAutoInstance(this);

            }

            if (AppConstants.facebookAppId.length() > 0) {
                FacebookSdk.sdkInitialize(getApplicationContext());
                AppEventsLogger.activateApp(this);
            }
            googleAnalytics = GoogleAnalytics.getInstance(this);
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reports the throwable to Crashlytics, then ends the process with status 1.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {
        Crashlytics.logException(e);
        e.printStackTrace();

        System.exit(1); // kill off the crashed app
    }

    class NotificationHandler implements OneSignal.NotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {

            OSNotificationAction.ActionType buttonAction = result.action.type;
            JSONObject notifyData = result.notification.payload.additionalData;

            // A button action is only logged with its id.
            if (buttonAction == OSNotificationAction.ActionType.ActionTaken)
                Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);

            try {
                // getString throws JSONException for a missing key. If name, type or value is
                // absent, the exception is caught below and no activity starts.
                if (notifyData != null && notifyData.getString("name") != null && notifyData.getString("name").length() > 0) {
                    Intent notifyIntent = new Intent(MyApplication.this, SplashScreenActivity.class);
                    notifyIntent.putExtra("name", notifyData.getString("name"));
                    notifyIntent.putExtra("type", notifyData.getString("type"));
                    notifyIntent.putExtra("value", notifyData.getString("value"));
                    // NEW_TASK is required when starting an activity from an Application context.
                    notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(notifyIntent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
