/*
 * Defines the JPUSH_MESSAGE permission name as a string constant for this package.
 */
package com.telmefen.android;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.telmefen.android.permission.JPUSH_MESSAGE";
    }
}
