// Stand-in for Unity's UnityPlayer (the engine is not rebuilt): the two members the project calls.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Unity delivers the message to a game object's method; here it is printed, one line each. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
