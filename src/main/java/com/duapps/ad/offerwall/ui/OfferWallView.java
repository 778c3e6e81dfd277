/*
 * Callbacks OfferWallPresenter makes to its screen: loading, the ads of each page, the outcome
 * with its time cost and error code, and the end of ads.
 */
package com.duapps.ad.offerwall.ui;

import com.duapps.ad.entity.strategy.NativeAd;

import java.util.List;

/**
 * The screen that OfferWallPresenter drives.
 */
public interface OfferWallView {
    void showLoading(boolean needRefresh);

    void showAds(List<NativeAd> ads);

    void showNativeAds(List<NativeAd> ads);

    void onNativeAdsLoaded(int code, long timeCost);

    void onLoadSuccess(boolean needRefresh, long timeCost);

    void onLoadFailed(boolean needRefresh, int errorCode, long timeCost);

    void onNoMoreAds();
}
