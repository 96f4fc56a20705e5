// Stand-in for the Linphone SIP engine, which no registry serves: see stubs/ in README.md.
package org.linphone.mediastream;

import android.os.Build;

public class Version {

    public static boolean sdkStrictlyBelow(int sdk) {
        return Build.VERSION.SDK_INT < sdk;
    }

    public static boolean hasFastCpu() {
        return Runtime.getRuntime().availableProcessors() > 1;
    }
}
