/*
 * Stores and reads string values by key in the private preferences file "LetinDates".
 */
package com.ixvilia.gdknjkkjyxgs.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 存取sp
 */
public class SPUtils {

    public static  void setSP(Context context, String key,String value) {
        SharedPreferences sp = context.getSharedPreferences("LetinDates", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();//获取编辑器
        editor.putString(key, value);
        // commit() writes synchronously before returning; its success result is ignored.
        editor.commit();
    }
    public static String getUrl(Context context,String key) {
        SharedPreferences sp=context.getSharedPreferences("LetinDates",Context.MODE_PRIVATE);
        // A missing key returns an empty string, so a missing key cannot be told from a stored
        // empty string.
        return sp.getString(key, "");
    }
}
