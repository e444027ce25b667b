/*
 * Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: the activity the
 * game runs in, and the messages sent to the game's objects, written to the log (tag "Unity").
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Nothing reaches the game, unlike Unity.
        Log.i("Unity", gameObject + "." + methodName + " " + message);
    }
}
