package com.duapps.ad.interstitial;

/**
 * Display and dismiss events of a Facebook interstitial wrapper.
 */
public interface InterstitialListener {
    void onDismissed();

    void onDisplayed();
}
