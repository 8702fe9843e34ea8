/*
 * Takes MainActivity through a first start inside Robolectric and prints what ends up on screen;
 * the other test classes import its three static helpers. launch builds and starts the activity.
 * answerPermissions replies to the permission request that the start left queued. finishPage fires
 * the page-finished callback that a real WebView would fire. The helpers depend on that order,
 * because a reply needs a pending request and finishPage needs mWebView to exist.
 */
package com.solrizo.track724;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The start: plays the host's part. Robolectric starts MainActivity as the launcher does,
// a user grants the permission prompt, the page reports it has finished, and the screen is printed.
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    /**
     * The launcher intent gives the activity the same action and category as a home-screen start,
     * and setup takes it through create, start and resume and makes it visible.
     */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    // Answers the activity's pending permission request as Android delivers the user's reply.
    static void answerPermissions(MainActivity activity, boolean grant) {
        // getNextStartedActivityForResult removes the queued request, so each call answers exactly
        // one request; if nothing was requested it returns null, and reading .intent then throws.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // Recording the grant in the shadow application keeps later checkSelfPermission calls
            // in line with the reply; a denial records nothing, so those permissions stay denied.
            if (grant) {
                shadowOf(activity.getApplication()).grantPermissions(names[i]);
            }
        }
        Intent reply = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, reply);
    }

    static void finishPage(MainActivity activity) {
        WebView web = activity.mWebView;
        // Robolectric's WebView never really loads a page, so the client's callback is called by
        // hand with the last URL passed to loadUrl.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void run() {
        MainActivity activity = launch().get();
        answerPermissions(activity, true);
        finishPage(activity);
        System.out.println("URL loaded: " + shadowOf(activity.mWebView).getLastLoadedUrl());
        ViewGroup root = activity.findViewById(R.id.mainView1);
        // Only direct children of mainView1 are listed, by resource entry name; a child without an
        // id would make getResourceEntryName throw.
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE) {
                System.out.println("Shown: " + activity.getResources().getResourceEntryName(view.getId()));
            }
        }
        System.out.println("No-connection text: "
                + ((TextView) activity.findViewById(R.id.tvNoConnection)).getText());
    }
}
