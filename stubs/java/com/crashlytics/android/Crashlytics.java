// Stand-in for Fabric Crashlytics (not served): reports go to the Android log only.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable e) {
        Log.w(TAG, "logged exception", e);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }
}
