/*
 * Opens the system package installer on a downloaded apk and exposes the file through a
 * FileProvider content uri.
 */
package com.ixvilia.gdknjkkjyxgs.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.ixvilia.gdknjkkjyxgs.BuildConfig;

import java.io.File;

/**
 * 安装更新包
 */
public class AppUpdateUtils {

    public static void installApp(Context context, File apk) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
        // configured paths.
        Uri uri = FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The grant lets the installer read the uri; NEW_TASK allows the start from a context that
        // is not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
