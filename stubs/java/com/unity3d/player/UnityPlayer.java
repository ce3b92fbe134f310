// Stand-in for the Unity engine's UnityPlayer: records the messages sent to the game's scripts.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

	public static Activity currentActivity;

	private static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

	public static void UnitySendMessage(String gameObject, String method, String message) {
		messages.add(new String[] { gameObject, method, message });
	}

	/** The messages sent so far, each as { game object, method, message }. */
	public static List<String[]> getMessages() {
		synchronized (messages) {
			return new ArrayList<String[]>(messages);
		}
	}

	public static void clearMessages() {
		messages.clear();
	}
}
