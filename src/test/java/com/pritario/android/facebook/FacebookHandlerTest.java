/*
 * Runs FacebookHandler against FacebookServer through UnityHost scripts, answering login, request
 * and feed dialogs with "player ok" or "player cancel", and compares the exact messages the game
 * object "Game" receives. USER and FRIENDS are the two messages that follow every successful login
 * in these scripts.
 */
package com.pritario.android.facebook;

import static org.junit.Assert.assertEquals;

import com.pritario.android.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookHandlerTest
{
	/**
	 * The user and friend messages expected after login.
	 */
	static final String USER = "Game.facebook_LocalUserDataReceived(1001;Ann Player)\n", FRIENDS = "Game.facebook_FriendListReceived(1002;Bob Friend;1003;Cy Friend)\n";
	/**
	 * Request 501 as returned by the server, used in the check, load and delete asserts below.
	 */
	static final String REQUEST = "{\"id\":\"501\",\"message\":\"Help me\",\"data\":\"gift\",\"from\":{\"id\":\"1002\",\"name\":\"Bob Friend\"}}";
	UnityHost host = new UnityHost();

	@Before
	public void start() throws Exception
	{
		host.start();
		host.run("new UnityIntegration Game", "new FacebookHandler");
	}

	@After
	public void stop()
	{
		host.stop();
	}

	@Test
	public void loginAnswersEachWay() throws Exception
	{
		assertEquals("FacebookHandler.IsSessionValid = false\n", host.run("FacebookHandler.IsSessionValid"));
		// Login false with no session fails at once with "UI required"; Login true waits for the
		// player.
		assertEquals("Game.facebook_LoginFailed(UI required)\n", host.run("FacebookHandler.Login false"));
		assertEquals("Game.facebook_LoginFailed(Session closed)\n", host.run("FacebookHandler.Login true", "player cancel"));
		// In order: a successful login gives the token, then the user and friend list messages,
		// and then the session counts as valid.
		assertEquals("Game.facebook_LoginSuccess(token2)\n" + USER + FRIENDS + "FacebookHandler.IsSessionValid = true\n",
				host.run("FacebookHandler.Login true", "player ok", "FacebookHandler.IsSessionValid"));
		// Login false with a session already open first reports "Session closed" and then succeeds
		// again with the same token.
		assertEquals("Game.facebook_LoginFailed(Session closed)\nGame.facebook_LoginSuccess(token2)\n" + USER + FRIENDS, host.run("FacebookHandler.Login false"));
		// FRIENDS appears twice because RequestLocalUserData sends both the user and friend
		// messages and RequestFriendList sends one more.
		assertEquals(USER + FRIENDS + FRIENDS, host.run("FacebookHandler.RequestLocalUserData", "FacebookHandler.RequestFriendList"));
	}

	@Test
	public void requestsAreSentCheckedLoadedAndDeleted() throws Exception
	{
		// The five args are title, message, recipients, data and a boolean; without a login the
		// result has an empty id and "Login required".
		assertEquals("Game.facebook_SendRequestResult(;Login required)\n", host.run("FacebookHandler.SendRequest Play|Join me|to;1002|level2|false"));
		host.run("FacebookHandler.Login true", "player ok");
		assertEquals("Game.facebook_SendRequestResult(;User canceled request)\n", host.run("FacebookHandler.SendRequest Play|Join me||level2|true", "player cancel"));
		host.run("FacebookHandler.SendRequest Play|Join me||level2|true");
		// The dialog is cancelled outside run, so the next assert uses run("") to settle and
		// collect the resulting message.
		ShadowDialog.getLatestDialog().cancel();
		assertEquals("Game.facebook_SendRequestResult(;User canceled request)\n", host.run(""));
		// A request that goes through reports its new id, 3.
		assertEquals("Game.facebook_SendRequestResult(3)\n", host.run("FacebookHandler.SendRequest Play|Join me|to;1002|level2|false", "player ok"));
		// CheckRequests true lists the ids 501 and 3 and then loads the data for each; request 3
		// shows the logged-in user as its sender.
		assertEquals("Game.facebook_CheckRequestsResult(501;3)\nGame.facebook_LoadRequestDataResult(501;" + REQUEST + ")\n"
				+ "Game.facebook_LoadRequestDataResult(3;{\"id\":\"3\",\"message\":\"Join me\",\"data\":\"level2\",\"from\":{\"id\":\"1001\",\"name\":\"Ann Player\"}})\n",
				host.run("FacebookHandler.CheckRequests true"));
		// An unknown id is answered with "Error" in place of data.
		assertEquals("Game.facebook_LoadRequestDataResult(501;" + REQUEST + ")\nGame.facebook_LoadRequestDataResult(9;Error)\n",
				host.run("FacebookHandler.LoadRequestData 501", "FacebookHandler.LoadRequestData 9"));
		// The first delete of 501 reports 1 and the second reports 0; CheckRequests false then
		// lists only 3 and loads nothing.
		assertEquals("Game.facebook_DeleteRequestResult(501;1)\nGame.facebook_DeleteRequestResult(501;0)\nGame.facebook_CheckRequestsResult(3)\n",
				host.run("FacebookHandler.DeleteRequest 501", "FacebookHandler.DeleteRequest 501", "FacebookHandler.CheckRequests false"));
	}

	@Test
	public void postDialogSucceedsOrIsCancelled() throws Exception
	{
		host.run("FacebookHandler.Login true", "player ok");
		// Approving the feed dialog gives PostSuccess with empty data, and refusing it gives
		// PostCancelled(Cancelled).
		assertEquals("Game.facebook_PostSuccess()\nGame.facebook_PostCancelled(Cancelled)\n",
				host.run("FacebookHandler.PostDialog name;My score", "player ok", "FacebookHandler.PostDialog name;My score", "player cancel"));
		host.run("FacebookHandler.PostDialog name;My score");
		// Cancelling the dialog itself gives the same PostCancelled message, collected by run("").
		ShadowDialog.getLatestDialog().cancel();
		assertEquals("Game.facebook_PostCancelled(Cancelled)\n", host.run(""));
	}
}
