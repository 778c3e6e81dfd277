// Stand-in for the Facebook Audience Network SDK (old API); not the real library.
package com.facebook.ads;

public interface AdListener {
	void onError(Ad ad, AdError adError);
	void onAdLoaded(Ad ad);
	void onAdClicked(Ad ad);
	void onLoggingImpression(Ad ad);
}
