/*
 * Robolectric harness that starts UnityActivity with the Play billing service bound to a PlayStore
 * and a FacebookServer set as the SDK's domain, then drives the plugin classes through a small
 * script language. run reads each line in one of three forms: "new Class args" builds an object,
 * "Class.method args" calls it by reflection, and "player ok|cancel" answers whichever store page,
 * login or web dialog is waiting. After every line, settle waits for background tasks and the main
 * looper, and the messages collected by UnityPlayer are appended to the returned text. start must
 * run before run and stop after it, because the static state it resets is shared between tests.
 */
package com.pritario.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.PlayStore;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.server.FacebookServer;
import com.pritario.android.ad.AdMob;
import com.pritario.android.facebook.FacebookHandler;
import com.pritario.android.iab.IABHandler;
import com.pritario.android.iap.IAPHandler;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
	/**
	 * Names that "new" can build and that calls can target; an unknown name makes CLASSES.get
	 * return null, so the constructor lookup throws.
	 */
	static final Map<String, Class<?>> CLASSES = Map.of("UnityIntegration", UnityIntegration.class, "AdMob", AdMob.class,
			"FacebookHandler", FacebookHandler.class, "IABHandler", IABHandler.class, "IAPHandler", IAPHandler.class);
	/**
	 * Keyed by class name, so a second "new" of the same class replaces the first, and later calls
	 * reach only the newest object.
	 */
	public final Map<String, Object> objects = new HashMap<String, Object>();
	public UnityActivity activity;
	public PlayStore play;
	public FacebookServer facebook;

	@Before
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		play = new PlayStore(app);
		// Binding the billing component now hands back play; the package manager entry and the
		// BIND intent filter below let the service be resolved by its action.
		shadowOf(app).setComponentNameAndServiceForBindService(billing, play);
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(billing);
		shadowOf(app.getPackageManager()).addIntentFilterForService(billing, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
		// Static purchase state, messages and UnityActivity.iab are cleared here so no test sees
		// purchases or output left by an earlier one.
		PurchasingManager.paid = false;
		PurchasingManager.receipts.clear();
		// The server's data file can be changed with -Dfacebook and defaults to the example JSON.
		facebook = new FacebookServer(System.getProperty("facebook", "example/facebook.json"), "target/facebook.p12", "facebook");
		Settings.setFacebookDomain("facebook.test:" + facebook.port());
		UnityPlayer.messages.clear();
		UnityActivity.iab = null;
		// The activity is built last, after the services and statics above are ready; setup runs
		// it through create, start and resume.
		activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
	}

	@After
	public void stop()
	{
		facebook.stop();
		// Clearing the active session and Session's static context keeps the next test from
		// reusing this test's session or application.
		Session.setActiveSession(null);
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
	}

	@Test
	public void session() throws Exception
	{
		// Blank lines and "#" comments are echoed unchanged; any other line is printed after "> "
		// and followed by what run returns for it.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "example/session.txt"))))
			System.out.print(line.trim().isEmpty() || line.startsWith("#") ? line + "\n" : "> " + line + "\n" + run(line));
	}

	public String run(String... lines) throws Exception
	{
		String out = "";
		for (String line : lines)
		{
			// Any "#" comment is dropped first. Example: "AdMob.CreateAd 1|2|1|-7|9|true" gives
			// the command "AdMob.CreateAd" and six args; split with -1 keeps empty fields, so
			// "a||b" gives three args, and a line with no arguments gives one empty arg.
			String[] words = line.replaceFirst("#.*", "").trim().split(" ", 2);
			String[] args = (words.length > 1 ? words[1] : "").split("\\|", -1);
			// Any word other than "ok", such as "cancel", counts as refusing.
			if (words[0].equals("player"))
				player(args[0].equals("ok"));
			else if (words[0].equals("new"))
			{
				// After "new", the class name and its args are split again, so "new
				// FacebookHandler" gives made = ["FacebookHandler"] and args = [""].
				String[] made = words[1].split(" ", 2);
				args = (made.length > 1 ? made[1] : "").split("\\|", -1);
				// Only the first public constructor in the returned array is used.
				Constructor<?> constructor = CLASSES.get(made[0]).getConstructors()[0];
				Object[] values = convert(constructor.getParameterTypes(), args);
				objects.put(made[0], constructor.newInstance(values));
				// A new IABHandler is also put in UnityActivity.iab, which start resets to null.
				if (made[0].equals("IABHandler"))
					UnityActivity.iab = (IABHandler) objects.get("IABHandler");
			}
			else if (!words[0].isEmpty())
			{
				// "IABHandler.IsSupported" targets objects.get("IABHandler") and calls every
				// public method named IsSupported on it, overloads included.
				String[] call = words[0].split("\\.");
				Object target = objects.get(call[0]);
				for (Method method : target.getClass().getMethods())
					if (method.getName().equals(call[1]))
					{
						Object result = method.invoke(target, convert(method.getParameterTypes(), args));
						// A non-void result is echoed, for example "FacebookHandler.IsSessionValid
						// = false".
						if (method.getReturnType() != void.class)
							out += words[0] + " = " + result + "\n";
					}
			}
			// settle also runs for an empty line, which is why tests call run("") to collect
			// messages after cancelling a dialog outside run.
			settle();
			// Messages are drained in the order they were sent, leaving the list empty for the
			// next line.
			while (!UnityPlayer.messages.isEmpty())
				out += UnityPlayer.messages.remove(0) + "\n";
		}
		return out;
	}

	public String runWithStore(String store, String... lines) throws Exception
	{
		// The "store" property is set only for these lines and is restored to its old value, or
		// cleared, in finally, even when run throws.
		String old = System.setProperty("store", store);
		try
		{
			return run(lines);
		}
		finally
		{
			if (old == null)
				System.clearProperty("store");
			else
				System.setProperty("store", old);
		}
	}

	/**
	 * A UnityIntegration parameter is filled from objects without using up an arg; int and boolean
	 * args are trimmed and parsed, and any other type gets the raw string with its spaces.
	 * Example: for types (UnityIntegration, String, int) and args ["x", " 5"], the values are
	 * [integration, "x", 5]. parseBoolean gives false for anything but "true" in any case. Too few
	 * args throws; extra args are ignored.
	 */
	Object[] convert(Class<?>[] types, String[] args)
	{
		Object[] values = new Object[types.length];
		for (int i = 0, a = 0; i < types.length; i++)
			values[i] = types[i] == UnityIntegration.class ? objects.get("UnityIntegration")
					: types[i] == int.class ? Integer.parseInt(args[a++].trim()) : types[i] == boolean.class ? Boolean.parseBoolean(args[a++].trim()) : args[a++];
		return values;
	}

	/**
	 * A pending Play purchase takes first place, then an activity started for a result (the
	 * Facebook login), and otherwise the latest web dialog.
	 */
	void player(boolean ok) throws Exception
	{
		ShadowActivity shadow = shadowOf(activity);
		// Taken before the branches, so the started intent is removed from the queue even when the
		// Play branch answers.
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		if (play.pending != null)
		{
			ActivityResult result = play.answer(ok);
			// The store's answer is delivered under the request code of the last IntentSender
			// request, as a real result would be.
			shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, result.getResultCode(), result.getResultData());
		}
		else if (started != null)
		{
			// A LoginActivity is built from the intent the activity started. After its dialog is
			// answered and work has settled, its result code and intent are sent back as the
			// result for that intent.
			ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, started.intent);
			shadowOf(login.get()).setCallingPackage(activity.getPackageName());
			login.setup();
			answerDialog(ok);
			settle();
			shadow.receiveResult(started.intent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
		}
		else
			answerDialog(ok);
	}

	void answerDialog(boolean ok) throws Exception
	{
		// Reads the latest dialog's private "webView" field and hands the URL from facebook.answer
		// to its WebViewClient, as if the page had navigated there.
		WebView web = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "webView");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, facebook.answer(shadowOf(web).getLastLoadedUrl(), ok));
	}

	/**
	 * Polls every 10 ms and stops after 10 quiet rounds in a row (about 100 ms) or after 1000
	 * rounds (about 10 s). busy is sampled before idle(), so a round that still had work resets
	 * the count; a task that ends in round 3 makes rounds 4 to 13 the quiet ones.
	 */
	void settle() throws InterruptedException
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0, i = 0; quiet < 10 && i < 1000; i++)
		{
			boolean busy = pool.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			quiet = busy ? 0 : quiet + 1;
		}
	}
}
