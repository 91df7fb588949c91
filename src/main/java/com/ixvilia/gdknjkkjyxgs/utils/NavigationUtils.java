/*
 * Reads navigation-bar facts from platform resources by name, and falls back to false or 0 when
 * the platform defines none.
 */
package com.ixvilia.gdknjkkjyxgs.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * 虚拟导航栏信息
 */
public class NavigationUtils {

    //设备是否有虚拟导航栏
    public static boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        // The id is checked first, so getBoolean is never called on a missing resource.
        return id > 0 && resources.getBoolean(id);
    }

    //导航栏高度
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
