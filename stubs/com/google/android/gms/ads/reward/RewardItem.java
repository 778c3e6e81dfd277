// Stand-in for the Google Mobile Ads SDK (play-services-ads, pre-20 API); not the real library.
package com.google.android.gms.ads.reward;

public interface RewardItem {
	String getType();
	int getAmount();
}
