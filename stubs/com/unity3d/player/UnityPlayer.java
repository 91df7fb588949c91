package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view, which is not available here. It renders nothing:
 * it is the view the activity shows, and it logs (tag "Unity") what the game's scripts would
 * receive and what the engine is told.
 */
public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    /** Delivers message to method of the game object gameObject in the game's scripts. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // This stub only logs the call; Unity's UnityPlayer delivers it to the named GameObject's
        // script method.
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged(" + hasFocus + ")");
    }
}
