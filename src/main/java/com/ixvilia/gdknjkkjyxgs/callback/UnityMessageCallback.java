/*
 * Single-method callback that receives each incoming message string; UpdateUnityMessageBrodcast
 * calls it.
 */
package com.ixvilia.gdknjkkjyxgs.callback;

/**
 * Unity 端实现 (AndroidJavaProxy)，接收主 app 发来的消息
 */
public interface UnityMessageCallback {
    void updateUnityMessage(String unityMessage);
}
