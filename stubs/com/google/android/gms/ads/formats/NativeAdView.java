// Stand-in for the Google Mobile Ads SDK (play-services-ads, pre-20 API); not the real library.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

// Holds the asset views; a click on this view or its call-to-action view is an ad click.
public abstract class NativeAdView extends FrameLayout {
	final Map<String, View> assets = new HashMap<String, View>();
	private NativeAd nativeAd;

	public NativeAdView(Context context) {
		super(context);
	}

	public NativeAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNativeAd(NativeAd ad) {
		nativeAd = ad;
		OnClickListener click = ad == null ? null : new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (nativeAd != null) nativeAd.performClick();
			}
		};
		setOnClickListener(click);
		View cta = assets.get("cta");
		if (cta != null) cta.setOnClickListener(click);
	}

	public void setHeadlineView(View v) { assets.put("headline", v); }
	public void setBodyView(View v) { assets.put("body", v); }
	public void setImageView(View v) { assets.put("image", v); }
	public void setCallToActionView(View v) { assets.put("cta", v); }
}
