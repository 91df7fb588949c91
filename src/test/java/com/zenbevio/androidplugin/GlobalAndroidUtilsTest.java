/*
 * Exercises GlobalAndroidUtils against Robolectric shadows: Bluetooth profile state, StatFs sizes
 * of the data directory, the market Intent's extras, and permission status strings and request
 * codes. The status methods return fixed strings, so the assertions pin their exact spellings,
 * such as STATUS_TOREQESR.
 */
package com.zenbevio.androidplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Environment;

import com.ixvilia.gdknjkkjyxgs.GameTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class GlobalAndroidUtilsTest extends GameTest {

    @Test
    public void bluetoothCountsAsConnectedWithAnyProfile() {
        assertFalse(GlobalAndroidUtils.isBTConnected());
        // Only HEADSET is set, so one connected profile is enough.
        shadowOf(BluetoothAdapter.getDefaultAdapter())
                .setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        assertTrue(GlobalAndroidUtils.isBTConnected());
    }

    @Test
    public void storageSizesAreThoseOfTheDataVolume() {
        // Registers 1000 total, 300 free and 200 available blocks; the available size follows the
        // 200 available blocks, not the 300 free ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 200);
        // Sizes are block counts times ShadowStatFs.BLOCK_SIZE, compared as long values.
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, GlobalAndroidUtils.getTotalInternalMemorySize());
        assertEquals(200L * ShadowStatFs.BLOCK_SIZE, GlobalAndroidUtils.getAvailableInternalMemorySize());
    }

    @Test
    public void appMarketStartsWithTheMarketExtras() {
        GlobalAndroidUtils.startAPPMarket(activity, "com.market.DETAILS", "com.ixvilia.gdknjkkjyxgs");
        Intent market = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.market.DETAILS", market.getAction());
        assertEquals("com.ixvilia.gdknjkkjyxgs", market.getStringExtra("intent_extra_app_packagename"));
        // Type 2 and app id YOUR_APP_ID are not among the arguments passed, so they come from
        // startAPPMarket itself.
        assertEquals(2, market.getIntExtra("intent_extra_type", 0));
        assertEquals("YOUR_APP_ID", market.getStringExtra("intent_extra_app_id"));
    }

    @Test
    public void permissionStatusAndRequests() {
        String camera = Manifest.permission.CAMERA;
        // No rationale and no grant reads as STATUS_TOREQESR, a rationale flag as STATUS_REFUSE,
        // and a grant as STATUS_SUCCESS.
        assertEquals("STATUS_TOREQESR", GlobalAndroidUtils.getAuthorizeStaus(activity, camera));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        assertEquals("STATUS_REFUSE", GlobalAndroidUtils.getAuthorizeStaus(activity, camera));
        shadowOf(activity.getApplication()).grantPermissions(camera);
        assertEquals("STATUS_SUCCESS", GlobalAndroidUtils.getAuthorizeStaus(activity, camera));
        GlobalAndroidUtils.requestPermissions(activity, camera);
        assertEquals(181, lastPermissionRequest().requestCode);
        assertArrayEquals(new String[]{camera}, lastPermissionRequest().requestedPermissions);

        // Each Bluetooth check adds its own suffix to the status string, e.g. _ADVERTISE or _SCAN
        // when not yet asked and _CONNECT when refused; success is the plain STATUS_SUCCESS.
        assertEquals("STATUS_TOREQESR_ADVERTISE", GlobalAndroidUtils.checkSelfPermission_BLUETOOTH_ADVERTISE(activity));
        assertEquals("STATUS_TOREQESR_SCAN", GlobalAndroidUtils.checkSelfPermission_BLUETOOTH_SCAN(activity));
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true);
        assertEquals("STATUS_REFUSE_CONNECT", GlobalAndroidUtils.checkSelfPermission_BLUETOOTH_CONNECT(activity));
        GlobalAndroidUtils.requestPermissions_BLUETOOTH_ADVERTISE(activity);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_ADVERTISE}, lastPermissionRequest().requestedPermissions);
        GlobalAndroidUtils.requestPermissions_BLUETOOTH_SCAN(activity);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN}, lastPermissionRequest().requestedPermissions);
        GlobalAndroidUtils.requestPermissions_BLUETOOTH_CONNECT(activity);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, lastPermissionRequest().requestedPermissions);
        // The Bluetooth request methods use the same code 181 as the generic requestPermissions.
        assertEquals(181, lastPermissionRequest().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("STATUS_SUCCESS", GlobalAndroidUtils.checkSelfPermission_BLUETOOTH_CONNECT(activity));
    }
}
