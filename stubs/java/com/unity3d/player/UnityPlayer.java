/*
 * Stand-in for the Unity player, which is not part of this project: UnitySendMessage logs each
 * message under the tag "Unity" as "gameObject.method(value)" instead of calling a C# script.
 */
package com.unity3d.player;

import android.util.Log;

public final class UnityPlayer {
    public static final String TAG = "Unity";

    private UnityPlayer() {
    }

    public static void UnitySendMessage(String gameObject, String method, String value) {
        Log.i(TAG, gameObject + "." + method + "(" + value + ")");
    }
}
