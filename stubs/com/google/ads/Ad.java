// Stand-in for the legacy AdMob SDK's Ad (ad service, not rebuilt).
package com.google.ads;

public interface Ad
{
}
