/*
 * Reacts to connectivity broadcasts by telling the MainActivity passed to its constructor to show
 * the offline screen or reload, based on that activity's shared flags.
 */
package com.solrizo.track724;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {

    MainActivity mainActivity;

    public NetworkChangeReceiver(MainActivity act){
        this.mainActivity = act;
    }

    public NetworkChangeReceiver(){}

    @Override
    public void onReceive(final Context context, final Intent intent) {
        int status = NetworkUtil.getConnectivityStatus(context);
        // When offline, a page that has fully loaded stays visible; only an unfinished load
        // switches to the offline screen.
        if (status == NetworkUtil.TYPE_NOT_CONNECTED){
            // Page not being refreshed
            mainActivity.pageCall = false;
            if(!mainActivity.loadingFinished) {
                mainActivity.internetDisconnect();
            }
        }
        else{ // Connected: reload if loading did not finish or the no-connection screen is shown
            // Once connected again, a reload happens if loading never finished or if the offline
            // screen is up.
            if((mainActivity.loadingFinished == false) || (mainActivity.dialognoConnectionActive == true)){
                mainActivity.internetReconnect();
            }
        }
    }

}
