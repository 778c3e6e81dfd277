// Stand-in for the Facebook Audience Network SDK (old API); not the real library.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
	private final String placementId;
	private InterstitialAdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	@Override public String getPlacementId() { return placementId; }
	public void setAdListener(InterstitialAdListener l) { listener = l; }
	public boolean isAdLoaded() { return loaded; }

	@Override
	public void loadAd() {
		AdError.postLoad(this, listener, new Runnable() {
			@Override
			public void run() { loaded = true; }
		});
	}

	// Displayed, then dismissed, posted; false without a loaded ad.
	public boolean show() {
		if (!loaded) return false;
		loaded = false;
		final InterstitialAdListener l = listener;
		if (l != null) {
			AdError.post(new Runnable() {
				@Override
				public void run() {
					l.onInterstitialDisplayed(InterstitialAd.this);
					l.onInterstitialDismissed(InterstitialAd.this);
				}
			});
		}
		return true;
	}

	@Override
	public void destroy() {
		listener = null;
		loaded = false;
	}
}
