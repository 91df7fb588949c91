/*
 * Broadcast receiver that passes one string extra of each matching broadcast to the callback fixed
 * at construction.
 */
package com.ixvilia.gdknjkkjyxgs.callback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收主 app 的消息广播，转交给 Unity
 */
public class UpdateUnityMessageBrodcast extends BroadcastReceiver {
    private final UnityMessageCallback callback;

    public UpdateUnityMessageBrodcast(UnityMessageCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, and because the constant comes first a null action just
        // compares false.
        if ("com.cmcc.vr_UPDATE_UNITY_MESSAGE_ACTION".equals(intent.getAction())) {
            callback.updateUnityMessage(intent.getStringExtra("unityMessage"));
        }
    }
}
