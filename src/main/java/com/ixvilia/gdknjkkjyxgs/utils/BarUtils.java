/*
 * Status-bar helpers that read its height from platform resources and set its colour and icon
 * shade. All bit changes go through setSystemUiFlags, so unrelated bits are kept.
 */
package com.ixvilia.gdknjkkjyxgs.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏工具
 */
public class BarUtils {

    //获取状态栏高度
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // The platform dimen is looked up by name, and the result is 0 when the platform defines
        // none.
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    //内容延伸到状态栏下，状态栏设为指定颜色
    public static void transparentStatusBar(Window window, View decorView, String color) {
        // The colour from setStatusBarColor only shows when translucency is off and the window
        // draws system bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        setSystemUiFlags(decorView, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE, true);
        // parseColor throws IllegalArgumentException for a colour string it cannot read.
        window.setStatusBarColor(Color.parseColor(color));
    }

    //状态栏字体颜色 isDark 为深色
    public static void setStatusBarTextColor(View decorView, boolean isDark) {
        setSystemUiFlags(decorView, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, isDark);
    }

    //设置或清除视图的系统 UI 标志，保留其他标志
    static void setSystemUiFlags(View view, int flags, boolean on) {
        int visibility = view.getSystemUiVisibility();
        // e.g. clearing LIGHT_STATUS_BAR from LIGHT_STATUS_BAR|LAYOUT_STABLE leaves LAYOUT_STABLE;
        // other bits pass through in both cases.
        view.setSystemUiVisibility(on ? visibility | flags : visibility & ~flags);
    }
}
