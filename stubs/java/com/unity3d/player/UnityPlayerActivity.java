/*
 * Stand-in for the Unity host's activity, which is not part of this project: a plain Activity, so
 * that EvvivoActivity can run without the Unity player.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
