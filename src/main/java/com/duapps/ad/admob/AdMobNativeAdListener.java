package com.duapps.ad.admob;

/**
 * Hears the load result and clicks of an AdMobNativeAd.
 */
public interface AdMobNativeAdListener {
	void onAdFailed(int errorCode);

	void onAdClicked();

	void onAdLoaded();
}
