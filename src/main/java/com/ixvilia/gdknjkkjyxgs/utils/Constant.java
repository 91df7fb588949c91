/*
 * Holds the shared download folder path, a stored UnityPlayer reference and a helper that deletes
 * files.
 */
package com.ixvilia.gdknjkkjyxgs.utils;

import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import java.io.File;

/**
 * 常量
 */
public class Constant {
    //安装包下载目录
    public static final String FILE_PATH =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/";

    private static UnityPlayer unityPlayer;

    public static void setUnityPlayer(UnityPlayer player) {
        unityPlayer = player;
    }

    //删除文件
    public static void deleteFile(String path) {
        File file = new File(path);
        // Directories and missing paths are left alone, and the result of the delete is not
        // checked.
        if (file.isFile()) {
            file.delete();
        }
    }
}
