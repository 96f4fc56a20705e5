/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.apple.row.calls;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.apple.row.calls.permission.C2D_MESSAGE";
    }
}
