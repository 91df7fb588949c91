/*
 * Checks PermissionsUtils against Robolectric's permission state. Each feature's request is
 * verified by its request code and permission list. Each status getter is then walked through its
 * four states by assertStatuses. The storage tests show that the permission asked for and checked
 * depends on Build.VERSION.SDK_INT.
 */
package com.ixvilia.gdknjkkjyxgs.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.ixvilia.gdknjkkjyxgs.GameTest;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.ToIntFunction;

public class PermissionsUtilsTest extends GameTest {

    /** Never asked, refused once (rationale), refused for good (stored answer, no rationale), granted. */
    private void assertStatuses(String permission, ToIntFunction<Activity> status) {
        assertEquals(PermissionsUtils.STATUS_DEFAULT, status.applyAsInt(activity));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        assertEquals(PermissionsUtils.STATUS_REFUSE, status.applyAsInt(activity));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        // The key is the permission name itself and the value is false, written through the
        // SPUtils store.
        com.psmart.link.ble.SPUtils.put(activity, permission, false);
        assertEquals(PermissionsUtils.STATUS_REFUSE_PERMANENT, status.applyAsInt(activity));
        shadowOf(activity.getApplication()).grantPermissions(permission);
        assertEquals(PermissionsUtils.STATUS_SUCCESS, status.applyAsInt(activity));
    }

    private void assertRequested(int code, String... permissions) {
        // Both fields come from the last request only, so each check must directly follow the call
        // it verifies.
        assertEquals(code, lastPermissionRequest().requestCode);
        assertArrayEquals(permissions, lastPermissionRequest().requestedPermissions);
    }

    @Test
    public void microphone() {
        assertFalse(PermissionsUtils.isMicrophone(activity));
        PermissionsUtils.applyForMicrophone(activity);
        assertRequested(201, Manifest.permission.RECORD_AUDIO);
        assertStatuses(Manifest.permission.RECORD_AUDIO, PermissionsUtils::getMicrophoneStatus);
        assertTrue(PermissionsUtils.isMicrophone(activity));
    }

    @Test
    public void bluetoothAsksForLocationThenSwitchesTheAdapter() {
        String location = Manifest.permission.ACCESS_COARSE_LOCATION;
        assertFalse(PermissionsUtils.isBluetooth(activity));
        // Before location is granted, applyForBluetooth and bluetoothOpen ask with 202 and
        // bluetoothClose asks with 203, and the adapter stays off.
        PermissionsUtils.applyForBluetooth(activity);
        assertRequested(202, location);
        PermissionsUtils.bluetoothClose(activity);
        assertRequested(203, location);
        PermissionsUtils.bluetoothOpen(activity);
        assertRequested(202, location);
        assertFalse(PermissionsUtils.isBluetoothSwitch());

        assertStatuses(location, PermissionsUtils::getBluetoothStatus);
        assertTrue(PermissionsUtils.isBluetooth(activity));
        // Once location is granted, open and close switch the adapter instead of asking.
        PermissionsUtils.bluetoothOpen(activity);
        assertTrue(PermissionsUtils.isBluetoothSwitch());
        PermissionsUtils.bluetoothClose(activity);
        assertFalse(PermissionsUtils.isBluetoothSwitch());
    }

    @Test
    public void storageIsMediaImagesFromApi33() {
        PermissionsUtils.applyForStorage(activity);
        // Both media permissions are requested, but only READ_MEDIA_IMAGES is walked through the
        // status states.
        assertRequested(204, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        assertStatuses(Manifest.permission.READ_MEDIA_IMAGES, PermissionsUtils::getStorageStatus);
        assertTrue(PermissionsUtils.isStorage(activity));
    }

    @Test
    public void storageIsWriteAccessBeforeApi33() {
        // SDK_INT is a static final field changed by reflection, so finally sets it back to 35;
        // otherwise the change would outlive this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            PermissionsUtils.applyForStorage(activity);
            assertRequested(204, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            assertStatuses(Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionsUtils::getStorageStatus);
            assertTrue(PermissionsUtils.isStorage(activity));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void settingsOpenOnThisAppsDetails() {
        PermissionsUtils.openSettings(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is "package:" plus the application id, which opens this app's details screen.
        assertEquals("package:com.ixvilia.gdknjkkjyxgs", settings.getDataString());
    }
}
