/*
 * Replaces the Facebook SDK's Request.createConnection under Robolectric, so each request opens an
 * HttpURLConnection straight from the URL it is given.
 */
package com.pritario.android;

import com.facebook.Request;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

@Implements(Request.class)
public class ShadowRequest
{
	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException
	{
		return (HttpURLConnection) url.openConnection();
	}
}
