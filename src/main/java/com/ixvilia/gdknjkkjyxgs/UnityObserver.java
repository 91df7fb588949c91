/*
 * Holds the Unity GameObject and handler names and the numeric codes for search and chat keyboard
 * events; sendMessage forwards a string to the custom-input handler on the callback object.
 */
package com.ixvilia.gdknjkkjyxgs;

import com.unity3d.player.UnityPlayer;

public class UnityObserver {

    public static final String PERMISSIONS_ACTION = "OnPermissionsResult";
    public static final String CALLBACK_OBJ = "AndroidCallbackObj";
    public static final String SEARCH = "search";
    public static final String INPUT_ACTION = "OnCustomInputActions";
    public static final String INPUT_IM_ACTION = "onChatInputActions";

    public static final String RECORD_ACTION = "onRecordingAction";


    //伸屈键盘切换 回调
    public static final int SEARCH_KEYBOARD_BUTTON_CODE=100;
    //伸屈更新 输入框内容同步
    public static final int SEARCH_UPDATE_CONTENT_CODE=2;

    //私聊键盘切换 回调
    public static final int CHAT_KEYBOARD_SEND_CODE=101;
    //私聊发送消息点击事件 按钮切换
    public static final int CHAT_KEYBOARD_VOICE_BUTTON_CODE = 102;
    //私聊更新 输入框内容同步
    public static final int CHAT_KEYBOARD_UPDATE_CODE=103;
    //私聊 语音切换
    public static final int CHAT_VOICE_SWITCHING_CODE=104;
    //私聊 历史消息记录按钮
    public static final int CHAT_CHAT_HISTORY_CODE=105;
    //私聊 语音转换 发送
    public static final int CHAT_VOICE_CODE = 106;


    /**
     * Always targets OnCustomInputActions on AndroidCallbackObj; the chat, record and permission
     * action names need their own UnitySendMessage calls.
     */
    public static void sendMessage(String msg){

        UnityPlayer.UnitySendMessage(CALLBACK_OBJ,INPUT_ACTION,msg);

    }
}
