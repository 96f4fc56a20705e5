/*
 * Keeps one process-wide LinphoneCore behind a lazily created singleton: createAndStart builds it
 * once, and the static getters hand it out. getInstance returns null until createAndStart has run,
 * so getLc can only be reached after that. getLcIfManagerNotDestroyedOrNull gives null in the same
 * case.
 */
package com.apple.row.calls.tinkerLibs;

import android.content.Context;
import android.os.Build;

import com.apple.row.calls.R;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;

/** Holds the app's SIP core. LauncherActivity creates it when the app starts. */
public class hdLibManager {

    private static hdLibManager instance;

    private final Context mContext;
    private final LinphoneCore mLc;

    private hdLibManager(Context context) {
        // The application context is kept so that the long-lived singleton holds no activity.
        mContext = context.getApplicationContext();
        mLc = LinphoneCoreFactory.instance().createLinphoneCore();
    }

    /** Creates the manager and its core, once. */
    public static synchronized void createAndStart(Context context) {
        if (instance == null) {
            // Later calls, even with a different context, keep the first manager and its core.
            instance = new hdLibManager(context);
        }
    }

    public static synchronized hdLibManager getInstance() {
        return instance;
    }

    public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        return instance == null ? null : instance.mLc;
    }

    public LinphoneCore getLc() {
        return mLc;
    }

    public String getUserAgent() {
        // Gives the app name, then the OS release in brackets.
        return mContext.getString(R.string.app_name) + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
