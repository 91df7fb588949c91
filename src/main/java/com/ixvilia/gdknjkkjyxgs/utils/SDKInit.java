/*
 * Holds one shared WeChat OpenSDK handle: initWX creates it, registers the app id, and
 * re-registers that id whenever the refresh broadcast arrives, and getWxApi hands the handle out.
 */
package com.ixvilia.gdknjkkjyxgs.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class SDKInit {
    private static final String TAG = "Srz";

    /**
     * Created eagerly, so get() returns this instance unless the field has been set to null.
     */
    private static SDKInit init = new SDKInit();

    public static SDKInit get() {
        if (null == init) {
            init = new SDKInit();
        }
        return init;
    }

    private IWXAPI wxApi;

    /**
     * Must run before getWxApi is used; each call replaces wxApi and registers one more receiver.
     */
    public void initWX(Context context, final String appId) {
        wxApi = WXAPIFactory.createWXAPI(context, appId, false);
        Log.d(TAG, "initWX: "+wxApi.registerApp(appId));
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "onReceive: ");
                // Uses the wxApi current at delivery time, so after a second initWX the older
                // receivers also register through the newest handle.
                wxApi.registerApp(appId);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * Returns null until initWX has run.
     */
    public IWXAPI getWxApi() {
        return wxApi;
    }
}
