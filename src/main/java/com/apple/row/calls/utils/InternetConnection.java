/*
 * Checks connectivity through the ConnectivityManager of the stored context, and reports true only
 * for an active network that is connected.
 */
package com.apple.row.calls.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetConnection {

    private final Context mContext;

    public InternetConnection(Context context) {
        this.mContext = context;
    }

    /** True when there is an active network and it is connected. */
    public boolean isConnectingToInternet() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, so the null test must come
        // first and short-circuit before isConnected.
        return info != null && info.isConnected();
    }
}
