/*
 * Drives AdMob through UnityHost scripts against a UnityIntegration named "Game" and checks the
 * AdView it builds: its size, gravity, margins, test devices, visibility, request count, and
 * whether its layout hangs under the activity's content view. Each test gets a fresh host and
 * AdMob from start.
 */
package com.pritario.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout.LayoutParams;

import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.pritario.android.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AdMobTest
{
	UnityHost host = new UnityHost();
	AdMob ad;

	@Before
	public void start() throws Exception
	{
		host.start();
		host.run("new UnityIntegration Game", "new AdMob unit");
		ad = (AdMob) host.objects.get("AdMob");
	}

	@After
	public void stop()
	{
		host.stop();
	}

	@Test
	public void createAdPlacesTheSizedViewAndRequestsWithTestDevices() throws Exception
	{
		// Traced from the asserts, args 1|2|1|-7|9|true give IAB_MRECT, gravity
		// RIGHT|CENTER_VERTICAL, right margin 7, top margin 9 and a layout already attached to
		// content.
		host.run("AdMob.SetTestDevices a;b", "AdMob.CreateAd 1|2|1|-7|9|true");
		AdView first = ad.adView;
		LayoutParams params = (LayoutParams) first.getLayoutParams();
		assertSame(AdSize.IAB_MRECT, first.size);
		assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, ad.layout.getGravity());
		// The -7 argument shows up as a positive margin of 7.
		assertEquals(7, params.rightMargin);
		assertEquals(9, params.topMargin);
		assertSame(host.activity.findViewById(android.R.id.content), ad.layout.getParent());
		assertEquals(Set.of("a", "b"), first.requests.get(0).testDevices);
		// run trims the line, so "SetTestDevices " is called with a single empty arg.
		host.run("AdMob.SetTestDevices ", "AdMob.CreateAd 4|0|2|3|-4|true");
		// Calling CreateAd again detaches the old AdView and builds a new one in its place.
		assertNull(first.getParent());
		assertNotSame(first, ad.adView);
		// Here 3 becomes the left margin and -4 becomes a bottom margin of 4, with SMART_BANNER as
		// the size.
		assertEquals(3, ((LayoutParams) ad.adView.getLayoutParams()).leftMargin);
		assertEquals(4, ((LayoutParams) ad.adView.getLayoutParams()).bottomMargin);
		assertSame(AdSize.SMART_BANNER, ad.adView.size);
	}

	@Test
	public void hideShowAndRefresh() throws Exception
	{
		// With a final false the layout stays detached until ShowAd is called.
		host.run("AdMob.CreateAd 0|0|0|0|0|false");
		assertNull(ad.layout.getParent());
		host.run("AdMob.ShowAd");
		assertEquals(View.VISIBLE, ad.adView.getVisibility());
		assertSame(host.activity.findViewById(android.R.id.content), ad.layout.getParent());
		host.run("AdMob.HideAd");
		assertEquals(View.GONE, ad.adView.getVisibility());
		host.run("AdMob.RefreshAd");
		// RefreshAd sends a second request on the same view; no test devices were set in this
		// test, so its set is empty.
		assertEquals(2, ad.adView.requests.size());
		assertEquals(Set.of(), ad.adView.requests.get(1).testDevices);
		// A second CreateAd with false followed by ShowAd puts the layout back under content.
		host.run("AdMob.CreateAd 0|0|0|0|0|false", "AdMob.ShowAd");
		assertSame(host.activity.findViewById(android.R.id.content), ad.layout.getParent());
	}
}
