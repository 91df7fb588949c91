/*
 * Checks, classifies and requests the runtime permissions for the microphone, coarse location
 * (used here as the Bluetooth prerequisite) and storage, and switches the Bluetooth adapter on or
 * off. The status methods combine checkSelfPermission, shouldShowRequestPermissionRationale and
 * whether com.psmart.link.ble.SPUtils holds a key named after the permission, to tell a soft
 * refusal, a grant, a never-asked state and a permanent refusal apart. The request methods pass
 * request codes, so the activity's result callback can tell the requests apart when the answer
 * arrives asynchronously.
 */
package com.ixvilia.gdknjkkjyxgs.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 权限辅助类
 */
public class PermissionsUtils {

    /**
     * 语音权限显示情况
     */

    public static final int REQUEST_RECORD_AUDIO_PERMISSION = 201;
    /**
     * 打开
     **/
    public static final int REQUEST_BLUETOOTH_OPEN_PERMISSION = 202;
    /**
     * Kept separate from 202 so a result for bluetoothClose can be told from one for bluetoothOpen
     * or applyForBluetooth, which both use 202.
     */
    public static final int REQUEST_BLUETOOTH_CLOSE_PERMISSION = 203;
    public static final int REQUEST_STORAGE_PERMISSION = 204;
    /**
     * 允许
     */
    static final int STATUS_SUCCESS = 0;
    /**
     * 未勾选记住
     */
    static final int STATUS_REFUSE = 1;
    /**
     * 勾选记住
     */
    static final int STATUS_REFUSE_PERMANENT = 2;
    /**
     * 未申请过此权限
     */
    static final int STATUS_DEFAULT = 3;
    /**
     * Reassigned from getDefaultAdapter() at each use, so it holds the last adapter fetched; it is
     * null on a device without Bluetooth.
     */
    private static BluetoothAdapter mBluetoothAdapter;

    /**
     * 跳到应用的权限设置
     */
    public static void openSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a URI such as "package:com.example.app" from the activity's own package, so the
        // settings page for this app opens and the user can grant permissions that were
        // permanently refused.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /*************************麦克风权限**********************/

    /**
     * 是否获取了麦克风权限
     */
    public static boolean isMicrophone(Activity activity) {
        //判断有没有权限
        int status = ContextCompat.checkSelfPermission(
                activity, Manifest.permission.RECORD_AUDIO);
        return status == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The order of checks matters. A rationale is shown only after a plain denial, so that case is
     * tested first; a grant is tested next. When the permission is neither granted nor has a
     * rationale, it was either never asked for or denied with "don't ask again", and the stored
     * key decides which. Example: denied once gives 1, denied permanently with the key present
     * gives 2, and never requested with no key gives 3.
     */
    public static int getMicrophoneStatus(Activity activity) {
        int status = ContextCompat.checkSelfPermission(
                activity, Manifest.permission.RECORD_AUDIO);
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
            return STATUS_REFUSE;
        } else if (status == PackageManager.PERMISSION_GRANTED) {
            return STATUS_SUCCESS;
        } else {
            // The key is the permission string itself; if nothing ever stores it, this branch
            // always reports STATUS_DEFAULT and never STATUS_REFUSE_PERMANENT.
            boolean isFirstRequest = !com.psmart.link.ble.SPUtils.contains(activity, Manifest.permission.RECORD_AUDIO);
            if (isFirstRequest) {
                return STATUS_DEFAULT;
            } else {
                return STATUS_REFUSE_PERMANENT;
            }
        }
    }

    /**
     * 申请麦克风权限
     */
    public static void applyForMicrophone(Activity activity) {
        // No request is made when the permission is already granted, so no callback with code 201
        // arrives in that case.
        if (!isMicrophone(activity)) {
            // 未授权，申请授权
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO_PERMISSION);
        }
    }

    /*************************蓝牙权限**********************/

    /**
     * 判断是否有蓝牙权限，即蓝牙使用的前提
     */
    public static boolean isBluetooth(Context context) {
        // Bluetooth readiness is judged by ACCESS_COARSE_LOCATION alone; no Bluetooth permission
        // is checked here.
        int status = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return status == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same four-way classification as getMicrophoneStatus, applied to ACCESS_COARSE_LOCATION.
     */
    public static int getBluetoothStatus(Activity activity) {
        int status = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return STATUS_REFUSE;
        } else if (status == PackageManager.PERMISSION_GRANTED) {
            return STATUS_SUCCESS;
        } else {
            boolean isFirstRequest = !com.psmart.link.ble.SPUtils.contains(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (isFirstRequest) {
                return STATUS_DEFAULT;
            } else {
                return STATUS_REFUSE_PERMANENT;
            }
        }
    }

    /**
     * 检查手机蓝牙开关
     */
    public static boolean isBluetoothSwitch() {
        // getDefaultAdapter() returns null when the device has no Bluetooth, which is reported as
        // switched off.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        } else {
            return mBluetoothAdapter.isEnabled();
        }
    }

    /**
     * 申请蓝牙权限
     */
    public static void applyForBluetooth(Activity activity) {
        // Does the same thing as the permission branch of bluetoothOpen, with the same code 202,
        // but never touches the adapter.
        int status = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (status != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_BLUETOOTH_OPEN_PERMISSION);
        }
    }

    /**
     * 打开蓝牙
     */
    public static void bluetoothOpen(Activity activity) {
        // Without the permission, this call only asks for it and returns; turning the adapter on
        // needs another call after the grant.
        int status = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (status != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_BLUETOOTH_OPEN_PERMISSION);
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // 设备不支持蓝牙时没有适配器
            if (mBluetoothAdapter != null) {
                // enable() only starts the switch, so isBluetoothSwitch may still return false
                // right after this call.
                mBluetoothAdapter.enable();
            }
        }
    }

    /**
     * 关闭蓝牙
     */
    public static void bluetoothClose(Activity activity) {
        // Mirrors bluetoothOpen, but uses code 203 so the result can be routed to closing.
        int status = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (status != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_BLUETOOTH_CLOSE_PERMISSION);
        } else {
            // 关闭蓝牙
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                // disable() also works asynchronously, so the adapter can still report itself as
                // enabled briefly afterwards.
                mBluetoothAdapter.disable();
            }
        }
    }

    /**
     * 存储权限
     */
    public static boolean isStorage(Activity activity) {
        // As in getStorageStatus: from API 33 the legacy write permission is never granted.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int status = ContextCompat.checkSelfPermission(activity, permission);
        return status == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * On API 33 and above, the classification follows READ_MEDIA_IMAGES; below that, it follows
     * WRITE_EXTERNAL_STORAGE. The stored key is the permission checked, so each branch looks up a
     * different key.
     */
    public static int getStorageStatus(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int status = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES);
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_IMAGES)) {
                return STATUS_REFUSE;
            } else if (status == PackageManager.PERMISSION_GRANTED) {
                return STATUS_SUCCESS;
            } else {
                boolean isFirstRequest = !com.psmart.link.ble.SPUtils.contains(activity, Manifest.permission.READ_MEDIA_IMAGES);
                if (isFirstRequest) {
                    return STATUS_DEFAULT;
                } else {
                    return STATUS_REFUSE_PERMANENT;
                }
            }
        } else {
            int status = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return STATUS_REFUSE;
            } else if (status == PackageManager.PERMISSION_GRANTED) {
                return STATUS_SUCCESS;
            } else {
                boolean isFirstRequest = !com.psmart.link.ble.SPUtils.contains(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (isFirstRequest) {
                    return STATUS_DEFAULT;
                } else {
                    return STATUS_REFUSE_PERMANENT;
                }
            }
        }
    }

    /**
     * 申请存储权限
     */
    public static void applyForStorage(Activity activity) {
        // Only the first permission of each pair is checked, so the pair is requested only while
        // that one is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int status = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES);
            if (status != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},
                        REQUEST_STORAGE_PERMISSION);
            }
        } else {
            int status = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (status != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_STORAGE_PERMISSION);
            }
        }
    }
}
