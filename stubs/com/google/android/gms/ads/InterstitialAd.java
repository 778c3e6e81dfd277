// Stand-in for the Google Mobile Ads SDK (play-services-ads, pre-20 API); not the real library.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
	private AdListener listener;
	private String unitId;
	private boolean loaded;

	public InterstitialAd(Context context) {}

	public void setAdUnitId(String id) { unitId = id; }
	public void setAdListener(AdListener l) { listener = l; }
	public boolean isLoaded() { return loaded; }

	public void loadAd(AdRequest request) {
		AdRequest.postLoad(unitId, listener, new Runnable() {
			@Override
			public void run() { loaded = true; }
		});
	}

	// Opened, then closed, both posted; a show without a loaded ad does nothing.
	public void show() {
		if (!loaded) return;
		loaded = false;
		final AdListener l = listener;
		if (l == null) return;
		AdRequest.post(new Runnable() {
			@Override
			public void run() {
				l.onAdOpened();
				l.onAdClosed();
			}
		});
	}
}
