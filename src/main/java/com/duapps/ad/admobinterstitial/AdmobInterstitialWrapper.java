/*
 * Wraps one loaded Google Mobile Ads InterstitialAd so it can be served through the NativeAd
 * interface. Showing the ad happens in registerViewForInteraction, which ignores the view and
 * calls show on the interstitial. The ad counts as valid for 30 minutes from construction, and the
 * strategy's cache uses that to drop stale entries. Most content getters return null or fixed
 * values. The strategy's ad listener reads the context, sid, interstitialListener and dataCallback
 * fields to forward open, close and click events.
 */
package com.duapps.ad.admobinterstitial;

import android.content.Context;
import android.view.View;

import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.DuClickCallback;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.entity.video.DuVideoController;
import com.duapps.ad.interstitial.InterstitialCallback;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

public final class AdmobInterstitialWrapper implements NativeAd {
    Context context;
    public InterstitialCallback interstitialListener;
    private InterstitialAd interstitialAd;
    int sid;
    DuAdDataCallBack dataCallback;
    /**
     * Wall-clock time at construction, which isValid measures against.
     */
    private long createTime = System.currentTimeMillis();

    public AdmobInterstitialWrapper(Context context, int sid, InterstitialAd interstitialAd) {
        this.context = context;
        this.interstitialAd = interstitialAd;
        this.sid = sid;
    }

    /** A loaded ad stays usable for 30 minutes. */
    @Override
    public final boolean isValid() {
        // Created at time t, the ad is still valid at t plus 1,800,000 ms and invalid one
        // millisecond later.
        return System.currentTimeMillis() - createTime <= 1800000L;
    }

    @Override
    public final void registerViewForInteraction(View view) {
        registerViewForInteraction(view, null);
    }

    @Override
    public final void registerViewForInteraction(View view, List<View> views) {
        // The view and views are not used; the interstitial is shown only if it has finished
        // loading, and otherwise the call does nothing.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public final void destroy() {

    }

    @Override
    public final void setProcessClickUrlCallback(DuClickCallback duClickCallback) {

    }

    @Override
    public final String getSourceType() {
        return "admobis";
    }

    @Override public final String getAdBody() {
        return null;
    }

    @Override public final String getId() {
        return null;
    }

    @Override public final float getAdStarRating() {
        return 4.5F;
    }

    @Override public final String getAdCallToAction() {
        return null;
    }

    @Override public final String getAdSource() {
        return "admobis";
    }

    @Override public final String getAdTitle() {
        return null;
    }

    @Override public final String getAdIconUrl() {
        return null;
    }

    @Override public final String getAdCoverImageUrl() {
        return null;
    }

    @Override public final int getInctRank() {
        return -1;
    }

    @Override public final Object getOrgAdData() {
        return null;
    }

    @Override public final void setImpressionType(String impressionType) {
    }

    @Override public final String getAdSocialContext() {
        return null;
    }

    @Override public final void unregisterView() {

    }

    @Override public final DuVideoController getVideoController() {
        return null;
    }

    @Override public final String getImpressionType() {
        return null;
    }

    @Override public final int getAdChannelType() {
        return 14;
    }

    @Override
    public final void setMobulaAdListener(DuAdDataCallBack duAdDataCallBack) {
        // The stored callback receives onAdClick when the strategy's listener sees the user leave
        // the application.
        this.dataCallback = duAdDataCallBack;
    }

    /**
     * Exposes the underlying InterstitialAd to callers that need the raw object.
     */
    @Override public final Object getRealData() {
        return this.interstitialAd;
    }
}
