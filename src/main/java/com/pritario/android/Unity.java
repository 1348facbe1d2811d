/*
 * Static helpers that log under the tag Unity and turn semicolon-separated key;value text into a
 * Bundle.
 */
package com.pritario.android;

import android.os.Bundle;

public class Unity
{
	public static void Log(String message)
	{
		android.util.Log.d("Unity", message);
	}

	public static Bundle ParseToBundle(String data)
	{
		Bundle bundle = new Bundle();
		String[] parts = data.split(";");
		// Each key is paired with the part after it, and a key left without a value is dropped:
		// "a;1;b" gives only a=1.
		for(int i=0; i+1<parts.length; i+=2)
			bundle.putString(parts[i], parts[i+1]);
		return bundle;
	}
}
