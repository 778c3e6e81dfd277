package com.duapps.ad;

/**
 * Hears what happens to a DuNativeAd.
 */
public interface DuAdListener {
    void onAdLoaded(DuNativeAd nativeAd);

    void onError(DuNativeAd nativeAd, AdError error);

    void onClick(DuNativeAd nativeAd);
}
