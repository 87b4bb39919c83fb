package com.velrator.sdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * A utility to encapsulate checks for connectivity
 */
public class ConnectivityUtils {

    private Context context = null;

    /**
     * Helper class to determine if the device has internet connectivity
     */
    public ConnectivityUtils(Context context) {
        this.context = context;
    }

    public boolean hasConnection() {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
