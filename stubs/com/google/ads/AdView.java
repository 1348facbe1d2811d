// Stand-in for the legacy AdMob SDK's AdView (ad service, not rebuilt): keeps each request and answers it with an ad.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class AdView extends RelativeLayout implements Ad
{
	public final AdSize size;
	public final List<AdRequest> requests = new ArrayList<AdRequest>();
	AdListener listener;

	public AdView(Activity activity, AdSize adSize, String adUnitId)
	{
		super(activity);
		size = adSize;
	}

	public void setAdListener(AdListener adListener)
	{
		listener = adListener;
	}

	/**
	 * Every load succeeds here without fetching an ad; the AdMob SDK may instead call
	 * onFailedToReceiveAd.
	 */
	public void loadAd(AdRequest request)
	{
		requests.add(request);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() { listener.onReceiveAd(AdView.this); }
		});
	}

	public void destroy()
	{
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(size.width < 0 ? MeasureSpec.getSize(widthSpec) : (int) (size.width * density), (int) (size.height * density));
	}
}
