/*
 * Classifies the ad wrapped by a DuNativeAd by its source tag and, for AdMob, by the
 * NativeAdBundle it carries, so splash code can pick a layout. Every check answers false for a
 * null ad or a missing real source.
 */
package com.duapps.ad.internal.utils;

import com.duapps.ad.DuNativeAd;
import com.duapps.ad.admob.NativeAdBundle;
import com.duapps.ad.entity.strategy.NativeAd;

/**
 * Tells the source of the ad a DuNativeAd holds, for the splash's layouts.
 */
public final class AdSourceUtils {
    private AdSourceUtils() {
    }

    public static boolean isFacebookAd(DuNativeAd ad) {
        NativeAd real = ad == null ? null : ad.getRealSource();
        return real != null && "fb".equals(real.getAdSource());
    }

    public static boolean isAdmobInstallAd(DuNativeAd ad) {
        NativeAdBundle bundle = admobBundle(ad);
        return bundle != null && bundle.isAppInstallAd();
    }

    public static boolean isAdmobContentAd(DuNativeAd ad) {
        NativeAdBundle bundle = admobBundle(ad);
        return bundle != null && bundle.isContentAd();
    }

    private static NativeAdBundle admobBundle(DuNativeAd ad) {
        NativeAd real = ad == null ? null : ad.getRealSource();
        // The source tag alone is not enough: the real data must also be a NativeAdBundle before
        // the cast below.
        if (real == null || !"admob".equals(real.getAdSource()) || !(real.getRealData() instanceof NativeAdBundle)) {
            return null;
        }
        return (NativeAdBundle) real.getRealData();
    }
}
