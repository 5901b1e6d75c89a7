/*
 * Stand-in for Unity's player (Unity is not part of this project): UnitySendMessage prints each
 * message it is sent, one line each, instead of handing it to the engine.
 */
package com.unity3d.player;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String param) {
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + "(" + param + ")");
    }
}
