/*
 * Declares the app's push-message permission name as a string constant.
 */
package com.cylevan.cylevan;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.cylevan.cylevan.permission.JPUSH_MESSAGE";
    }
}
