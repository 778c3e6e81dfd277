/*
 * Wraps a Google interstitial and decides at show time, through AdShowController, whether to show
 * it or a game offer instead. The manager registers itself as the ad's listener, forwards each
 * event to the caller's optional listener, and on open marks the interstitial in ClickHandler as
 * the ad currently shown.
 */
package com.admob.mediation;

import android.app.Activity;

import com.admob.mediation.click.ClickHandler;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.games.MainSceneInterstitial;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.ref.WeakReference;

public class InterstitialAdManager extends AdListener {
    private InterstitialAd mInterstitialAd;
    private WeakReference<Activity> mActivityRef;
    private AdListener mAdListener;
    public InterstitialAdManager(Activity context, String unitId, AdListener listener) {

        mActivityRef = new WeakReference<>(context);
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(unitId);
        mAdListener = listener;
        mInterstitialAd.setAdListener(this);
    }


    public void loadAd(AdRequest adRequest) {
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Loads with a default request built with no options.
     */
    public void laodAd() {
        loadAd(new AdRequest.Builder().build());
    }

    public void show() {
        Activity activity = mActivityRef.get();
        // Each call advances AdShowController's shared counter, even when the ad turns out not to
        // be loaded.
        AdShowController.ShowType showType = AdShowController.getShowType(activity);
        if (showType == AdShowController.ShowType.SHOW_AD) {
            // With SHOW_AD and no loaded ad, nothing is shown and no callback follows.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        } else if (showType == AdShowController.ShowType.SHOW_GAME_OFFER) {
            MainSceneInterstitial.getInstance().show(activity);
        }
    }

    public boolean isLoaded() {
        return mInterstitialAd.isLoaded();
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        // The caller's listener is optional, so every forward checks it for null.
        if (mAdListener != null) {
            mAdListener.onAdClosed();
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        if (mAdListener != null) {
            mAdListener.onAdFailedToLoad(errorCode);
        }
    }

    @Override
    public void onAdLeftApplication() {
        if (mAdListener != null) {
            mAdListener.onAdLeftApplication();
        }
    }

    @Override
    public void onAdOpened() {
        ClickHandler clickHandler = ClickHandler.getInstance();
        LogHelper.i("PCHandler", "onInterstitialOpen");
        // Recorded before the caller's listener runs, so that listener already sees the
        // interstitial mode.
        clickHandler.currentShowAd = ClickHandler.Mode.INTERSITIAL;
        if (mAdListener != null) {
            mAdListener.onAdOpened();
        }
    }

    @Override
    public void onAdLoaded() {
        if (mAdListener != null) {
            mAdListener.onAdLoaded();
        }
    }

}
