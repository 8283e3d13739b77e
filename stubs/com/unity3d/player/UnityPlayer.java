// Stand-in for the Unity engine's player class (com.unity3d.player.UnityPlayer), not the engine:
// the engine is not rebuilt. It holds the current activity and records and prints every message
// sent to Unity, so a test or an example can read (and clear) what the game would have received.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class UnityPlayer {

    /** The activity the game runs in; null until a test or an example sets it. */
    public static Activity currentActivity;

    /** Every message sent, oldest first. */
    public static final List<Message> messages = Collections.synchronizedList(new ArrayList<>());

    private UnityPlayer() {
    }

    /**
     * Delivers nothing: the engine's UnitySendMessage calls the named method on the named
     * GameObject, while this stub only keeps the message.
     */
    public static void UnitySendMessage(String obj, String method, String message) {
        Message sent = new Message(obj, method, message);
        messages.add(sent);
        System.out.println("UnitySendMessage " + sent);
    }

    public static final class Message {
        public final String object;
        public final String method;
        public final String message;

        Message(String object, String method, String message) {
            this.object = object;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return object + "." + method + "(" + message + ")";
        }
    }
}
