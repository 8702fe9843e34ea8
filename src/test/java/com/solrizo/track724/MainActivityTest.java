/*
 * Checks how MainActivity behaves under Robolectric: loading at startup, the permission request
 * cycle, the no-connection screen, the JavaScript bridge that opens navigation apps or their store
 * pages, downloads, geolocation prompts, back navigation and rotation. Each test launches a fresh
 * activity through LaunchApp's helpers. setUp saves the application's default active network, so
 * connectivityChanges can take the device offline and later bring that same network back,
 * broadcast the change, and drain the main looper so the activity's receiver has run before any
 * assertion. Screen state is read only from view visibility, the WebView shadow's last loaded URL
 * and the intents the activity started.
 */
package com.solrizo.track724;

import static com.solrizo.track724.LaunchApp.answerPermissions;
import static com.solrizo.track724.LaunchApp.finishPage;
import static com.solrizo.track724.LaunchApp.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * HOME is the URL loaded at start; MAIN is the page that fails in the error test and must be
     * reloaded on reconnect.
     */
    static final String HOME = "https://www.takip724.com";
    static final String MAIN = "https://www.takip724.com/mobile/main.xhtml";
    /**
     * The navigator tests index this array in parallel with their expected URIs and store ids, so
     * the three orders must match.
     */
    static final String[] NAV_TYPES = {"yandex", "sygic", "here", "google"};

    Application app;
    ConnectivityManager connectivity;
    NetworkInfo network;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        connectivity = app.getSystemService(ConnectivityManager.class);
        // Saved before any test clears the network, so connectivityChanges can restore it as the
        // online state.
        network = connectivity.getActiveNetworkInfo();
    }

    MainActivity startWithPermissions() {
        // With both location permissions granted, the activity loads straight away with no prompt,
        // as launchLoadsSiteAndShowsWebViewWhenPageFinished shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return launch().get();
    }

    void connectivityChanges(boolean online) {
        // Setting null makes getActiveNetworkInfo report no network, which NetworkUtil maps to not
        // connected.
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered through the main looper, so idling it runs the receiver
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String loaded(MainActivity activity) {
        return shadowOf(activity.mWebView).getLastLoadedUrl();
    }

    static MainActivity.JavaScriptInterface bridge(MainActivity activity) {
        return (MainActivity.JavaScriptInterface) shadowOf(activity.mWebView).getJavascriptInterface("Android");
    }

    static Intent nextStarted(MainActivity activity) {
        // Removes the intent it returns, so each call in a loop sees the next start exactly once.
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertNoConnectionScreen(MainActivity activity) {
        // The offline screen is both images plus the message on a black background, with the
        // WebView and the progress bar hidden.
        assertTrue(shown(activity, R.id.imageView1) && shown(activity, R.id.imageView2) && shown(activity, R.id.tvNoConnection));
        assertFalse(shown(activity, R.id.webView1) || shown(activity, R.id.progressBar1));
        assertEquals(activity.getString(R.string.no_connection), ((TextView) activity.findViewById(R.id.tvNoConnection)).getText().toString());
        assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.mainView1).getBackground()).getColor());
    }

    @Test
    public void launchLoadsSiteAndShowsWebViewWhenPageFinished() {
        MainActivity activity = startWithPermissions();
        WebView web = activity.mWebView;
        ShadowWebView shadow = shadowOf(web);
        assertEquals(HOME, loaded(activity));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadow.getJavascriptInterface("Android") instanceof MainActivity.JavaScriptInterface);
        assertTrue(shadow.getWebViewClient() instanceof MainActivity.GeoWebViewClient);
        assertTrue(shadow.getWebChromeClient() instanceof MainActivity.GeoWebChromeClient);
        assertTrue(shadow.getDownloadListener() != null);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof NetworkChangeReceiver));
        // Until the page reports it has finished, the image and progress bar show while the
        // WebView stays hidden.
        assertTrue(shown(activity, R.id.imageView1) && shown(activity, R.id.progressBar1));
        assertFalse(shown(activity, R.id.webView1));

        finishPage(activity);
        assertTrue(shown(activity, R.id.webView1));
        assertFalse(shown(activity, R.id.imageView1) || shown(activity, R.id.progressBar1));
    }

    @Test
    public void permissionsAskedForWhatIsMissingAgainOnDenialThenSiteLoads() {
        // Only fine location is granted, so the activity asks for the remaining permissions at
        // launch.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity deniedForGood = launch().get();
        answerPermissions(deniedForGood, false);
        // After a denial with no rationale to show, no second request follows within three seconds
        // of looper time, so the first activity stops asking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(deniedForGood).getNextStartedActivityForResult());

        MainActivity activity = launch().get();
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The request holds only what is missing: fine location, already granted, is left out, and
        // network state is asked for as well.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE},
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // Nothing loads while the permission request is pending.
        assertNull(loaded(activity));

        // With a rationale due, the denial is followed inside the wait by a repeat request; the
        // second answerPermissions call answers it, and granting loads HOME.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        answerPermissions(activity, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(loaded(activity));
        answerPermissions(activity, true);
        assertEquals(HOME, loaded(activity));
    }

    @Test
    public void offlineAtStartShowsNoConnectionScreenAndReconnectLoadsHome() {
        // Clearing the network before launch sends the start down the offline path, so no URL is
        // loaded.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = startWithPermissions();
        assertNoConnectionScreen(activity);
        assertNull(loaded(activity));

        connectivityChanges(true);
        assertEquals(HOME, loaded(activity));
    }

    @Test
    public void connectivityBroadcastActsOnlyWhileLoadingOrDisconnected() {
        MainActivity activity = startWithPermissions();
        finishPage(activity);
        // A different URL is loaded so that any reload caused by the broadcasts would show up.
        activity.mWebView.loadUrl("about:blank");
        // Once the page has finished, going offline and back changes neither the visible view nor
        // the loaded URL.
        connectivityChanges(false);
        connectivityChanges(true);
        assertTrue(shown(activity, R.id.webView1));
        assertEquals("about:blank", loaded(activity));

        // A load error while still online leaves the WebView on screen.
        shadowOf(activity.mWebView).getWebViewClient().onReceivedError(activity.mWebView, WebViewClient.ERROR_HOST_LOOKUP, "offline", MAIN);
        assertTrue(shown(activity, R.id.webView1));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The same error with no network switches to the offline screen, and reconnecting reloads
        // the failed URL, MAIN, rather than HOME.
        shadowOf(activity.mWebView).getWebViewClient().onReceivedError(activity.mWebView, WebViewClient.ERROR_HOST_LOOKUP, "offline", MAIN);
        assertNoConnectionScreen(activity);
        connectivityChanges(true);
        assertEquals(MAIN, loaded(activity));

        // A fresh activity whose page has not yet finished switches to the offline screen as soon
        // as the network goes away.
        MainActivity loading = startWithPermissions();
        connectivityChanges(false);
        assertNoConnectionScreen(loading);
    }

    @Test
    public void pageOpensEachNavigator() {
        MainActivity activity = startWithPermissions();
        MainActivity.JavaScriptInterface android = bridge(activity);
        String[] uris = {
            "yandexnavi://build_route_on_map/?lat_from=41&lon_from=29&lat_to=39&lon_to=32",
            "com.sygic.aura://coordinate|32|39|drive",
            "https://share.here.com/r/41,29/39,32",
            "google.navigation:q=39,32"};
        for (int i = 0; i < NAV_TYPES.length; i++) {
            // The arguments are start latitude, start longitude, destination latitude and
            // destination longitude, 41,29 to 39,32. Some expected URIs carry only the
            // destination, and one gives longitude before latitude.
            android.getFromAndroid(NAV_TYPES[i], "41", "29", "39", "32");
            Intent intent = nextStarted(activity);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(uris[i], intent.getDataString());
        }
    }

    @Test
    public void missingNavigatorOpensItsStorePage() {
        MainActivity activity = startWithPermissions();
        // With checkActivities on, startActivity fails when no installed activity matches. The
        // only matching activity is the registered store, and only for https links to
        // play.google.com, so every navigator counts as missing.
        shadowOf(app).checkActivities(true);
        ComponentName store = new ComponentName("com.android.vending", "Store");
        IntentFilter storePages = new IntentFilter(Intent.ACTION_VIEW);
        storePages.addCategory(Intent.CATEGORY_DEFAULT);
        storePages.addDataScheme("https");
        storePages.addDataAuthority("play.google.com", null);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, storePages);
        MainActivity.JavaScriptInterface android = bridge(activity);
        String[] ids = {"ru.yandex.yandexnavi", "com.sygic.aura", "com.here.app.maps", "com.google.android.apps.maps"};
        for (int i = 0; i < NAV_TYPES.length; i++) {
            android.getFromAndroid(NAV_TYPES[i], "41", "29", "39", "32");
            // Each failed navigator start is replaced by a store details link carrying that
            // navigator's package id, in NAV_TYPES order.
            assertEquals("https://play.google.com/store/apps/details?id=" + ids[i], nextStarted(activity).getDataString());
        }
    }

    @Test
    public void downloadOpensItsUrl() {
        MainActivity activity = startWithPermissions();
        // The download URL alone becomes the data of an ACTION_VIEW intent, whatever the other
        // arguments are.
        shadowOf(activity.mWebView).getDownloadListener()
                .onDownloadStart("https://www.takip724.com/report.pdf", "agent", "", "application/pdf", 10);
        Intent intent = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.takip724.com/report.pdf", intent.getDataString());
    }

    @Test
    public void geolocationAllowedForHttpsOnlyAndNeverRemembered() {
        MainActivity activity = startWithPermissions();
        boolean[] answer = new boolean[2];
        for (String origin : new String[] {"http://www.takip724.com/", "https://www.takip724.com/"}) {
            // The callback records the allow and retain flags: only the https origin is allowed,
            // and retain is false for both, so the page is asked again next time.
            shadowOf(activity.mWebView).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
                    (o, allow, retain) -> { answer[0] = allow; answer[1] = retain; });
            assertEquals(origin.startsWith("https"), answer[0]);
            assertFalse(answer[1]);
        }
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        MainActivity activity = startWithPermissions();
        // With history available, back calls goBack once and keeps the activity open; without
        // history, back falls through to finishing the activity.
        shadowOf(activity.mWebView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.mWebView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.mWebView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsActivityAndPage() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Making the width larger than the height turns the change into a real landscape
        // configuration; assertSame shows the same activity instance survives it, with the same
        // URL loaded.
        landscape.screenWidthDp = landscape.screenHeightDp + 100;
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        assertEquals(HOME, loaded(activity));
    }

    @Test
    public void lanzarIntroStartsMainActivity() {
        MainActivity activity = startWithPermissions();
        // lanzarIntro starts MainActivity again, as the started intent's component class shows.
        activity.lanzarIntro();
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }
}
