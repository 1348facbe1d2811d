/*
 * Binds to one Unity GameObject name. Call sends a method name and a string to that object, and
 * activity is read from UnityPlayer.currentActivity when the object is built.
 */
package com.pritario.android;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class UnityIntegration
{
	public Activity activity;
	String gameObject;

	public UnityIntegration(String gameObjectName)
	{
		gameObject = gameObjectName;
		activity = UnityPlayer.currentActivity;
	}

	public void Log(String message)
	{
		Unity.Log(message);
	}

	public void Call(String method, String data)
	{
		UnityPlayer.UnitySendMessage(gameObject, method, data);
	}
}
