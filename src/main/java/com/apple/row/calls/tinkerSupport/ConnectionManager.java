/*
 * Reads the active network from ConnectivityManager and publishes its type name in the shared
 * static HDSupport.networkConnection, where other code reads it. This object keeps nothing but the
 * context.
 */
package com.apple.row.calls.tinkerSupport;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionManager {

    private final Context mContext;

    public ConnectionManager(Context context) {
        this.mContext = context;
    }

    /** Stores the type of the active network in HDSupport.networkConnection. */
    public void updateNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the value becomes "", the same as its starting value.
        HDSupport.networkConnection = info == null ? "" : info.getTypeName();
    }
}
