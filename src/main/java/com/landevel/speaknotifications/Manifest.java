/*
 * Provides one permission name string as Manifest.permission.C2D_MESSAGE.
 */
package com.landevel.speaknotifications;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE="com.landevel.speaknotifications3.permission.C2D_MESSAGE";
    }
}
