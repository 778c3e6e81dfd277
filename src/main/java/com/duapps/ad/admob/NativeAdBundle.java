package com.duapps.ad.admob;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * The AdMob native ad an AdMobNativeAd shows: an app-install ad or a content ad.
 */
public class NativeAdBundle {
	public NativeAppInstallAd appInstallAd;
	public NativeContentAd contentAd;

	public boolean isAppInstallAd() {
		return appInstallAd != null;
	}

	public boolean isContentAd() {
		return contentAd != null;
	}
}
