/*
 * Bridges Facebook SDK calls to a Unity host: each public method starts an SDK operation and
 * reports the outcome through unity.Call, using an event name and a string payload whose fields
 * are joined by semicolons. Login opens the active session and, on success, chains
 * RequestLocalUserData, which chains RequestFriendList, so one login yields events for the token,
 * the user and the friends in that order. Most operations use Session.getActiveSession(). The
 * request and feed dialogs are built on the UI thread and shown fullscreen, and the dialog field
 * holds the open dialog until its completion listener clears it. App requests can be listed,
 * loaded and deleted by id.
 */
package com.pritario.android.facebook;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.pritario.android.Unity;
import com.pritario.android.UnityIntegration;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookHandler
{
	UnityIntegration unity;
	private WebDialog dialog = null;
	
	public FacebookHandler(UnityIntegration unityIns)
	{
		unity = unityIns;
		Unity.Log("Facebook_Init");
	}
	
	/**
	 * True only when an active session exists and has been opened.
	 */
	public boolean IsSessionValid()
	{
		Unity.Log("Android:Facebook:IsSessionValid");
		Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}
	
	public void Login(boolean allowUI)
	{
		Unity.Log("Android: Facebook Login:AllowUI:"+allowUI);

		// The status callback can fire several times as the session changes state; only the opened
		// and closed states send events to Unity. If the SDK returns no session, for example when
		// allowUI is false and it cannot open one without UI, "UI required" is reported.
		Session session = Session.openActiveSession(unity.activity, allowUI, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) 
			{
				Unity.Log("Android: Facebook status callback");
				
				if(state.isOpened())
				{
					Unity.Log("Android: isOpened");
					// The payload is the access token; fetching the local user's data then starts.
					unity.Call("facebook_LoginSuccess", session.getAccessToken());
					RequestLocalUserData();
				}
				else if (state.isClosed()) 
				{
					Unity.Log("Android: isClosed");
					unity.Call("facebook_LoginFailed", "Session closed");
				}
		        else
		        {
		        	Unity.Log("Android: Loading");
		        }
			}
		});
		if(session == null)
		{
			Unity.Log("Android: UI required");
			unity.Call("facebook_LoginFailed", "UI required");
		}
	}
	
	public void RequestLocalUserData()
	{
		Unity.Log("Android:Facebook:RequestLocalUserData");
			
		Session session = Session.getActiveSession();
		// Without an open session, nothing is requested and no event is sent.
		if(session != null && session.isOpened())
		{
			Request.executeMeRequestAsync(session, new Request.GraphUserCallback() 
			{
				@Override
				public void onCompleted(GraphUser user, Response response) 
				{
					FacebookRequestError error = response.getError();
					if(error != null)
					{
						unity.Call("facebook_LocalUserDataRequestError", "Request failed");
					}
					else if(session == Session.getActiveSession())
					{
						// Payload is "id;name", e.g. "123;Ann", and the friend list request
						// follows.
						unity.Call("facebook_LocalUserDataReceived", user.getId() + ";" + user.getName());
						
						//Request friend list
						RequestFriendList();
					}
				}		
			});
		}
	}
	public void RequestFriendList()
	{
		Unity.Log("Android:Facebook:RequestFriendList");
			
		Session session = Session.getActiveSession();
		if(session != null && session.isOpened())
		{
			Request.executeMyFriendsRequestAsync(session, new Request.GraphUserListCallback() 
			{
				@Override
				public void onCompleted(List<GraphUser> users, Response response) 
				{
					if(users != null)
					{
						//Success
						String data = "";
						// Friends form one flat alternating list: two friends give "1;Ann;2;Bob",
						// and an empty list gives "".
						for(int i=0; i<users.size(); ++i)
						{
							if(i>0)
								data += ";";
							data += users.get(i).getId() + ";" + users.get(i).getName();
						}
						unity.Call("facebook_FriendListReceived", data);
					}
					else
					{
						// A null list is reported as an error, whatever the response holds.
						unity.Call("facebook_FriendListRequestError", "Request failed");
					}
				}
			});
		}
	}
	
	public void SendRequest(String title, String message, String paramString, String data, boolean frictionless)
	{
		Unity.Log("Android:Facebook:SendRequest");
			
		Session session = Session.getActiveSession();
		if(session != null && session.isOpened())
		{	
			//Do this on the UI thread
			unity.activity.runOnUiThread(new Runnable() {
				@Override
	            public void run() {
					// Parsed parameters come first, and non-empty explicit arguments overwrite
					// keys of the same name.
					Bundle params = Unity.ParseToBundle(paramString);
					
					if(!"".equals(message))
						params.putString("message", message);
					
					if(!"".equals(title))
						params.putString("title", title);
					
					if(frictionless)
						params.putString("frictionless", "1");
					
					if(!"".equals(data))
						params.putString("data",data);
					
					WebDialog.Builder builder = new WebDialog.Builder(unity.activity, Session.getActiveSession(), "apprequests", params)
					.setOnCompleteListener(new OnCompleteListener() {
						@Override
						public void onComplete(Bundle values, FacebookException error) 
						{
							// Cancelling is not treated as an error here: it falls through to the
							// branch below and is reported as a user cancel unless a request id
							// came back. Error payloads start with a semicolon, while success
							// sends the bare request id.
							if(error != null && !(error instanceof FacebookOperationCanceledException))
							{
								unity.Call("facebook_SendRequestResult", ";Error sending request");
							}
							else
							{
								//Get the request ID
								if(values != null && values.containsKey("request")) 
								{
									unity.Call("facebook_SendRequestResult", values.getString("request"));
								}
								else
								{
									unity.Call("facebook_SendRequestResult", ";User canceled request");
								}
							}
							// Clearing the field marks that no dialog is open any more.
							dialog = null;
						}
					});
					dialog = builder.build();
	
					// The fullscreen flag is set on the dialog's window before it is shown.
					Window dialog_window = dialog.getWindow();
					dialog_window.setFlags(
					LayoutParams.FLAG_FULLSCREEN,
		            LayoutParams.FLAG_FULLSCREEN);
					
					dialog.show();
				}
			});
		}
		else
		{
			// Without an open session, no dialog opens and Unity gets a login-required result at
			// once.
			unity.Call("facebook_SendRequestResult", ";Login required");
		}
	}
	
	/**
	 * With loadRequestData true, one LoadRequestDataResult per request, holding its full JSON,
	 * follows the id list.
	 */
	public void CheckRequests (final boolean loadRequestData)
	{
		Unity.Log("Android:Facebook:CheckRequests");
		
		unity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
		        
                com.facebook.Request reqs = Request.newGraphPathRequest(Session.getActiveSession(), "me/apprequests", new Request.Callback() {

                    @Override
                    public void onCompleted(Response response) 
                    {
                        GraphObject go  = response.getGraphObject();
                        JSONObject jso = null;
                        try {
                            if(go != null) 
                            {
                                jso = go.getInnerJSONObject();
                                JSONArray array = jso.getJSONArray("data");
                                int count = array.length();
                                
                                //Return requests
                            	String requests = "";
                                for(int i=0; i<count; ++i) 
                                {
                                	if(i>0)
                                		requests += ";";
                                	// Ids are joined by semicolons, e.g. "11;22"; no requests
                                	// gives "".
                                	requests += array.getJSONObject(i).getString("id");
                                }
                                unity.Call("facebook_CheckRequestsResult", requests);
                                
                                //Load request data if true
                                if(loadRequestData)
                                {
                                	for(int i=0; i<count; ++i) 
                                    {
                                    	// The payload is the id, a semicolon, then the request's
                                    	// JSON text.
                                    	unity.Call("facebook_LoadRequestDataResult", array.getJSONObject(i).getString("id") 
                                    			+ ";" + array.getJSONObject(i).toString());
                                    }
                                }
                                
                            }
                            else
                            {
                            	// A null payload means the response had no graph object or reading
                            	// the JSON threw an exception.
                            	unity.Call("facebook_CheckRequestsResult", null);
                            }
                        } catch (Exception e) {
                        	unity.Call("facebook_CheckRequestsResult", null);
                        }
                    }
                });
                reqs.executeAsync();
            }
        });
		
	}
	
	public void LoadRequestData (final String requestId)
	{
		Unity.Log("Android:Facebook:LoadRequestData");
		unity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
		        
                // The request id itself is the graph path, read with GET and no parameters.
                com.facebook.Request reqs = new Request(Session.getActiveSession(), requestId, null, HttpMethod.GET, new Request.Callback() {

                    @Override
                    public void onCompleted(Response response) 
                    {
                    	GraphObject go  = response.getGraphObject();
                        JSONObject jso = null;
                        try 
                        {
                            if(go != null) 
                            {
                                jso = go.getInnerJSONObject();
                                unity.Call("facebook_LoadRequestDataResult", requestId + ";" + jso.toString());
                            }
                            else
                            {
                            	// Failures keep the id in front so Unity can match the error to
                            	// its request.
                            	unity.Call("facebook_LoadRequestDataResult", requestId + ";Error");
                            }
                        } catch (Exception e) {
                        	unity.Call("facebook_LoadRequestDataResult", requestId + ";Error");
                        }
                    }
                });
                reqs.executeAsync();
            }
        });
		
	}

	public void DeleteRequest (final String requestId)
	{
		Unity.Log("Android:Facebook:DeleteRequest");
		unity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
		        
                // A DELETE on the request id; the payload is "id;1" on success and "id;0" on any
                // error.
                com.facebook.Request reqs = new Request(Session.getActiveSession(), requestId, new Bundle(), HttpMethod.DELETE , new Request.Callback() {

                    @Override
                    public void onCompleted(Response response) 
                    {
                    	FacebookRequestError error = response.getError();
                        if(error != null)
                        {
                        	unity.Call("facebook_DeleteRequestResult", requestId + ";0");
                        }
                        else
                        {
                        	unity.Call("facebook_DeleteRequestResult", requestId + ";1");
                        }
                        
                    }
                });
                reqs.executeAsync();
            }
        });
		
	}
	
	public void PostDialog(String data)
	{
		// The data is parsed on the calling thread before the feed dialog is posted to the UI
		// thread.
		final Bundle params = Unity.ParseToBundle(data);
		
		unity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
		        unity.Log("Facebook_Post");
				
				WebDialog.Builder builder = new WebDialog.Builder(unity.activity, Session.getActiveSession(), "feed", params)
					.setOnCompleteListener(new OnCompleteListener() {
	
						@Override
						public void onComplete(Bundle values, FacebookException error) 
						{
							// Only a result holding post_id counts as success; cancelling, a
							// missing post id and real errors are all reported as PostCancelled.
							if (error == null || error instanceof FacebookOperationCanceledException)
							{
								if(values != null && values.containsKey("post_id"))
								{
									unity.Call("facebook_PostSuccess", "");
								}
								else
								{
									unity.Call("facebook_PostCancelled", "Cancelled");
								}
							}
							else
							{
								unity.Call("facebook_PostCancelled", "Cancelled");
							}
							dialog = null;
						}
					})
				;
				
				dialog = builder.build();
				
				//Get the window, make it fullscreen and display the dialog
				Window dialog_window = dialog.getWindow();
				dialog_window.setFlags(
						LayoutParams.FLAG_FULLSCREEN,
	                    LayoutParams.FLAG_FULLSCREEN);
				dialog.show();			
            }
		});		
	}
}
