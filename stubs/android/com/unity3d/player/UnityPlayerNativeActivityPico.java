/*
 * Stand-in for Unity's headset activity base class (Unity is not part of this project):
 * a plain Activity, so that LaunchActivity runs without the engine.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivityPico extends Activity {
}
