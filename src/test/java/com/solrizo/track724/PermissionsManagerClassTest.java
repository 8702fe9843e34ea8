/*
 * Checks PermissionsManagerClass against Robolectric's set of granted permissions. The static
 * checks accept either the application or an activity as the Context. Requests go through an
 * instance built on the activity, and the tests see them as the permission intent the activity
 * starts. Location is granted before launch so that the activity loads with no prompt and the
 * started-activity queue is empty when the request under test is checked.
 */
package com.solrizo.track724;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.solrizo.track724.PermissionsRelated.PermissionsManagerClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PermissionsManagerClassTest {

    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    static final String NETWORK = Manifest.permission.ACCESS_NETWORK_STATE;

    @Test
    public void publicCallsAnswerFromGrantedPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(FINE);
        // Fine location alone fails the check, while fine plus coarse passes even though network
        // state is still missing, so the check covers only the two location permissions.
        assertFalse(PermissionsManagerClass.isAllPermissionsGranted(app));
        shadowOf(app).grantPermissions(COARSE);
        MainActivity activity = LaunchApp.launch().get();
        assertTrue(PermissionsManagerClass.isAllPermissionsGranted(activity));
        assertTrue(PermissionsManagerClass.doIHavePermissionFor(activity, FINE));
        assertFalse(PermissionsManagerClass.doIHavePermissionFor(app, NETWORK));
        // The list becomes an array in the same order.
        assertArrayEquals(new String[] {FINE, NETWORK},
                PermissionsManagerClass.getAStringArrayFromArrayList(new ArrayList<>(Arrays.asList(FINE, NETWORK))));

        PermissionsManagerClass manager = new PermissionsManagerClass(activity);
        // A permission that is already granted starts no request, while a missing one requests
        // only itself.
        manager.checkForPermission(FINE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        manager.checkForPermission(NETWORK);
        assertArrayEquals(new String[] {NETWORK}, shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
    }

    @Test
    public void noRequestWhenRationaleMustBeShown() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(FINE, COARSE);
        MainActivity activity = LaunchApp.launch().get();
        // When a rationale is due, checkForPermission returns without starting a request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(NETWORK, true);
        new PermissionsManagerClass(activity).checkForPermission(NETWORK);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
