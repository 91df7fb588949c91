package com.psmart.link.ble;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the headset SDK's key-value store, which no registry serves: entries are kept in
 * this app's SharedPreferences.
 */
public class SPUtils {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("psmart_sp", Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean contains(Context context, String key) {
        return preferences(context).contains(key);
    }
}
