/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.ixvilia.gdknjkkjyxgs.utils;

import android.util.Log;

/**
 * 日志
 */
public class SLog {
    private static final String TAG = "Srz";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
