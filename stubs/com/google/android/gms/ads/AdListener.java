// Stand-in for the Google Mobile Ads SDK (play-services-ads, pre-20 API); not the real library.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {}
	public void onAdFailedToLoad(int errorCode) {}
	public void onAdLeftApplication() {}
	public void onAdOpened() {}
	public void onAdLoaded() {}
	public void onAdClicked() {}
}
