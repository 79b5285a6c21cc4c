/*
 * Sends an error message and its throwable to the Android log under the tag MMLog.
 */
package com.telnenor.mobile.sdk.config.system;

import android.util.Log;

public class MMLog {

    private static final String TAG = "MMLog";

    public static void e(Throwable t, String msg) {
        Log.e(TAG, msg, t);
    }
}
