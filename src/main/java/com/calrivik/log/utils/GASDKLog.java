/*
 * Writes debug lines to Android's log under one fixed tag.
 */
package com.calrivik.log.utils;

import android.util.Log;

public class GASDKLog {
    private static final String TAG = "GASDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
