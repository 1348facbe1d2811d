// Stand-in for the legacy AdMob SDK's AdRequest (ad service, not rebuilt): keeps the test devices.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest
{
	public enum ErrorCode { NO_FILL }

	public final Set<String> testDevices = new HashSet<String>();

	public AdRequest addTestDevice(String device)
	{
		testDevices.add(device);
		return this;
	}
}
