/*
 * Declares a callback for passing permission request results back to a caller.
 */
package com.solrizo.track724.PermissionsRelated;

public interface PermissionRequestCallbackInterface {

    public void permissionReplyReceived(int requestCode, String permissions[], int[] grantResults);


}
