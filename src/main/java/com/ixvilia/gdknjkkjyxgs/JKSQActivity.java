/*
 * Bridges a Unity game to Android: Unity calls these public methods for storage and install
 * permissions, APK download and install, photo picking, file reading and system bar control, and
 * results go back through UnityPlayer.UnitySendMessage to fixed GameObjects such as
 * AndroidCallbackObj. onCreate must run first, because it fills the static context and player
 * fields that the static helpers and UI runnables read. Download progress arrives as DownloadInfo
 * events over EventBus. The finished APK path is kept in shared preferences under "apkPath", so
 * the install-permission result and Init can find it later.
 */
package com.ixvilia.gdknjkkjyxgs;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.ixvilia.gdknjkkjyxgs.callback.UnityMessageCallback;
import com.ixvilia.gdknjkkjyxgs.callback.UpdateUnityMessageBrodcast;
import com.ixvilia.gdknjkkjyxgs.download.DownloadInfo;
import com.ixvilia.gdknjkkjyxgs.download.DownloadManager;
import com.ixvilia.gdknjkkjyxgs.download.DownloadObserver;
import com.ixvilia.gdknjkkjyxgs.utils.AppUpdateUtils;
import com.ixvilia.gdknjkkjyxgs.utils.BarUtils;
import com.ixvilia.gdknjkkjyxgs.utils.Constant;
import com.ixvilia.gdknjkkjyxgs.utils.NavigationBarUtil;
import com.ixvilia.gdknjkkjyxgs.utils.NavigationUtils;
import com.ixvilia.gdknjkkjyxgs.utils.PermissionsUtils;
import com.ixvilia.gdknjkkjyxgs.utils.SLog;
import com.ixvilia.gdknjkkjyxgs.utils.SPUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class JKSQActivity extends UnityPlayerActivity {
    /**
     * Prefix for log lines in the permission and activity-result handlers.
     */
    private final static String TAG = "Srz";
    /**
     * Static copy of mUnityPlayer, set in onCreate and returned by getDecorViews; bar and resume
     * calls read it, so they need onCreate to have run.
     */
    private static UnityPlayer unityPlayer;
    /**
     * The activity that UnityPlayer reports as current, shared by every method, static ones
     * included; set in onCreate and again in Init.
     */
    public static Activity context;

    //存储读写权限列表
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Set by initBroadcast; onDestroy unregisters it only when it is non-null.
     */
    private UpdateUnityMessageBrodcast broadcast;
    private IntentFilter intentFilter;
    private Intent intent;
    private Bundle info;
    private String userInfo;
    /**
     * Last whole-percent progress seen, so a progress message is sent only when the percentage
     * rises by at least one point.
     */
    private int por;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = UnityPlayer.currentActivity;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Subscribes this activity so cloudGameUpdate receives DownloadInfo events.
        EventBus.getDefault().register(this);
        unityPlayer = mUnityPlayer;
        // Hands the player to Constant so other code can reach it through Constant too.
        Constant.setUnityPlayer(unityPlayer);
    }


    public void Init() {
        context = UnityPlayer.currentActivity;
        EventBus.getDefault().register(this);
        // If the download folder exists and a finished APK path was stored earlier, that file is
        // deleted so an old package does not linger; an empty stored value skips the delete.
        if (new File(Constant.FILE_PATH).exists()) {
            SLog.d("unity ====Constant.FILE_PATH exists " + Constant.FILE_PATH);
            if (!getUrl("apkPath").isEmpty()) {
                SLog.d("unity ====deleteFile apkPath " + getUrl("apkPath"));
                Constant.deleteFile(getUrl("apkPath"));
            }
        }
    }

    //    动态所有权限申请
    public void permissionsRequests() {
        // When storage access is already held, "PermissionsPass" goes straight back; otherwise the
        // system dialog's answer arrives in onRequestPermissionsResult as storage|yes or
        // storage|no.
        if (!isReadAndWrite()) {
            //没有该权限，
            permissionsRequest();
        } else {
            permissionCallbacks( "PermissionsPass");
        }
    }

    //获取状态栏高度
    public int getStatusBarHeight(Context context) {
        return BarUtils.getStatusBarHeight(context);
    }

    //    获取携带的参数带入到 unity中
    public String getUserInfo(String message) {
        // Reads a string extra from the current activity's launching intent; a missing intent,
        // missing extras or missing key all yield "".
        intent = context.getIntent();
        if (intent != null) {
            info = intent.getExtras();
            if (info != null) {
                userInfo = info.getString(message, "");
                return userInfo;
            }
        }
        return "";
    }

    public void initBroadcast(UnityMessageCallback callback) {
        // Broadcasts with this fixed action are forwarded to the callback through
        // UpdateUnityMessageBrodcast.
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.cmcc.vr_UPDATE_UNITY_MESSAGE_ACTION");
        broadcast = new UpdateUnityMessageBrodcast(callback);
        context.registerReceiver(broadcast, intentFilter);
    }

    //是否有SD卡读写权限
    public static boolean isReadAndWrite() {
        // media images from API 33, where the legacy write permission is never granted
        return PermissionsUtils.isStorage(context);
    }

    //申请SD卡读写权限
    public static void permissionsRequest() {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Prompts only while write permission is not granted; the answer is handled under
        // REQUEST_STORAGE_PERMISSION in onRequestPermissionsResult.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    context,
                    PERMISSIONS_STORAGE,
                    PermissionsUtils.REQUEST_STORAGE_PERMISSION
            );
        }
    }

    //检查是否有权限
    public void checkPermission(String apkUrl) {
        // An empty URL is reported to Unity as AddressCannotBeEmpty, and nothing is saved or
        // downloaded.
        if (TextUtils.isEmpty(apkUrl) || apkUrl.isEmpty()) {
            UnityUpdataMsg("AddressCannotBeEmpty");
            return;
        }
        // The URL is stored under apkUrl before any permission prompt.
        setSP("apkUrl", apkUrl);
        // Up to Android 10 (Q), write permission is checked first; above that the download starts
        // at once. After a prompt, the download is not started here, because
        // onRequestPermissionsResult only reports storage|yes or storage|no to Unity.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                SLog.d("android SDK 版本" + Build.VERSION.SDK_INT + " unity ====WRITE_EXTERNAL_STORAGE READ_EXTERNAL_STORAGE");
                ActivityCompat.requestPermissions(
                        context,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        },
                        PermissionsUtils.REQUEST_STORAGE_PERMISSION
                );
            } else {
                downloadUpdate(apkUrl);
            }
        } else {
            downloadUpdate(apkUrl);
        }
    }

    //    开始下载安装包
    public void downloadUpdate(String apkUrl) {
        // Progress, completion and errors come back as DownloadInfo events to cloudGameUpdate.
        DownloadManager.getInstance().download(apkUrl, new DownloadObserver());
    }

    //    下载过程中暂停
    public void pauseDownload(String apkPath) {
        DownloadManager.getInstance().pauseDownload(apkPath);
    }

    /**
     * Delivered on the main thread, which dispatches on the status string; pause and cancel send
     * nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void cloudGameUpdate(DownloadInfo downloadInfo) {
        SLog.d("getTotal  " + downloadInfo.getTotal());
        if ("download".equals(downloadInfo.getDownloadStatus())) {
            //下载中
            int per = (int) (downloadInfo.getProgress() * 100L / downloadInfo.getTotal());
            // With por at 25, another 25 sends nothing and 26 sends "DownloadProgress|26%"; por is
            // updated on every download event.
            if (per - por >= 1) {
                SLog.d("进度  " + per);
                UnityUpdataMsg("DownloadProgress|" + per + "%");
            }
            por = per;
        } else if ("over".equals(downloadInfo.getDownloadStatus())) {
            // 通知媒体库扫描下载完成的文件
            scanFiles(Constant.FILE_PATH + downloadInfo.getFileName());
            // Saved as apkPath so onActivityResult can install after the unknown-sources screen,
            // and so Init can delete the file on a later start.
            setSP("apkPath", Constant.FILE_PATH + downloadInfo.getFileName());
            // The text after the bar is the full file path, the same form installApp takes.
            UnityUpdataMsg("Installing|" + Constant.FILE_PATH + downloadInfo.getFileName());
        } else if ("pause".equals(downloadInfo.getDownloadStatus())) {
        } else if ("cancel".equals(downloadInfo.getDownloadStatus())) {
            //下载取消
        } else if ("error".equals(downloadInfo.getDownloadStatus())) {
            UnityUpdataMsg("Download Error");
        }
    }

    //    安装安装包
    public void installApp(String path) {
        AppUpdateUtils.installApp(context, new File(path));
    }

    //    判断是否有安装权限
    public boolean hasInstallPermission() {
        // Before Android 8 (O) there is no per-app install-sources permission, so installs count
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }


    //    申请安装权限
    public void applyForInstallationPermissions() {
        // Opens the unknown-sources settings page for this package; request code 50 is matched in
        // onActivityResult, which then installs the stored apkPath.
        Uri packageUri = Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        context.startActivityForResult(intent, 50);
    }


    //    保存临时数据
    public void setSP(String key, String value) {
        SPUtils.setSP(context, key, value);
    }

    //    获取本地缓存
    public String getUrl(String key) {
        return SPUtils.getUrl(context, key);
    }

    //    通知媒体库扫描文件
    public void scanFiles(String filename) {
        // Asks the media scanner to index the downloaded file.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(filename)));
        context.sendBroadcast(intent);
    }



    /**
     * Progress, Installing, error and empty-address messages all go to UpdateCallback on
     * AndroidCallbackObj.
     */
    private static void UnityUpdataMsg(String msg) {
        UnityPlayer.UnitySendMessage("AndroidCallbackObj", "UpdateCallback", msg);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SLog.d("unity "+ TAG +" >>> onActivityResult:" + getUrl("apkPath"));
        //请求码 和unity 里面的相对应
        // the unknown-sources screen may answer RESULT_CANCELED even after the user allowed installs
        if (requestCode == 50 && (resultCode == Activity.RESULT_OK || hasInstallPermission())) {
            SLog.d(TAG + " >>> 申请外部安装权限成功 调起安装" + getUrl("apkPath"));
            // Installs the path cloudGameUpdate saved when the download finished.
            AppUpdateUtils.installApp(context, new File(getUrl("apkPath")));
        } else if (requestCode == 115 && data != null) {
            //相册
            Log.e("得到图片的全路径了", " 下面 新的方法返回路径");
            // Code 115 comes from startPhoto; the resolved path is sent to OnAlbumImagePathback.
            String path = GetPath(data);
            UnityPlayer.UnitySendMessage("AndroidCallbackObj", "OnAlbumImagePathback", path);
        }
    }


    //    权限申请结果回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For code 180, only when both of the first two results are granted is PermissionsPass
        // sent to PermissionCheck; a shorter array or any refusal sends PermissionsRefuse.
        if (requestCode == 180) {
            // an interrupted request answers with empty arrays
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                UnityPlayer.UnitySendMessage("PermissionCheck", "PermissionsResult", "PermissionsPass");
            } else {
                UnityPlayer.UnitySendMessage("PermissionCheck", "PermissionsResult", "PermissionsRefuse");
            }
        } else if (requestCode == PermissionsUtils.REQUEST_STORAGE_PERMISSION) {
            SLog.d(TAG + " >>> 申请权限结果  requestCode " + requestCode);
            for (int i = 0; i < permissions.length; i++) {
                SLog.d(TAG + " >>> 申请权限 " + permissions[i]);
            }
            for (int i = 0; i < grantResults.length; i++) {
                SLog.d(TAG + " >>> 权限状态码： " + grantResults[i]);
            }
            // Only the first result decides the outcome; for example, results [granted, denied]
            // still send storage|yes. The outcome is also stored under the first permission's
            // name.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                com.psmart.link.ble.SPUtils.put(context,permissions[0],true);
                permissionCallbacks("storage|yes");
            }

           else {
                permissionCallbacks("storage|no");
                // Guards permissions[0], since an interrupted request answers with an empty array.
                if (permissions.length > 0) {
                    com.psmart.link.ble.SPUtils.put(context,permissions[0],false);
                }
           }



        }
    }



    /**
     * 将权限申请结果发送给 unity
     */
    public void permissionCallbacks( String msg) {
        UnityPlayer.UnitySendMessage("AndroidCallbackObj", "OnPermissionsResult", msg);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (broadcast!=null) {
            // Uses the shared context, the same one initBroadcast registered with.
            context.unregisterReceiver(broadcast);
        }
    }


    /**
     * 选择图片
     */
    public void startPhoto() {
        Log.d("unity", "打开相册");

        Intent intent = new Intent(Intent.ACTION_PICK);

        intent.setType("image/*");// 相片类型

        // Request code 115 is matched in onActivityResult, which resolves the chosen image's path.
        context.startActivityForResult(intent, 115);//相册请求码
    }


    // 这里拿到相片的全路径
    private String GetPath(Intent data) {
        Uri uri = data.getData();
        ContentResolver
                cr = context.getContentResolver();
        // Looks up the DATA column for the picked URI; without a cursor, the URI's own path is
        // returned.
        Cursor cursor = cr
                .query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        } else {
            int idx = cursor
                    .getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            // no row or no data column: the uri's own path, as when there is no cursor
            String path = cursor.moveToFirst() && idx > -1 ? cursor.getString(idx) : uri.getPath();
            cursor.close();
            return path;
        }
    }


    //根据 uri 获取文件的真实路径
    public static String getRealFilePath(final Context context, final Uri uri) {
        // A null URI gives null; no scheme or a file scheme gives the URI path; a content scheme
        // gives the first row's DATA column; any other scheme, an empty result or a missing column
        // gives null.
        if (null == uri) {
            return null;
        }
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // this form of query exists on every API level
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return data;
    }


    //读取本地路径转成字节数据
    public byte[] fileToByteArray(String path) {
        Log.d(TAG, "读取图片" + path);
        File f = new File(path);
        InputStream is = null;
        ByteArrayOutputStream bos = null;
        // Copies the file in 1024-byte chunks; a missing file or read failure is logged and the
        // method returns null.
        try {
            is = new FileInputStream(f);
            bos = new ByteArrayOutputStream();
            byte[] bytes = new byte[1024];
            int length;
            while ((length = is.read(bytes)) != -1) {
                bos.write(bytes, 0, length);
            }
            bos.flush();
            // Returning here still runs the finally block, so the input stream is closed.
            return bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    /**
     * Holds the last value computed by getScreenHeight.
     */
    private int screenHeight;

    //获取屏幕高度(全面屏高度才准)
    public int getScreenHeight() {
        Window win = context.getWindow();
        Display defaultDisplay = win.getWindowManager().getDefaultDisplay();
        Point outPoint = new Point();
        // getRealSize measures the full display including system bars, which is why the height is
        // accurate on full-screen devices.
        defaultDisplay.getRealSize(outPoint);
        screenHeight = outPoint.y;
        return screenHeight;
    }

    //判断当前设备是否有虚拟导航栏
    public boolean checkDeviceHasNavigationBar() {
        return NavigationUtils.hasNavigationBar(context);
    }

    //获取导航栏高度
    public int getNavigationBarHeight() {
        return NavigationUtils.getNavigationBarHeight(context);
    }

    //获取导航栏高度占整个屏幕的比例
    public float getNavigationBarHeightProportion() {
        // Navigation bar height divided by the full screen height; for example, 126 px on a 2400
        // px screen gives 0.0525.
        return (float) NavigationUtils.getNavigationBarHeight(context) / getScreenHeight();
    }

    //设置透明导航栏以及背景颜色
    public void setNavigationBarColor(String color, boolean isDark) {
        // Window and view changes must happen on the UI thread, so every bar setter posts a
        // runnable through runOnUiThread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //透明导航栏
                NavigationBarUtil.transparentNavigationBar(context.getWindow(), getDecorViews(), color);
                //设置导航栏按钮颜色
                NavigationBarUtil.setNavigationBarBtnColor(getDecorViews(), isDark);
            }
        });
    }


    //获取状态栏高度
    public int getStatusBarHeight() {
        return BarUtils.getStatusBarHeight(context);
    }

    //设置透明状态栏以及状态栏字体颜色
    public void setStatusBarColor(String color, boolean isDark) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BarUtils.transparentStatusBar(context.getWindow(), getDecorViews(), color);
                BarUtils.setStatusBarTextColor(getDecorViews(), isDark);
            }
        });
    }


    //是否显示底部导航栏 false 隐藏
    public void controlSystemUI(Activity activity, boolean isShow) {
        SLog.d(TAG + " >>> isShow:  " + isShow);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NavigationBarUtil.controlBottomNavigation(getDecorViews(), isShow);
            }
        });
    }

    //状态栏 是否显示
    public void controlStatusBar(boolean isShow) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Window winController = context.getWindow();
                if (isShow) {
                    winController.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    winController.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        });
    }

    //底部导航栏 是否显示
    public void controlNavigationBar(boolean isShow) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    // Showing keeps the layout-behind-bars flags but drops HIDE_NAVIGATION, so the
                    // bar reappears without content resizing.
                    getDecorViews().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                } else {
                    // Sticky immersive mode lets a swipe reveal the bars briefly before they hide
                    // again.
                    getDecorViews().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    // 隐藏导航栏
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
        });
    }

    //底部导航栏和状态栏透明
    public void setNavigationBarStatusBarTranslucent() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Setting status and navigation bar colours needs Lollipop or later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    JKSQActivity.getDecorViews().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    context.getWindow().setStatusBarColor(Color.TRANSPARENT);
                    context.getWindow().setNavigationBarColor(Color.TRANSPARENT);
                }
            }
        });
    }


    /**
     * Returns the UnityPlayer stored in onCreate; the bar helpers apply their system UI flags to
     * it.
     */
    public static UnityPlayer getDecorViews() {
        return unityPlayer;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // On every resume, the player is resumed and told it has window focus.
        getDecorViews().resume();
        getDecorViews().windowFocusChanged(true);
    }

}
