/*
 * Declares one custom permission name as a string constant.
 */
package com.telmefen.android.flip;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.telmefen.android.permission.JPUSH_MESSAGE";
    }
}
