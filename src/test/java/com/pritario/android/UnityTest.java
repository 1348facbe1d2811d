/*
 * Tests UnityIntegration's bridge: Call reaches UnityPlayer as a "GameObject.method(data)"
 * message, Log writes under the Android log tag "Unity", and Unity.ParseToBundle reads alternating
 * key and value fields separated by ";".
 */
package com.pritario.android;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityTest
{
	UnityHost host = new UnityHost();

	@Before
	public void start() throws Exception
	{
		host.start();
	}

	@After
	public void stop()
	{
		host.stop();
	}

	@Test
	public void callReachesTheGameObjectAndLogReachesAndroidsLog() throws Exception
	{
		host.run("new UnityIntegration Game");
		UnityIntegration unity = (UnityIntegration) host.objects.get("UnityIntegration");
		// Building the integration through the host gives it the activity the host set up.
		assertEquals(host.activity, unity.activity);
		unity.Call("method", "a;b");
		unity.Log("logged");
		// The data string is passed on as it is, semicolons included.
		assertEquals(List.of("Game.method(a;b)"), UnityPlayer.messages);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		// Only the last entry is checked, since other code may also log under this tag.
		assertEquals("logged", logs.get(logs.size() - 1).msg);
	}

	@Test
	public void parseToBundleTakesKeyValuePairs()
	{
		// Four fields make two entries ("name" and "caption"), and the values stay strings; an
		// empty string gives an empty bundle.
		Bundle bundle = Unity.ParseToBundle("name;My score;caption;1000");
		assertEquals(2, bundle.size());
		assertEquals("My score", bundle.getString("name"));
		assertEquals("1000", bundle.getString("caption"));
		assertEquals(0, Unity.ParseToBundle("").size());
	}
}
