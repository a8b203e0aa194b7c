// Stand-in for Unity's UnityPlayer: the engine that hosts the plug-in is not rebuilt here.
// It holds the Activity that the host sets, and prints each message that the plug-in sends.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, as printed: "gameObject method message". */
    public static final List<String> sent = new ArrayList<>();

    /**
     * Unlike Unity, this stub delivers nothing to any GameObject; it only records and prints each
     * message.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + " " + method + " " + message;
        sent.add(line);
        System.out.println(line);
    }
}
