package com.duapps.ad;

import com.duapps.ad.entity.strategy.NativeAd;

/**
 * Hears the results and clicks of one ad source.
 */
public interface DuAdDataCallBack {
    void onAdError(AdError error);

    void onAdLoaded(NativeAd ad);

    void onAdClick();
}
