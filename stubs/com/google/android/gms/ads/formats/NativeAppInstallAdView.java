// Stand-in for the Google Mobile Ads SDK (play-services-ads, pre-20 API); not the real library.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class NativeAppInstallAdView extends NativeAdView {
	public NativeAppInstallAdView(Context context) {
		super(context);
	}

	public NativeAppInstallAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIconView(View v) { assets.put("icon", v); }
	public void setStarRatingView(View v) { assets.put("rating", v); }
}
