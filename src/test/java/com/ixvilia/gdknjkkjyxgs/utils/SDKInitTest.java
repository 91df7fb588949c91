/*
 * Checks that SDKInit registers its WeChat API once on initWX and again when WeChat's refresh
 * broadcast arrives. Registrations are counted from the broadcasts the SDK sends.
 */
package com.ixvilia.gdknjkkjyxgs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.ixvilia.gdknjkkjyxgs.GameTest;

import org.junit.Test;

public class SDKInitTest extends GameTest {

    /** The registrations of appId that the API sent to WeChat. */
    private long registrations(String appId) {
        // Matches the message content exactly, so only registrations carrying this app id are
        // counted.
        return shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .filter(i -> ("weixin://registerapp?appid=" + appId).equals(i.getStringExtra("_mmessage_content")))
                .count();
    }

    @Test
    public void weChatApiIsRegisteredAndRegisteredAgainOnRefresh() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(weChat);

        SDKInit.get().initWX(activity, "wx0123456789");
        assertNotNull(SDKInit.get().getWxApi());
        assertEquals(1, registrations("wx0123456789"));

        activity.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        // The refresh receiver runs only when the main looper is idled, so the second count comes
        // after the idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, registrations("wx0123456789"));
    }
}
