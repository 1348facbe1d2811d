/*
 * Wraps an AdMob banner for a Unity host. CreateAd builds the ad view on the UI thread inside a
 * RelativeLayout placed by gravity and margins, requests an ad, and can attach the layout over the
 * activity's content. ShowAd and HideAd toggle the view's visibility and track it in showingAd;
 * viewAdded keeps the layout from being added twice, and adRequested lets ShowAd load an ad
 * lazily. CreateAd has to run before ShowAd, HideAd or RefreshAd, since they use adView and
 * layout. Every step and every listener callback reports to Unity through a fixed Log string.
 */
package com.pritario.android.ad;

import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.pritario.android.UnityIntegration;

public class AdMob implements AdListener
{
	UnityIntegration unity;
	AdView adView;
	boolean viewAdded;
	boolean adRequested;
	boolean showingAd;
	RelativeLayout layout;
	
	/**
	 * Null means requests carry no test devices; SetTestDevices fills it from a
	 * semicolon-separated string.
	 */
	String[] testDevices = null;
	String publisherId;

	public AdMob(UnityIntegration unityIns, String publisherUnitId) 
	{
		unity = unityIns;
		publisherId = publisherUnitId;
		
		unity.Log("AdMob_Initialized");
	}
	
	public void SetTestDevices(String testDevicesStr)
	{
		// An empty string keeps whatever list was set before; "a;b" replaces it with two entries.
		if(!"".equals(testDevicesStr))
		{
			testDevices = testDevicesStr.split(";");
		}
	}
	
	public void CreateAd(int adSizeValue, int horizontalPosition, int verticalPosition, int horizontalOffset, int verticalOffset, boolean display)
	{
		AdSize adSize;
		// Codes 0 to 4 pick a size, and any other code falls back to the standard banner.
		switch(adSizeValue)
		{
			case 0: adSize=AdSize.BANNER; break;
			case 1: adSize=AdSize.IAB_MRECT; break;
			case 2: adSize=AdSize.IAB_BANNER; break;
			case 3: adSize=AdSize.IAB_LEADERBOARD; break;
			case 4: adSize=AdSize.SMART_BANNER; break;
			default: adSize=AdSize.BANNER;  break;
		}
		// Final copies let the anonymous Runnable below capture the chosen size and this listener.
		final AdSize adSizeFinal = adSize;
		final AdMob mob = this;
		
		unity.activity.runOnUiThread(new Runnable() 
		{
			@Override
            public void run()
			{
					// Calling CreateAd again replaces the ad: the old view is taken out of its
					// layout and destroyed before a new one is built.
					if(adView != null)
					{
						layout.removeView(adView);
						adView.destroy();
						adView = null;
					}
					adView = new AdView(unity.activity, adSizeFinal, publisherId);
					adView.setAdListener(mob);
					
					//Create the layout
					layout = new RelativeLayout(unity.activity);
					// The fresh layout is not attached yet, so AddView or ShowAd still has to add
					// it to the activity.
					viewAdded = false;
	
					//Position
					int vp, hp;
					vp = 0;
					hp = 0;
					// Codes outside 0 to 2 leave that gravity part at 0; horizontal 2 with
					// vertical 0 gives TOP | RIGHT.
					switch(horizontalPosition)
					{
						case 0: hp = Gravity.LEFT; break;
						case 1: hp = Gravity.CENTER_HORIZONTAL; break;
						case 2: hp = Gravity.RIGHT; break;
					}
					switch(verticalPosition)
					{
						case 0: vp = Gravity.TOP; break;
						case 1: vp = Gravity.CENTER_VERTICAL; break;
						case 2: vp = Gravity.BOTTOM; break;
					}
					layout.setGravity(vp | hp);
					
					//Offset
					LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// The offset's sign picks the edge: -20 sets rightMargin to 20, while 15 sets
					// leftMargin to 15.
					if(horizontalOffset >= 0)
					{
						layoutParams.leftMargin = horizontalOffset;
					}
					else
					{
						layoutParams.rightMargin = -horizontalOffset;
					}
					if(verticalOffset >= 0)
					{
						layoutParams.topMargin = verticalOffset;
					}
					else
					{
						layoutParams.bottomMargin = -verticalOffset;
					}
					
					layout.addView(adView, layoutParams);
					
					//Request the ad
					RequestAd();
					
					// showingAd records the requested state so the guards in ShowAd and HideAd
					// start from the right value.
					showingAd = display;
					if(display)
						AddView();
					
					unity.Log("AdMob_CreateAd");
			}
		});
	}
	
	public void RefreshAd()
	{
		unity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
		        
        		RequestAd();
        		
        		unity.Log("AdMob_RefreshAd");
            }
        });
	}

	public void ShowAd()
	{
		// showingAd is set on the calling thread just after posting, so a repeat call made before
		// the Runnable runs does not post again.
		if(showingAd == false)
		{
			unity.activity.runOnUiThread(new Runnable() {
				@Override
	            public void run() {
					
					adView.setVisibility(View.VISIBLE);
					
					//Instead of showing the advertisement, we are just toggling the visibility of it
					if(viewAdded == false)
						AddView();
					
					if(adRequested == false)
						RequestAd();
					
					unity.Log("AdMob_ShowAd");
	            }
	        });
			
			showingAd = true;			
		}
	}
	
	public void HideAd()
	{
		if(showingAd == true)
		{
			unity.activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	        		adView.setVisibility(View.GONE); 
	        		
	        		unity.Log("AdMob_HideAd");
	            }
	        });
			
			showingAd = false;
		}	
	}
	
	/**
	 * Every caller runs this inside a UI-thread Runnable; each request is built fresh and tagged
	 * with every test device.
	 */
	void RequestAd()
	{
		AdRequest adRequest = new AdRequest();
		if(testDevices != null)
		{
			for(int i=0; i<testDevices.length; ++i)
			{
				adRequest.addTestDevice(testDevices[i]);
			}
		}
		
		adView.loadAd(adRequest);

		adRequested = true;
	}
	
	/**
	 * The layout fills the whole content area, and its gravity then places the ad inside it.
	 */
	void AddView()
	{
		unity.activity.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		viewAdded = true;
	}
	
	/**
	 * The listener callbacks change no state; each one only logs its event name to Unity.
	 */
	@Override
	public void onDismissScreen(Ad ad) 
	{
		unity.Log("AdMob_onDismissScreen");
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, ErrorCode errorCode) 
	{
		unity.Log("AdMob_onFailedToReceiveAd");
	}

	@Override
	public void onLeaveApplication(Ad ad) 
	{
		unity.Log("AdMob_onLeaveApplication");
	}

	@Override
	public void onPresentScreen(Ad ad) 
	{
		unity.Log("AdMob_onPresentScreen");
	}

	@Override
	public void onReceiveAd(Ad ad) 
	{
		unity.Log("AdMob_onReceiveAd");
	}	
}
