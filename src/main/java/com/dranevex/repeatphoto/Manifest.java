/*
 * Holds the package-prefixed permission name as a constant, which code can reference as
 * Manifest.permission.C2D_MESSAGE.
 */
package com.dranevex.repeatphoto;

public final class Manifest {
    public static final class permission {
        /**
         * Permission to receive push.
         */
        public static final String C2D_MESSAGE =
                "com.dranevex.repeatphoto.permission.C2D_MESSAGE";
    }
}
