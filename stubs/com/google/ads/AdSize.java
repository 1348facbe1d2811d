// Stand-in for the legacy AdMob SDK's AdSize (ad service, not rebuilt): width -1 is the full width.
package com.google.ads;

public class AdSize
{
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize IAB_MRECT = new AdSize(300, 250);
	public static final AdSize IAB_BANNER = new AdSize(468, 60);
	public static final AdSize IAB_LEADERBOARD = new AdSize(728, 90);
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	public final int width, height;

	AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
