package com.duapps.ad.interstitial;

/**
 * Open and close events of an Admob interstitial wrapper.
 */
public interface InterstitialCallback {
    void onAdClosed();

    void onAdOpened();
}
