// Stand-in for the Google Mobile Ads SDK (play-services-ads, pre-20 API); not the real library.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;
import java.util.List;

// Texts derived from the unit id; no images, no logo.
public class NativeContentAd extends NativeAd {
	private final String unitId;

	public NativeContentAd(String unitId, AdListener listener) {
		super(listener);
		this.unitId = unitId;
	}

	public List<NativeAd.Image> getImages() { return new ArrayList<NativeAd.Image>(); }
	public NativeAd.Image getLogo() { return null; }
	public CharSequence getHeadline() { return unitId + " headline"; }
	public CharSequence getBody() { return unitId + " body"; }
	public CharSequence getCallToAction() { return "Open"; }

	public interface OnContentAdLoadedListener {
		void onContentAdLoaded(NativeContentAd ad);
	}
}
