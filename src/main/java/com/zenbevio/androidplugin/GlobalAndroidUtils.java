/*
 * Static helpers for reading Bluetooth profile connection state and internal storage size, opening
 * an app-market activity, and checking or requesting runtime permissions. No state is kept between
 * calls. Each check method returns a status string, and its request method asks for the same
 * permission, so a caller checks first, requests when the result is not STATUS_SUCCESS, and checks
 * again once the system reports the result. The three Bluetooth pairs pick the permission by API
 * level: the BLUETOOTH_* permission on S and later, and a location permission or none before that.
 */
package com.zenbevio.androidplugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.app.ActivityCompat;

import java.io.File;

public class GlobalAndroidUtils {

    /**
     * Returns true when any one of the A2DP, headset or health profiles reports STATE_CONNECTED;
     * connecting and disconnecting states count as not connected.
     */
    public static boolean isBTConnected() {
        BluetoothAdapter mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        // 设备不支持蓝牙时没有适配器
        if (mBluetoothAdapter == null) {
            return false;
        }
        int a2dpState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int headsetState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        int healthState = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
        return mBluetoothAdapter!=null && (a2dpState == BluetoothProfile.STATE_CONNECTED || headsetState ==
                BluetoothProfile.STATE_CONNECTED || healthState == BluetoothProfile.STATE_CONNECTED);
    }

    /**
     * 获取手机内存总大小
     */
    public static long getTotalInternalMemorySize() {
        // Stays 0 if Environment or StatFs throws, because the catch swallows every Throwable, so
        // callers see 0 bytes rather than an exception.
        long totalMemory = 0;
        try{
            //获取内部存储根目录
            File path = Environment.getDataDirectory();
            //系统的空间描述类
            StatFs stat = new StatFs(path.getPath());
            //每个区块占字节数
            long blockSize = stat.getBlockSizeLong();
            //区块总数
            long totalBlocks = stat.getBlockCountLong();
            // Total bytes are block count times block size, e.g. 1,000,000 blocks of 4096 bytes
            // give 4,096,000,000; both are long, so sizes past 2 GB do not overflow.
            totalMemory =  totalBlocks * blockSize;
        }catch (Throwable e){

        }
        return totalMemory;
    }

    /**
     * 获取手机内存可用大小
     */
    public static long getAvailableInternalMemorySize() {
        // Counts only blocks available to the app, which can be fewer than the free blocks, and
        // returns 0 on any failure, like the total-size method.
        long availableMemory = 0;
        try{
            //获取内部存储根目录
            File path = Environment.getDataDirectory();
            //系统的空间描述类
            StatFs stat = new StatFs(path.getPath());
            //每个区块占字节数
            long blockSize = stat.getBlockSizeLong();
            //获取可用区块数量
            long availableBlocks = stat.getAvailableBlocksLong();
            availableMemory =  availableBlocks * blockSize;
        }catch (Throwable e){}
        return availableMemory;
    }

    /**
     * Sends the caller's action with three extras; the deeplink argument is passed as the
     * package-name extra. startActivity throws ActivityNotFoundException when nothing on the
     * device handles the action.
     */
    public static void startAPPMarket(Context context, String strAction, String strDeeplink) {
        Intent intent = new Intent(strAction);
        intent.putExtra("intent_extra_app_id","YOUR_APP_ID");
        intent.putExtra("intent_extra_type", 2);
        intent.putExtra("intent_extra_app_packagename",strDeeplink);
        context.startActivity(intent);
    }

    /**
     * The context must be an Activity, because it is cast for both ActivityCompat calls; a
     * non-Activity context throws ClassCastException.
     */
    public static String getAuthorizeStaus(Context activity,String permission) {
        if (ActivityCompat.checkSelfPermission((Activity)activity, permission) != PackageManager.PERMISSION_GRANTED) {
            // 先判断有没有权限

            //ActivityCompat.shouldShowRequestPermissionRationale方法说明
            //如果用户曾经拒绝了授权请求，则返回true
            //如果用户以前拒绝了授权并选择了“不再询问”，或者设备政策禁止该应用程序，则此方法返回false
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)activity, permission)) {
                //如果用户曾经拒绝了授权请求，则返回true
                return "STATUS_REFUSE";
            }else{
                //如果用户以前拒绝了授权并选择了“不再询问”，或者设备政策禁止该应用程序，则此方法返回false
                return "STATUS_TOREQESR";
            }
        }else{
            return "STATUS_SUCCESS";
        }
    }

    /**
     * Every request method passes request code 181, so the activity's permission-result callback
     * sees 181 whichever permission was asked.
     */
    public static void requestPermissions(Context activity,String permission) {
        ActivityCompat.requestPermissions((Activity)activity, new String[]{permission}, 181);
    }
    /**
     * On S and later this checks BLUETOOTH_ADVERTISE and returns strings ending in _ADVERTISE;
     * earlier releases check ACCESS_COARSE_LOCATION and return _COARSELOCATION strings, so the
     * caller can tell which permission to explain. A granted permission returns plain
     * STATUS_SUCCESS in both branches.
     */
    public static String checkSelfPermission_BLUETOOTH_ADVERTISE(Context activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission((Activity)activity, Manifest.permission.BLUETOOTH_ADVERTISE) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)activity,
                        Manifest.permission.BLUETOOTH_ADVERTISE)) {
                    // 如果用户曾经拒绝了授权请求，则返回true
                    return "STATUS_REFUSE_ADVERTISE";
                } else {
                    return "STATUS_TOREQESR_ADVERTISE";
                }
            } else {
                return "STATUS_SUCCESS";
            }
        } else {
            if (ActivityCompat.checkSelfPermission((Activity)activity, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // 先判断有没有权限
                // ActivityCompat.shouldShowRequestPermissionRationale方法说明
                // 如果用户曾经拒绝了授权请求，则返回true
                // 如果用户以前拒绝了授权并选择了“不再询问”，或者设备政策禁止该应用程序，则此方法返回false
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // 如果用户曾经拒绝了授权请求，则返回true
                    return "STATUS_REFUSE_COARSELOCATION";
                } else {
                    return "STATUS_TOREQESR_COARSELOCATION";
                }
            } else {
                return "STATUS_SUCCESS";
            }
        }
    }

    /**
     * Requests the same permission that checkSelfPermission_BLUETOOTH_ADVERTISE checks at this API
     * level, so the check and request stay in step.
     */
    public static void requestPermissions_BLUETOOTH_ADVERTISE(Context activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions((Activity)activity, new String[]{Manifest.permission.BLUETOOTH_ADVERTISE}, 181);
        } else {
            ActivityCompat.requestPermissions((Activity)activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION
            }, 181);
        }
    }
    /**
     * Same shape as the advertise check, using BLUETOOTH_SCAN on S and later and
     * ACCESS_FINE_LOCATION before, with _SCAN and _FINELOCATION suffixes.
     */
    public static String checkSelfPermission_BLUETOOTH_SCAN(Context activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission((Activity)activity, Manifest.permission.BLUETOOTH_SCAN) !=
                    PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)activity,
                        Manifest.permission.BLUETOOTH_SCAN)) {
                    // 如果用户曾经拒绝了授权请求，则返回true
                    return "STATUS_REFUSE_SCAN";
                } else {
                    return "STATUS_TOREQESR_SCAN";
                }
            } else {
                return "STATUS_SUCCESS";
            }
        } else {
            if (ActivityCompat.checkSelfPermission((Activity)activity, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // 先判断有没有权限
                // ActivityCompat.shouldShowRequestPermissionRationale方法说明
                // 如果用户曾经拒绝了授权请求，则返回true
                // 如果用户以前拒绝了授权并选择了“不再询问”，或者设备政策禁止该应用程序，则此方法返回false
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)activity,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // 如果用户曾经拒绝了授权请求，则返回true
                    return "STATUS_REFUSE_FINELOCATION";
                } else {
                    return "STATUS_TOREQESR_FINELOCATION";
                }
            } else {
                return "STATUS_SUCCESS";
            }
        }
    }
    /**
     * Mirrors checkSelfPermission_BLUETOOTH_SCAN, requesting BLUETOOTH_SCAN or
     * ACCESS_FINE_LOCATION depending on the API level.
     */
    public static void requestPermissions_BLUETOOTH_SCAN(Context activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions((Activity)activity, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 181);
        } else {
            ActivityCompat.requestPermissions((Activity)activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION
            }, 181);
        }
    }
    /**
     * Unlike the advertise and scan checks, below S no permission is checked, and control falls
     * through to STATUS_SUCCESS.
     */
    public static String checkSelfPermission_BLUETOOTH_CONNECT(Context activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission((Activity)activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)activity,
                        Manifest.permission.BLUETOOTH_CONNECT)) {
                    // 如果用户曾经拒绝了授权请求，则返回true
                    return "STATUS_REFUSE_CONNECT";
                } else {
                    return "STATUS_TOREQESR_CONNECT";
                }
            }
        }
        // Reached on releases before S and when BLUETOOTH_CONNECT is already granted.
        return "STATUS_SUCCESS";
    }

    /**
     * Does nothing below S, which matches the check: it already reports success there, so a caller
     * would not normally request it.
     */
    public static void requestPermissions_BLUETOOTH_CONNECT(Context activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions((Activity)activity, new
                    String[]{Manifest.permission.BLUETOOTH_CONNECT}, 181);
        }
    }
}
