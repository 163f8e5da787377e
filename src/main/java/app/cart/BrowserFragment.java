/*
 * Hosts a WebView that loads a URL passed as an argument and decides, for each navigation, whether
 * the link leaves the app, opens a native collection screen or stays in the page. It also records
 * a completed order when a checkout success page finishes loading. BrowserWebViewClient and
 * BrowserChromeClient are inner classes that share the fragment's fields. pageLoading and
 * skipNextFinish pair each shouldOverrideUrlLoading with the next onPageFinished, and popupWebView
 * holds a window opened by script. geoCallback and geoOrigin keep a location request pending
 * across the permission dialog and a trip to system settings. The host must call handleBackPressed
 * and forward permission and activity results.
 */
package app.cart;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.catalog.model.AppConstants;
import app.catalog.model.AppSettings;

import app.catalog.data.db.EventTracker;
import app.catalog.data.db.ProductDao;

import com.qualaro.robin.activity.SearchResultsActivity;
import com.qualaro.utils.Analytics;
import com.qualaro.utils.AppUtils;

import in.greenbee.R;

import java.lang.reflect.Method;
import java.net.URI;

import org.json.JSONObject;

/***
 * This is a Browser Fragment used to open common links that doesn't open in native application screen.
 */

public class BrowserFragment extends Fragment {
    /**
     * The main page view. It is hidden while popupWebView is shown and made visible again when the
     * popup closes.
     */
    public WebView webView;
    /**
     * Window created by page script in onCreateWindow. It is null when no popup is open, and back
     * presses, close requests and Shopify navigations all check it.
     */
    public WebView popupWebView;
    private String homeUrl = "";
    /**
     * Host part of AppConstants.storeUrl, set in onCreateView. Because it is static, every
     * instance shares the last parsed value.
     */
    private static String shopHost;
    /**
     * Stored as the negation of the isCheckout flag given to newInstance. A collection link can
     * open the native screen only while this is false.
     */
    private Boolean searchDisabled;
    /**
     * When false, a navigation whose URL equals AppConstants.storeUrl is stopped in onPageStarted.
     */
    private Boolean allowBaseUrlLoad = false;
    /**
     * Pending answer to a page's location request. It is invoked once with the result and then
     * cleared, so a later grant or denial cannot answer twice.
     */
    GeolocationPermissions.Callback geoCallback;
    String geoOrigin;
    /**
     * Builds the view and configures the main WebView before loading homeUrl. It needs the context
     * stored by onAttach, because the EventTracker and later dialogs are built from it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browser, container, false);
        super.onCreate(savedInstanceState);
        webView = view.findViewById(R.id.webview);
        container_web = view.findViewById(R.id.web_container);
        tracker = new EventTracker(context);
        progressBar = view.findViewById(R.id.progress_bar);
        // Tints the page load progress bar with the app accent colour.
        progressBar.getProgressDrawable().setColorFilter(Color.parseColor(AppConstants.accentColor), android.graphics.PorterDuff.Mode.SRC_IN);
        intent = getActivity().getIntent();
        try {
            // If the store URL fails to parse, the error is only printed and shopHost keeps
            // whatever value it held before.
            URI url = new URI(AppConstants.storeUrl);
            shopHost = url.getHost();
            Log.d("Host", url.getHost());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        homeUrl = getArguments().getString("url");
        searchDisabled = getArguments().getBoolean("searchDisabled");
        allowBaseUrlLoad = getArguments().getBoolean("allowBaseUrl");
        CookieManager.getInstance().setAcceptCookie(true);
        // Script, DOM storage, script-opened windows and geolocation are turned on here. The
        // windows and location prompts these allow arrive at BrowserChromeClient.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        String ua = webView.getSettings().getUserAgentString();
        // Removes every "wv" substring from the default user agent string; the popup view gets the
        // same edit.
        webView.getSettings().setUserAgentString(ua.replaceAll("wv",""));
        webView.getSettings().setSavePassword(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        // With multiple windows supported, window.open from the page reaches onCreateWindow
        // instead of replacing this view's page.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Uses hardware layers from KitKat on and software layers on older releases.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new BrowserWebViewClient());
        webView.setWebChromeClient(new BrowserChromeClient());
        // Both clients are set before this first load so that it passes through them.
        webView.loadUrl(homeUrl);
        return view;
    }
    /**
     * searchDisabled is stored as the negation of isCheckout, so only isCheckout true keeps native
     * collection handling possible.
     */
    public static BrowserFragment newInstance(String url, Boolean isCheckout, Boolean allowBaseUrl) {
        Bundle args = new Bundle();
        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(args);
        args.putString("url", url);
        args.putBoolean("searchDisabled", !isCheckout);
        args.putBoolean("allowBaseUrl", allowBaseUrl);
        return fragment;
    }
    private FrameLayout container_web;
    private EventTracker tracker;
    private ProgressBar progressBar;
    private Intent intent;
    JSONObject orderData;
    private boolean orderRecorded; // a reload of the success page records nothing more
    private ValueCallback<Uri> fileUploadCallback;
    /**
     * Callback waiting for the file picker result. It is answered and cleared in onActivityResult
     * under request code 100.
     */
    public ValueCallback<Uri[]> filePathCallback;
    private Context context;
    /**
     * Returns false when the press went back in the popup or in the main page history, and true
     * when neither had anything to go back to, so the caller handles it. An open popup takes
     * priority over the main page history.
     */
    public boolean handleBackPressed() {
        if(popupWebView != null)
        {
            navigateBack();
            return false;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return false;
        }
        return true;
    }
    /**
     * Steps back in the popup's own history and closes the popup only once that history is empty.
     */
    private void navigateBack() {
        if (popupWebView.canGoBack()) {
            popupWebView.goBack();
        } else {
            closePopupWebView();
        }
    }

    /**
     * Used by the main view and by every popup, so links inside a popup follow the same routing.
     */
    private class BrowserWebViewClient extends WebViewClient {

        /**
         * Checks each navigation in order. Links containing api.whatsapp.com and any non-http(s)
         * scheme go to an external activity, and same-store collection links on KartRocket open
         * SearchResultsActivity. Everything else loads in the view. Returning true cancels the
         * load in the WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains("api.whatsapp.com")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                BrowserFragment.this.context.startActivity(intent);
                // Marks the navigation as handed off, so an override arriving before the next page
                // start is not treated as a redirect.
                pageLoading = true;

                if (popupWebView != null) {
                        closePopupWebView();
                }
                return true;
            }
            // Any scheme other than http or https, such as tel: or mailto:, is handed to the
            // system. If no activity can take it, the link is dropped and only a stack trace is
            // printed.
            if (!url.startsWith("http:") && !url.startsWith("https:"))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    BrowserFragment.this.context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                pageLoading = true;
                return true;

            }
            String host = Uri.parse(url).getHost();
            Uri uri = Uri.parse(url);
            String authority = uri.getAuthority();
            // The authority test is a substring check against the store URL. A link passes when
            // its host and port appear anywhere in storeUrl.
            if(AppConstants.platform.equals("KartRocket") && AppConstants.storeUrl.contains(authority) && !searchDisabled && AppSettings.nativeCollectionsEnabled && AppUtils.isCollectionUrl(url))
            {
                String path =  uri.getPath();
                // The handle is the last path segment. For "/collections/shoes/", split drops the
                // trailing empty string and gives ["", "collections", "shoes"], so the handle is
                // "shoes".
                String[] fragments = path.split("/");

                String handle = fragments[fragments.length-1];
                Log.d("path", fragments[fragments.length-1]);
                Intent intent = new Intent(BrowserFragment.this.context, SearchResultsActivity.class);
                intent.putExtra("handle", handle);
                intent.putExtra("toolbarTitle", handle);
                // Together these flags start the results screen in a fresh task and clear the
                // current one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            } else if (AppConstants.platform.equals("Shopify") && (host.contains("shopify.com") || host.contains(shopHost ))) {
                if (popupWebView != null) {
                    popupWebView.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    container_web.removeView(popupWebView);
                    popupWebView = null;
                }
                pageLoading = false;
                return false;
            }
                // A navigation requested while pageLoading is still false (onPageStarted sets it
                // false) is a redirect inside an unfinished load, so the next onPageFinished is
                // skipped. For example, if A starts and redirects to B, A's finish is ignored and
                // B's finish is processed.
                if (!pageLoading) {
                    skipNextFinish = true;
                }
                pageLoading = false;
                return false;
        }

    /**
     * Every page start resets pageLoading, so an override that comes before the matching finish is
     * treated as a redirect.
     */
    @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
        pageLoading = false;
        // Only an exact string match with storeUrl is stopped; the same address with an extra path
        // or query still loads.
        if(url.equals(AppConstants.storeUrl)) {
            if(!allowBaseUrlLoad) {
                view.stopLoading();
            }
        }
        if(!progressBar.isShown())
        {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Runs the finish work only when no redirect was flagged. Otherwise it clears skipNextFinish,
     * so each flagged redirect drops exactly one finish.
     */
    @Override
    public void onPageFinished(WebView view, String url) {

        if (!skipNextFinish) {
            pageLoading = true;
        }
        if (pageLoading && !skipNextFinish) {
            Log.e("Page Finished:", url);
            // The product list and total come from the extras of the hosting activity, not from
            // the page.
            final String products = intent.getStringExtra("products");
            final String totalPrice = intent.getStringExtra("totalPrice");
                // There is one success pattern for each store platform. orderRecorded limits
                // recording to one order per fragment instance, even if both patterns match or the
                // page reloads.
                if (url.contains("index.php?route=checkout/success") && !orderRecorded) {
                    orderRecorded = true;
                    ProductDao.onOrderCompleted(tracker);
                    orderData = new JSONObject();
                    try {
                        orderData.put("Products", products);
                        orderData.put("Total Price", totalPrice);
                        orderData.put("App Name", AppConstants.appName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Analytics.trackEvent("Order Completed", orderData, getActivity());
                }
                if (url.contains("thank_you") && url.contains("checkout.shopify.com") && !orderRecorded) {
                    orderRecorded = true;
                    ProductDao.onOrderCompleted(tracker);
                    orderData = new JSONObject();
                    try {
                        orderData.put("Products", products);
                        orderData.put("Total Price", totalPrice);
                        orderData.put("App Name", AppConstants.appName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Analytics.trackEvent("Order Completed", orderData, getActivity());
                }
            // Hidden here as well as in onProgressChanged, so the bar disappears once a processed
            // page finishes.
            if(progressBar.isShown()){
                progressBar.setVisibility(View.GONE);
            }
        } else {
            skipNextFinish = false;
        }
    }

    /**
     * Shows the primary SSL error in a dialog, keeping the generic message for any other error
     * code. Both buttons cancel the handler, so a page with a certificate error is never loaded.
     */
    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, android.net.http.SslError error) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        String message = "SSL Certificate error.";
        switch (error.getPrimaryError()) {
            case SslError.SSL_UNTRUSTED:
                message = "The certificate authority is not trusted.";
                break;
            case SslError.SSL_EXPIRED:
                message = "The certificate has expired.";
                break;
            case SslError.SSL_IDMISMATCH:
                message = "The certificate Hostname mismatch.";
                break;
            case SslError.SSL_NOTYETVALID:
                message = "The certificate is not yet valid.";
                break;
        }
        message += " The page cannot be loaded.";
        dialog.setTitle("SSL Certificate Error");
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialogInterface, which) -> handler.cancel());
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (dialogInterface, which) -> handler.cancel());
        dialog.show();
    }
    }
    /**
     * Handles popups, location prompts, progress and file choosers for the main view. Popups are
     * given no chrome client of their own.
     */
    private class BrowserChromeClient extends WebChromeClient
    {
        public BrowserChromeClient() {

        }

        /**
         * Only a popup can be closed this way; a close request with no popup open is logged and
         * ignored.
         */
        @Override
        public void onCloseWindow(WebView window) {
            Log.d( "onCloseWindow" , "called" );
            if (popupWebView != null) closePopupWebView();
        }
        /**
         * Creates a popup WebView filling container_web above the hidden main view and hands it to
         * the page through the WebViewTransport in resultMsg. sendToTarget completes the hand-off,
         * and returning true reports that a window was made.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
            popupWebView = new WebView(BrowserFragment.this.context);
            popupWebView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            popupWebView.setVerticalScrollBarEnabled(false);
            popupWebView.setHorizontalScrollBarEnabled(false);
            popupWebView.getSettings().setJavaScriptEnabled(true);
            popupWebView.getSettings().setAllowContentAccess(true);
            popupWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            popupWebView.getSettings().setAllowFileAccess(true);
            popupWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            popupWebView.getSettings().setGeolocationEnabled(true);
            popupWebView.setWebViewClient(new BrowserWebViewClient());
            popupWebView.getSettings().setSupportZoom(true);
            popupWebView.getSettings().setBuiltInZoomControls(true);
            popupWebView.getSettings().setDisplayZoomControls(false);
            String ua = popupWebView.getSettings().getUserAgentString();
            popupWebView.getSettings().setUserAgentString(ua.replaceAll("wv",""));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            popupWebView.setLayoutParams(params);
            container_web.addView(popupWebView);

            android.webkit.WebView.WebViewTransport transport = (android.webkit.WebView.WebViewTransport)resultMsg.obj;
            transport.setWebView(popupWebView);
            resultMsg.sendToTarget();
            Log.d("Popup Role started", "boom");
            return true;
        }
        @Override
        public void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
        }
        /**
         * Keeps the callback and origin so the answer can come after the permission dialog or a
         * visit to settings. If the network location provider is off, OK opens location settings
         * and leaves the callback pending for onResume, while Cancel goes straight to the
         * permission request.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            geoCallback = callback;
            geoOrigin = origin;
            if (isLocationEnabled()) {
                requestLocationPermission();
            } else {
                new AlertDialog.Builder(BrowserFragment.this.context)
                        .setTitle("Location is turned off")
                        .setMessage("Kindly turn on Location in your Phone. This functionality will work only if your Location is turned on.")
                        .setPositiveButton("OK", (dialog, which) -> {
                            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(settingsIntent);
                            dialog.dismiss();
                        })
                        .setNegativeButton("Cancel", (dialog, which) -> requestLocationPermission())
                        .show();
            }
        }
        /**
         * Returning false leaves the alert to the WebView's default handling.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            return false;
        }
        /**
         * Shows the bar while progress is below 100 and hides it at 100, in addition to the
         * toggling done in onPageStarted and onPageFinished.
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
            if (progress < 100 && BrowserFragment.this.progressBar.getVisibility() == View.GONE) {
                BrowserFragment.this.progressBar.setVisibility(View.VISIBLE);
            }
            BrowserFragment.this.progressBar.setProgress(progress);
            if (progress == 100) {
                BrowserFragment.this.progressBar.setVisibility(View.GONE);
            }
        }
        /**
         * Only one chooser is tracked, so an earlier callback is answered with null first and its
         * page is not left waiting. Request code 100 ties the picker result to onActivityResult.
         * If no activity can pick files, the callback is dropped and false is returned.
         */
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallbackFromWeb, WebChromeClient.FileChooserParams fileChooserParams) {
            // Double check that we don't have any existing callbacks
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
            filePathCallback = filePathCallbackFromWeb;

            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent,100);
            } catch (ActivityNotFoundException e) {
                filePathCallback = null;
                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.cannot_open_file_text), Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }
    }
    /**
     * From Lollipop on, only request code 100 is handled: the picked URIs are parsed and
     * filePathCallback is answered once. Below Lollipop, request code 1 answers fileUploadCallback
     * with the result's data URI, or null if cancelled, and any other code shows the upload-failed
     * toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 100) {

                if (null == filePathCallback) {
                    return;
                }
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
                return;
            }
            return;
        }else{
            if(requestCode == 1) {
                if(null == fileUploadCallback) {
                    return;
                }
                Uri result = null;
                if(intent != null && resultCode == Activity.RESULT_OK) {

                    result = intent.getData();
                }
                fileUploadCallback.onReceiveValue(result);
                fileUploadCallback = null;
                return;
            }
        }
       Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.upload_image_failed_text), Toast.LENGTH_LONG).show();


    }

    /**
     * Code 999 matches the request made in requestLocationPermission. On a grant it calls
     * requestLocationPermission again, which now finds the permission and answers the page with
     * true.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        try{
            if(requestCode == 999)
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    requestLocationPermission();
                } else if (geoCallback != null) { // denied: the page is told, and not asked again
                    geoCallback.invoke(geoOrigin, false, false);
                    geoCallback = null;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    /**
     * True after a finish is processed or a link is handed off externally, and false from a page
     * start until the next finish.
     */
    private boolean pageLoading = false;
    /**
     * Set by shouldOverrideUrlLoading for a redirect; it causes exactly one onPageFinished to be
     * skipped.
     */
    private boolean skipNextFinish = false;
    /**
     * Stores the context used by the tracker, dialogs and intents, so this must run before
     * onCreateView.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }
    /**
     * Asks for fine location if it is missing. If it is already granted, it answers the pending
     * page request with allow and no retain, then clears the request. With no pending callback, a
     * granted permission does nothing.
     */
    private void requestLocationPermission() {
        try {
            if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                this.requestPermissions(permissions, 999);
            } else {
                if ((this.geoCallback != null)) {
                    this.geoCallback.invoke(this.geoOrigin, true, false);
                    this.geoCallback = null;
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Hides and destroys the popup, shows the main view again and clears the reference. Callers
     * must make sure popupWebView is not null.
     */
    private void closePopupWebView() {
        popupWebView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        container_web.removeView(popupWebView);
        popupWebView.destroy();
        popupWebView = null;
    }
    /**
     * Only the network provider is checked, and any exception is treated as disabled.
     */
    protected boolean isLocationEnabled(){
        try {
            LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean enabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!enabled) {
                return  false;
            }
            else
                return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    /**
     * pauseTimers stops JavaScript timers for every WebView in the process, so onResume must call
     * resumeTimers or all views stay frozen.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        try {
            webView.onPause();
            pauseWebViewReflective();
            webView.pauseTimers();
            if (popupWebView != null) {
                popupWebView.onPause();
                popupWebView.pauseTimers();
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
        try {
            webView.onResume();
            webView.resumeTimers();
            if (popupWebView != null) {
                popupWebView.onResume();
                popupWebView.resumeTimers();
            }

            // A request left pending, for example after the user went to location settings, is
            // retried on return.
            if (geoCallback != null && geoOrigin != null) {
                this.requestLocationPermission();
            }

        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Calls WebView.onPause on the main view through reflection; failures are only printed.
     */
    private void pauseWebViewReflective() {
        try {
            Method method = Class.forName("android.webkit.WebView").getMethod("onPause");
            method.invoke(webView);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
    /**
     * Destroys both views before the fragment's view goes away; popupWebView itself is not set to
     * null here.
     */
    @Override
    public void onDestroyView()
    {
        if (popupWebView != null) popupWebView.destroy();
        webView.destroy();
        super.onDestroyView();
    }
    @Override
    public void onDetach()
    {
        super.onDetach();
    }
}
