/*
 * Shows one interstitial for a pid from two sources, Admob and Facebook, each wrapped in a
 * strategy built in the constructor. load() takes a ready ad from either strategy and shows it
 * over the activity's window. With none ready, it starts a fetch and returns, so the caller calls
 * load() again once onInterstitialLoaded arrives. An Admob load error starts a Facebook fetch
 * through SourceCallBack. Open and close events reach the game's listener through per-source
 * callbacks that are attached just before showing.
 */
package com.duapps.ad;

import android.app.Activity;
import android.content.Context;

import com.duapps.ad.admobinterstitial.AdmobInterstitialStrategy;
import com.duapps.ad.admobinterstitial.AdmobInterstitialWrapper;
import com.duapps.ad.base.AdConfigManager;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.fbinterstitial.FbInterstitialStrategy;
import com.duapps.ad.fbinterstitial.FbInterstitialWrapper;
import com.duapps.ad.interstitial.InterstitialCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's interstitial for one pid: an Admob and a Facebook interstitial strategy with the
 * pid's unit ids from AdConfigManager. load() shows a ready ad, otherwise it fetches one from
 * Admob, then from Facebook when Admob has none.
 */
public class DuInterstitialAd {
    /**
     * Replaced by updateContext; load() registers the ad on this activity's decor view.
     */
    private Activity mActivity;
    private InterstitialListener mListener;
    private AdmobInterstitialStrategy mAdmobStrategy;
    private FbInterstitialStrategy mFbStrategy;
    /**
     * True only when the pid has an Admob unit id; it picks which strategy load() refreshes.
     */
    private boolean mHasAdmob;

    /** Hears one strategy; an Admob error asks Facebook, a Facebook error is the listener's. */
    private class SourceCallBack implements DuAdDataCallBack {
        /**
         * True for the Admob strategy's callback: its error starts a Facebook fetch instead of
         * reaching the listener, so only a Facebook failure is reported.
         */
        private final boolean mFallBackToFb;

        SourceCallBack(boolean fallBackToFb) {
            mFallBackToFb = fallBackToFb;
        }

        @Override
        public void onAdError(AdError error) {
            if (mFallBackToFb) {
                mFbStrategy.refresh(true);
            } else if (mListener != null) {
                mListener.onInterstitialFailed(error.getErrorCode());
            }
        }

        @Override
        public void onAdLoaded(NativeAd ad) {
            if (mListener != null) {
                mListener.onInterstitialLoaded();
            }
        }

        @Override
        public void onAdClick() {
            if (mListener != null) {
                mListener.onAdClicked();
            }
        }
    }

    private final InterstitialCallback mAdmobCallback = new InterstitialCallback() {
        @Override
        public void onAdClosed() {
            if (mListener != null) {
                mListener.onAdDismissed();
            }
        }

        @Override
        public void onAdOpened() {
            if (mListener != null) {
                mListener.onInterstitialPresent();
            }
        }
    };

    private final com.duapps.ad.interstitial.InterstitialListener mFbListener = new com.duapps.ad.interstitial.InterstitialListener() {
        @Override
        public void onDismissed() {
            if (mListener != null) {
                mListener.onAdDismissed();
            }
        }

        @Override
        public void onDisplayed() {
            if (mListener != null) {
                mListener.onInterstitialPresent();
            }
        }
    };

    public DuInterstitialAd(Activity activity, int pid) {
        mActivity = activity;
        Context context = activity.getApplicationContext();
        AdConfigManager config = AdConfigManager.getInstance(context);
        List<String> admobIds = new ArrayList<String>();
        String admobId = config.getAdmobId(pid);
        // getAdmobId returns "" for a pid without a unit, so the list stays empty and mHasAdmob
        // ends false.
        if (admobId.length() > 0) {
            admobIds.add(admobId);
        }
        mAdmobStrategy = new AdmobInterstitialStrategy(context, pid, 0, admobIds, admobId);
        mAdmobStrategy.setDataCallback(new SourceCallBack(true));
        // The last argument is the pid as text, e.g. "12" for pid 12.
        mFbStrategy = new FbInterstitialStrategy(context, pid, 0, config.getFacebookIds(pid),
                String.valueOf(pid));
        mFbStrategy.setDataCallback(new SourceCallBack(false));
        mHasAdmob = admobIds.size() > 0;
    }

    public void updateContext(Activity activity) {
        mActivity = activity;
    }

    public void setInterstitialListener(InterstitialListener listener) {
        mListener = listener;
    }

    public void load() {
        // A ready Admob ad is taken before a Facebook one.
        NativeAd ad = (NativeAd) mAdmobStrategy.pollAd();
        if (ad == null) {
            ad = (NativeAd) mFbStrategy.getAd();
        }
        if (ad == null) {
            // One source at a time, so no second ad waits to be shown right after the first.
            if (mHasAdmob) {
                mAdmobStrategy.refresh(true);
            } else {
                mFbStrategy.refresh(true);
            }
            return;
        }
        // The open and close callback goes on the wrapper of whichever source supplied the ad, so
        // dismiss and present events reach mListener; any ad that is not an Admob wrapper is
        // treated as a Facebook wrapper.
        if (ad instanceof AdmobInterstitialWrapper) {
            ((AdmobInterstitialWrapper) ad).interstitialListener = mAdmobCallback;
        } else {
            ((FbInterstitialWrapper) ad).listener = mFbListener;
        }
        // With a null activity, the ad is registered on a null view.
        ad.registerViewForInteraction(mActivity == null ? null : mActivity.getWindow().getDecorView());
    }
}
