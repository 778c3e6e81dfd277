package com.duapps.ad.list;

import com.duapps.ad.AdError;
import com.duapps.ad.entity.strategy.NativeAd;

import java.util.List;

/**
 * Hears the result of a request for a list of ads.
 */
public interface AdListArrivalListener {
    void onAdLoaded(List<NativeAd> ads);

    void onAdError(AdError error);
}
