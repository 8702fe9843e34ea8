/*
 * Hosts a remote site in a WebView and switches between that view and a no-connection screen as
 * connectivity changes. onCreate registers a NetworkChangeReceiver, then either asks for runtime
 * permissions or goes straight to passThroughToRealActivity, which configures the WebView and
 * loads the site. The permission reply either asks again after 3 s or continues into that same
 * setup. The shared flags loadingFinished, applicationStarted and dialognoConnectionActive are
 * written by the web client callbacks, the JavaScript bridge and the receiver. Those flags decide
 * which screen is visible and which URL a reconnect loads.
 */
package com.solrizo.track724;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrizo.track724.PermissionsRelated.PermissionsManagerClass;

import java.util.ArrayList;

public class MainActivity extends Activity {

    WebView mWebView;
    Context appContext;
    // PermissionsManagerClass is our private helper class/utility to ask permissions.
    PermissionsManagerClass permissionsManager;
    /**
     * True only after onPageFinished ran while connected; cleared on page start, on load errors
     * and after each navigation call from JavaScript, so the receiver treats the page as needing a
     * reload.
     */
    boolean loadingFinished = false;
    boolean pageCall = false;
    /**
     * Set by the first finished page and never cleared; from then on internetReconnect loads the
     * mobile main page instead of the site root.
     */
    boolean applicationStarted = false;
    /**
     * True while the no-connection screen is shown, which makes the receiver reload once
     * connectivity returns.
     */
    boolean dialognoConnectionActive = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as this
     * activity.
     */
    NetworkChangeReceiver receiver;



/*
Functions that switch the screen between the no-connection view and the web view
 */
    public void internetDisconnect(){
        // Shows the message and logo images and hides the progress bar and web view, so only the
        // offline screen remains.
        findViewById(R.id.tvNoConnection).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvNoConnection)).setText(getString(R.string.no_connection));
        findViewById(R.id.mainView1).setBackgroundColor(Color.BLACK);
        ((ImageView) findViewById(R.id.imageView1)).setImageResource(R.drawable.solrizo_logo_linear);
        findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
        findViewById(R.id.imageView2).setVisibility(View.VISIBLE);
        findViewById(R.id.progressBar1).setVisibility(View.GONE);
        findViewById(R.id.webView1).setVisibility(View.GONE);
        dialognoConnectionActive = true;
    }

    public void internetConnect(){
        // The web view is revealed only once a page has finished loading; a reconnect therefore
        // keeps the offline screen until onPageFinished sets the flag and calls back here.
        if (loadingFinished){
            findViewById(R.id.imageView1).setVisibility(View.GONE);
            findViewById(R.id.progressBar1).setVisibility(View.GONE);
            findViewById(R.id.imageView2).setVisibility(View.GONE);
            findViewById(R.id.tvNoConnection).setVisibility(View.GONE);
            findViewById(R.id.webView1).setVisibility(View.VISIBLE);
            dialognoConnectionActive = false;
        }
    }

    public void internetReconnect(){
        // Before any page has finished the site root is loaded; afterwards the mobile main page is
        // loaded directly.
        if(applicationStarted){
            mWebView.loadUrl("https://www.takip724.com/mobile/main.xhtml");
        }
        else{
            mWebView.loadUrl("https://www.takip724.com");
        }
    }


    public void lanzarIntro()
    {
        // Starts a fresh instance of this same activity on top of the current one.
        Intent nuActividad = new Intent(this,MainActivity.class);
        startActivity(nuActividad);
    }

    void requestRuntimePermissions() {
        // A new manager is built on every call, and each construction bumps the shared request
        // code; only permissions not yet granted are actually requested.
        permissionsManager = new PermissionsManagerClass(this);
        //Ask for needed permissions.
        ArrayList<String> permissionsToBeRequested = new ArrayList<>();
        permissionsToBeRequested.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionsToBeRequested.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionsToBeRequested.add(Manifest.permission.ACCESS_NETWORK_STATE);
        permissionsManager.checkForPermissions(permissionsToBeRequested);
        }



    // This method is called automatically by Android system when the user replies to a
    // permission request.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        System.out.println("onRequestPermissionsResult  2  alindi.");
        // Android delivers the answer here, and it is forwarded with its arrays unchanged.
        permissionReplyReceived(requestCode,permissions,grantResults);
    }

    public void permissionReplyReceived(int requestCode, String permissions[], int[] grantResults)
    {
        System.out.println("permissionReplyReceived"+requestCode);

        // Stops at the first denied permission and returns without any WebView setup. If the
        // system says a rationale should be shown, meaning the user has not chosen "don't ask
        // again", the request is repeated after 3000 ms through the web view's handler. Otherwise
        // nothing more happens. An empty result, as when the request was interrupted, skips the
        // loop and continues into setup.
        for (int i=0;i<permissions.length;i++) {
            System.out.println(permissions[i] + ":" + grantResults[i]);
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // A permission was denied: wait a moment and ask again, unless the user chose not to be asked again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    mWebView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestRuntimePermissions();
                        }
                    }, 3000);
                }

                return;
            }
        }
        passThroughToRealActivity();
    }

    void passThroughToRealActivity() {
        System.out.println("Trying to start extended service...");
        // Download links are passed to whichever app handles ACTION_VIEW for that URL, instead of
        // being downloaded by the WebView.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        // On API levels up to ECLAIR_MR1 the WebView takes focus when touched; returning false
        // leaves the touch itself to the WebView.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
            mWebView.requestFocus(View.FOCUS_DOWN);
            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });
        }

        // JavaScript must be on for the "Android" bridge to work; geolocation prompts are answered
        // by GeoWebChromeClient.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mWebView.getSettings().setSavePassword(false);
        }

        mWebView.setWebViewClient(new GeoWebViewClient());
        mWebView.setWebChromeClient(new GeoWebChromeClient());
        // The bridge is exposed to page scripts as the global object "Android", and appContext
        // here is this activity.
        mWebView.addJavascriptInterface(new JavaScriptInterface(appContext), "Android");

        // Check if there is active internet connection or not
        int status = NetworkUtil.getConnectivityStatus(this);
        // When offline at setup, the offline screen is shown instead of loading. Because
        // loadingFinished is still false, the receiver triggers the first load once a connection
        // appears.
        if (status == NetworkUtil.TYPE_NOT_CONNECTED){
            internetDisconnect();
        }
        else {
            mWebView.loadUrl("https://www.takip724.com");
        }


    }// End of passThroughToRealActivity()



    public class JavaScriptInterface {
        Context mContext;
        boolean enableGeocoding = true;
        JavaScriptInterface(Context c) {
            mContext = c;
        }
        // Opens the selected navigation app; falls back to its store page if it is not installed.
        @JavascriptInterface
        public void getFromAndroid(String navType, String laFrom, String loFrom, String laTo, String loTo) {
            // navType picks the URI format; any value other than the three matched names falls to
            // the last, default navigation URI.
            Intent intent = null;
            try {
                if(navType.equals("yandex"))
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("yandexnavi://build_route_on_map/?lat_from=" + laFrom + "&lon_from=" + loFrom + "&lat_to=" + laTo + "&lon_to=" + loTo));
                else if(navType.equals("sygic"))
                    intent =  new Intent(Intent.ACTION_VIEW, Uri.parse("com.sygic.aura://coordinate|" + loTo + "|" + laTo + "|drive"));
                else if(navType.equals("here"))
                    intent =  new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.here.com/r/" + laFrom + "," + loFrom + "/" + laTo + "," + loTo));
                else
                    intent =  new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + laTo + "," + loTo));
                // Starts the navigation intent; if no installed app resolves it,
                // ActivityNotFoundException leads to the matching store page below.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                if(navType.equals("yandex"))
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.yandex.yandexnavi")));
                else if(navType.equals("sygic"))
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sygic.aura")));
                else if(navType.equals("here"))
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.here.app.maps")));
                else
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps")));
            }
            // Clearing the flag makes the next onPageFinished call internetConnect again and lets
            // the receiver reload on a connectivity change.
            loadingFinished = false;
        }
    }


    public class GeoWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A new load clears loadingFinished, so internetConnect stays blocked until this page
            // finishes.
            pageCall = true;
            loadingFinished = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            applicationStarted = true;
            // Connectivity is checked again here because a page can finish with an error while the
            // device is offline.
            int status = NetworkUtil.getConnectivityStatus(appContext);
            if (status == NetworkUtil.TYPE_NOT_CONNECTED){
                internetDisconnect();
            }
            else {
                // The guard lets only the first finish after a reset flip the flag and show the
                // web view.
                if(!loadingFinished) {
                    loadingFinished = true;
                    internetConnect();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Clearing the flag makes the receiver reload on the next connectivity change. The
            // offline screen is shown only when the device is really offline, so other errors
            // leave the current screen as it is.
            loadingFinished = false;
            int status = NetworkUtil.getConnectivityStatus(appContext);
            if (status == NetworkUtil.TYPE_NOT_CONNECTED){
                internetDisconnect();
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    public class GeoWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            boolean secureOrigin = origin != null && Uri.parse(origin).getScheme() != null
                    && Uri.parse(origin).getScheme().equalsIgnoreCase("https");
            callback.invoke(origin, secureOrigin, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // appContext must be set before the checks below and before the bridge and web client use
        // it.
        appContext = this;
        mWebView = findViewById(R.id.webView1);

        System.out.println("start");
        // Register a receiver for connection state changes
        receiver = new NetworkChangeReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(receiver, filter);

        // This check covers only the two location permissions, while requestRuntimePermissions
        // also asks for network state.
        if(!PermissionsManagerClass.isAllPermissionsGranted(appContext)) {
            requestRuntimePermissions();
        }
        else {
            passThroughToRealActivity();
        }
        System.out.println("requestRuntimePermissions END");

        // On API levels up to LOLLIPOP, setup and the initial load run here as well, regardless of
        // which branch ran above.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            passThroughToRealActivity();
        }

    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history first and leaves the activity only when no
        // history remains.
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!PermissionsManagerClass.isAllPermissionsGranted(appContext))
        {
            ;
        }
    }
}
