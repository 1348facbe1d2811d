// Stand-in for Facebook's Graph API and web dialogs (sign-in service, not rebuilt): one account from a JSON file, over HTTPS on 127.0.0.1.
package com.facebook.server;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FacebookServer
{
	final HttpsServer server;
	final JSONObject account;
	final Set<String> tokens = new HashSet<String>();
	int next;

	public FacebookServer(String accountFile, String keyStoreFile, String password) throws Exception
	{
		account = new JSONObject(new String(Files.readAllBytes(Paths.get(accountFile)), "UTF-8"));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(keyStoreFile), password.toCharArray());
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// Only paths under /v2.2/ are answered here, while Graph also serves other API versions.
		server.createContext("/v2.2/", this::handle);
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException
	{
		Matcher token = Pattern.compile("access_token=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
		Object body;
		try
		{
			body = graph(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring(6), token.find() ? token.group(1) : null);
		}
		catch (JSONException e)
		{
			body = error(1, e.getMessage());
		}
		byte[] bytes = body.toString().getBytes("UTF-8");
		exchange.sendResponseHeaders(body instanceof JSONObject && ((JSONObject) body).has("error") ? 400 : 200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	synchronized Object graph(String method, String path, String token) throws JSONException
	{
		if (!tokens.contains(token))
			return error(190, "Invalid OAuth access token.");
		JSONArray requests = account.getJSONArray("apprequests");
		if (path.equals("me"))
			return new JSONObject().put("id", account.get("id")).put("name", account.get("name"));
		if (path.equals("me/friends"))
			return new JSONObject().put("data", account.getJSONArray("friends"));
		if (path.equals("me/apprequests"))
			return new JSONObject().put("data", requests);
		for (int i = 0; i < requests.length(); i++)
			if (requests.getJSONObject(i).getString("id").equals(path))
				return method.equals("DELETE") ? requests.remove(i) != null : requests.getJSONObject(i);
		// Only me, me/friends, me/apprequests and stored request ids are served; any other path,
		// such as a user id, gets error 100, unlike Graph.
		return error(100, "Unsupported " + method.toLowerCase() + " request.");
	}

	JSONObject error(int code, String message)
	{
		return new JSONObject(Map.of("error", Map.of("message", message, "type", code == 190 ? "OAuthException" : "GraphMethodException", "code", code)));
	}

	public synchronized String answer(String dialogUrl, boolean ok) throws JSONException
	{
		Uri dialog = Uri.parse(dialogUrl);
		String action = dialog.getLastPathSegment(), id = String.valueOf(++next);
		if (action.equals("oauth"))
		{
			if (!ok)
				return "fbconnect://success?error=access_denied";
			tokens.add("token" + id);
			// The token never expires here despite expires_in, while Graph rejects a token once it
			// has expired.
			return "fbconnect://success#access_token=token" + id + "&expires_in=3600";
		}
		if (!ok)
			return "fbconnect://success";
		if (action.equals("feed"))
			return "fbconnect://success?post_id=" + account.get("id") + "_" + id;
		JSONObject from = new JSONObject().put("id", account.get("id")).put("name", account.get("name"));
		account.getJSONArray("apprequests").put(new JSONObject().put("id", id).put("message", dialog.getQueryParameter("message")).put("data", dialog.getQueryParameter("data")).put("from", from));
		return "fbconnect://success?request=" + id;
	}
}
