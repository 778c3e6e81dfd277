// Stand-in for the Facebook Audience Network SDK (old API); not the real library.
package com.facebook.ads;

public interface Ad {
	String getPlacementId();
	void loadAd();
	void destroy();
}
