// Stand-in for the Google Mobile Ads SDK (play-services-ads, pre-20 API); not the real library.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;

public abstract class NativeAd {
	private final AdListener listener;

	NativeAd(AdListener listener) {
		this.listener = listener;
	}

	// A click on a view showing this ad: clicked, opened, left application.
	void performClick() {
		if (listener == null) return;
		listener.onAdClicked();
		listener.onAdOpened();
		listener.onAdLeftApplication();
	}

	public abstract static class Image {
		public abstract Drawable getDrawable();
		public abstract Uri getUri();
	}
}
