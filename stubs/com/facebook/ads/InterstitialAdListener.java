// Stand-in for the Facebook Audience Network SDK (old API); not the real library.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
	void onInterstitialDisplayed(Ad ad);
	void onInterstitialDismissed(Ad ad);
}
