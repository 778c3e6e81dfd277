// Stand-in for the Google Mobile Ads SDK (play-services-ads, pre-20 API); not the real library.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
	void onRewardedVideoAdLoaded();
	void onRewardedVideoAdOpened();
	void onRewardedVideoStarted();
	void onRewardedVideoAdClosed();
	void onRewarded(RewardItem reward);
	void onRewardedVideoAdLeftApplication();
	void onRewardedVideoAdFailedToLoad(int errorCode);
}
