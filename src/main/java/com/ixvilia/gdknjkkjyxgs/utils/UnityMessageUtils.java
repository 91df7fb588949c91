/*
 * Sends a string to the Unity side as a broadcast, carried in the "unityMessage" extra.
 */
package com.ixvilia.gdknjkkjyxgs.utils;

import android.content.Context;
import android.content.Intent;

/**
 * 主app传递数据到Unity工程，此工程为消息发送方
 */
public class UnityMessageUtils {
    /**
     * One Intent is reused by every call, and each call overwrites its action and extra before
     * sending.
     */
    private static Intent intent;
    public static void updateUnityMessage(Context context ,String unityMessage) {
        if (intent == null) {
            intent = new Intent();
        }
        intent.setAction("com.cmcc.vr_UPDATE_UNITY_MESSAGE_ACTION");
        intent.putExtra("unityMessage", unityMessage);
        context.sendBroadcast(intent);
    }
}
