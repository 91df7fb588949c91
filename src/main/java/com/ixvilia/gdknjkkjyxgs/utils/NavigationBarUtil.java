/*
 * Navigation-bar counterparts of BarUtils for colour, button shade and hiding; each edits the
 * decor view's system UI bits through BarUtils.setSystemUiFlags.
 */
package com.ixvilia.gdknjkkjyxgs.utils;

import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 导航栏工具
 */
public class NavigationBarUtil {

    //内容延伸到导航栏下，导航栏设为指定颜色
    public static void transparentNavigationBar(Window window, View decorView, String color) {
        // This is the same flag pair the status bar needs, and it must be set before
        // setNavigationBarColor takes effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // LAYOUT_HIDE_NAVIGATION lays content beneath the bar, and LAYOUT_STABLE keeps insets
        // fixed as bars appear or hide.
        BarUtils.setSystemUiFlags(decorView, View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE, true);
        window.setNavigationBarColor(Color.parseColor(color));
    }

    //导航栏按钮颜色 isDark 为深色
    public static void setNavigationBarBtnColor(View decorView, boolean isDark) {
        BarUtils.setSystemUiFlags(decorView, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, isDark);
    }

    //显示或隐藏底部导航栏
    public static void controlBottomNavigation(View decorView, boolean isShow) {
        // Hiding sets both bits and showing clears both; with sticky immersive, a swipe shows the
        // bar only briefly.
        BarUtils.setSystemUiFlags(decorView,
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, !isShow);
    }
}
