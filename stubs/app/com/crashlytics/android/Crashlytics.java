/*
 * Plain stand-in for the Crashlytics crash-reporting SDK, which no package registry serves.
 * It reports nothing anywhere: it only writes what it is handed to the Android log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user: " + identifier);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "exception", throwable);
    }
}
