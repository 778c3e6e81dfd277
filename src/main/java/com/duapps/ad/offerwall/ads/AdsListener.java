package com.duapps.ad.offerwall.ads;

/**
 * Result of a DownloadAdsManager page request, delivered on the main looper.
 */
public interface AdsListener {
    void onAdsError();

    void onAdsArrival();
}
