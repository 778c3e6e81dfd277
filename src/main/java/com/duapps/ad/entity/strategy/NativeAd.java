/*
 * Common contract that every ad source implements, so display code can read text, images and
 * ratings and attach click handling to views without knowing where the ad came from.
 * registerViewForInteraction installs the source's click handling; in RatedNativeAd,
 * unregisterView and destroy both remove it. getRealData and getOrgAdData expose the underlying
 * source object, which AdSourceUtils inspects to tell AdMob formats apart.
 */
package com.duapps.ad.entity.strategy;

import android.view.View;

import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.DuClickCallback;
import com.duapps.ad.entity.video.DuVideoController;

import java.util.List;

/**
 * One ad of any source (ad server, Facebook, AdMob, interstitial wrappers).
 */
public interface NativeAd {
    boolean isValid();

    void registerViewForInteraction(View view);

    void registerViewForInteraction(View view, List<View> views);

    void unregisterView();

    String getId();

    String getAdCoverImageUrl();

    String getAdIconUrl();

    String getAdCallToAction();

    String getAdBody();

    String getAdSocialContext();

    String getAdSource();

    String getAdTitle();

    float getAdStarRating();

    int getInctRank();

    int getAdChannelType();

    void setProcessClickUrlCallback(DuClickCallback callback);

    Object getOrgAdData();

    String getSourceType();

    DuVideoController getVideoController();

    void setMobulaAdListener(DuAdDataCallBack callback);

    void destroy();

    Object getRealData();

    void setImpressionType(String impressionType);

    String getImpressionType();
}
