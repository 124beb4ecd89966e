/*
 * Tells whether the device has a usable network, based on ConnectivityManager's active network.
 * getConnectivityStatus maps that network to one of the three int constants, and getConnection
 * turns the result into a boolean, optionally with a toast for the user.
 */
package com.telnobex.galaxkeyandroid.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.telnobex.galaxkeyandroid.R;

/**
 * Connectivity checks used before every server call.
 */
public class NetworkConnection {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    /**
     * Returns true when a network is connected or connecting. When there is none and showMsg is
     * set, the "no internet connection" message is shown as a toast.
     */
    public static boolean getConnection(Context context, boolean showMsg) {
        boolean bConnected = getConnectivityStatus(context) != TYPE_NOT_CONNECTED;
        if (!bConnected && showMsg) {
            Toast.makeText(context, context.getString(R.string.no_connection_bar), Toast.LENGTH_SHORT).show();
        }
        return bConnected;
    }

    /**
     * Type of the active network: TYPE_WIFI, TYPE_MOBILE (any other connected type counts as
     * mobile) or TYPE_NOT_CONNECTED (0) when there is no connected network.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like having no network.
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;
        // A network that is still connecting counts as connected, so true can come before any data
        // can flow.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                return TYPE_WIFI;
            return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }
}
