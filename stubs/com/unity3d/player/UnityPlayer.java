// Stand-in for Unity's engine player: keeps each message sent to the game as "gameObject.method(data)".
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer
{
	public static Activity currentActivity;
	public static final List<String> messages = new CopyOnWriteArrayList<String>();

	/**
	 * Records the message; Unity itself delivers it to the game object's method.
	 */
	public static void UnitySendMessage(String gameObject, String method, String data)
	{
		messages.add(gameObject + "." + method + "(" + data + ")");
	}
}
