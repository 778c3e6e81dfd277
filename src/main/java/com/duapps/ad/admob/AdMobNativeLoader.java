package com.duapps.ad.admob;

import android.content.Context;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Loads one AdMob native ad (app-install or content) for a unit id into an AdMobNativeAd.
 */
public final class AdMobNativeLoader {
	private AdMobNativeLoader() {
	}

	public static AdMobNativeAd load(Context context, int placement, String impressionType, String unitId,
			AdMobNativeAdListener listener) {
		final AdMobNativeAd nativeAd = new AdMobNativeAd(context, placement, impressionType);
		nativeAd.listener = listener;
		final NativeAdBundle bundle = new NativeAdBundle();
		new AdLoader.Builder(context, unitId)
				.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
					@Override
					public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
						bundle.appInstallAd = ad;
						nativeAd.bindData(bundle);
					}
				})
				.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
					@Override
					public void onContentAdLoaded(NativeContentAd ad) {
						bundle.contentAd = ad;
						nativeAd.bindData(bundle);
					}
				})
				.withAdListener(nativeAd)
				.build()
				.loadAd(new AdRequest.Builder().build());
		return nativeAd;
	}
}
