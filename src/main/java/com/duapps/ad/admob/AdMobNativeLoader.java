package com.duapps.ad.admob;

import android.content.Context;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Loads one AdMob native ad (app-install or content) of a unit id into an AdMobNativeAd. The
 * SDK tells a native ad's arrival only to the format listener, which then calls onAdLoaded.
 */
public final class AdMobNativeLoader {
	private AdMobNativeLoader() {
	}

	public static void load(Context context, String unitId, final AdMobNativeAd nativeAd, AdMobNativeAdListener listener) {
		nativeAd.listener = listener;
		final NativeAdBundle bundle = new NativeAdBundle();
		new AdLoader.Builder(context, unitId)
				.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
					@Override
					public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
						bundle.appInstallAd = ad;
						nativeAd.bindData(bundle);
						nativeAd.onAdLoaded();
					}
				})
				.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
					@Override
					public void onContentAdLoaded(NativeContentAd ad) {
						bundle.contentAd = ad;
						nativeAd.bindData(bundle);
						nativeAd.onAdLoaded();
					}
				})
				.withAdListener(nativeAd)
				.build()
				.loadAd(new AdRequest.Builder().build());
	}
}
