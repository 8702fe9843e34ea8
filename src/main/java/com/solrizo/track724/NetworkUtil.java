/*
 * Reports whether a network is connected and, if so, what kind, by turning the system's
 * active-network info into one of four int codes that callers compare against the constants below.
 */
package com.solrizo.track724;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Tells the connection state: 0 when no network is connected, else a number for its type.
public class NetworkUtil {

    /**
     * Zero stands for no connection, so any other type needs a distinct non-zero code.
     */
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_OTHER = 3;

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // The null check comes first because there may be no active network at all; a network that
        // exists but is not yet connected also counts as no connection.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            return TYPE_MOBILE;
        }
        // Any connected network that is neither Wi-Fi nor mobile, such as Ethernet, gets this
        // code.
        return TYPE_OTHER;
    }
}
