package com.duapps.ad;

/**
 * Hears what happens to a DuInterstitialAd.
 */
public interface InterstitialListener {
    void onAdClicked();

    void onAdDismissed();

    void onInterstitialPresent();

    void onInterstitialFailed(int errorCode);

    void onInterstitialLoaded();
}
