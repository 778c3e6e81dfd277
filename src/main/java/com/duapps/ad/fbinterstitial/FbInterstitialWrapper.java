/*
 * Adapts one loaded Facebook interstitial to the NativeAd interface used by the strategy's pool.
 * Creation time sets a 30-minute validity window, and registerViewForInteraction shows the ad.
 * Most text and image getters return null or fixed values. The strategy reads context, slotId,
 * mobulaListener and listener directly to route click, display and dismiss events.
 */
package com.duapps.ad.fbinterstitial;

import android.content.Context;
import android.view.View;

import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.DuClickCallback;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.entity.video.DuVideoController;
import com.duapps.ad.interstitial.InterstitialListener;
import com.facebook.ads.InterstitialAd;

import java.util.List;

/**
 * FBInterstitial的被托管类.
 */
public final class FbInterstitialWrapper implements NativeAd {

    private InterstitialAd interstitialAd;
    // 创建时间
    private long createTime;

    /**
     * Read by the strategy when it reports a click.
     */
    int slotId;
    Context context;

    /**
     * mobula广告监听者
     **/
    DuAdDataCallBack mobulaListener;
    /**
     * 广告展示和关闭监听
     */
    public InterstitialListener listener;

    public FbInterstitialWrapper(Context context, int slotId, InterstitialAd interstitialAd) {
        this.createTime = System.currentTimeMillis();
        this.context = context;
        this.interstitialAd = interstitialAd;
        this.slotId = slotId;
    }

    @Override
    public final boolean isValid() {
        // 1800000 ms is 30 minutes; a wrapper exactly that old still counts as valid.
        return System.currentTimeMillis() - createTime <= 1800000;
    }

    @Override
    public final void registerViewForInteraction(View view) {
        registerViewForInteraction(view, null);
    }

    @Override
    public final void registerViewForInteraction(View view, List<View> views) {
        // The view arguments are ignored; the ad is shown only if the SDK reports it loaded,
        // otherwise nothing happens.
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public final void unregisterView() {

    }

    @Override
    public final int getAdChannelType() {
        return 17;
    }

    @Override
    public final String getId() {
        return null;
    }

    @Override
    public final String getSourceType() {
        // The same tag the strategy uses in its close, click and show reports.
        return "fbis";
    }


    @Override
    public final String getAdIconUrl() {
        return null;
    }

    @Override
    public final String getAdCoverImageUrl() {
        return null;
    }

    @Override
    public final String getAdTitle() {
        return null;
    }

    @Override
    public final String getAdBody() {
        return null;
    }

    @Override
    public final float getAdStarRating() {
        // A fixed rating, since an interstitial carries none.
        return 4.5f;
    }

    @Override
    public final String getAdCallToAction() {
        return null;
    }

    @Override
    public final String getAdSocialContext() {
        return null;
    }

    @Override
    public final String getAdSource() {
        return "fbis";
    }

    @Override
    public final DuVideoController getVideoController() {
        return null;
    }

    @Override
    public final void destroy() {
        // Releases the SDK ad; the pool calls this when it drops expired or cleared wrappers.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    @Override
    public final Object getOrgAdData() {
        return null;
    }

    @Override
    public final String getImpressionType() {
        return null;
    }

    @Override
    public final void setImpressionType(String impressionType) {

    }

    @Override
    public final void setMobulaAdListener(DuAdDataCallBack adDataCallBack) {
        this.mobulaListener = adDataCallBack;
    }

    @Override
    public final void setProcessClickUrlCallback(DuClickCallback clickUrlCallback) {

    }

    @Override
    public final int getInctRank() {
        return -1;
    }


    @Override
    public final Object getRealData() {
        // Exposes the raw SDK ad object for callers that need it.
        return interstitialAd;
    }

}
