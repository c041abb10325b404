package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player class: the activity it runs in, and the messages sent to
 * its game objects, kept as {gameObject, method, message} and printed.
 */
public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String[]> messages = new ArrayList<>();

    /**
     * Only prints the message and adds it to messages, while Unity's own method, a native call,
     * passes it to the named game object's method in the engine.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
        messages.add(new String[] {gameObject, method, message});
    }
}
