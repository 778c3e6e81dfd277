package com.duapps.ad.list;

import android.content.Context;

import com.duapps.ad.AdError;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.list.cache.ChannelWaiter;
import com.duapps.ad.list.cache.INativeListRequest;
import com.duapps.ad.list.cache.NativeAdCache;

import java.util.List;

/**
 * Lists of ad-server ads for one pid, read from a NativeAdCache.
 */
public class DuNativeAdsManager implements INativeListRequest {
    /** How long loadList waits for the ad server before AdError.TIME_OUT_ERROR. */
    private static final long WAIT_TIME = 10 * 1000;

    private NativeAdCache mCache;
    private AdListArrivalListener mListener;

    // Hands results on to the listener set now, so none reach a destroyed manager's listener.
    private final AdListArrivalListener mArrivalListener = new AdListArrivalListener() {
        @Override
        public void onAdLoaded(List<NativeAd> ads) {
            if (mListener != null) {
                mListener.onAdLoaded(ads);
            }
        }

        @Override
        public void onAdError(AdError error) {
            if (mListener != null) {
                mListener.onAdError(error);
            }
        }
    };

    public DuNativeAdsManager(Context context, int pid, int count) {
        mCache = new NativeAdCache(context.getApplicationContext(), pid, WAIT_TIME, count);
    }

    @Override
    public void setListener(AdListArrivalListener listener) {
        mListener = listener;
    }

    @Override
    public void fillList() {
        mCache.refresh(true);
    }

    @Override
    public void loadList() {
        ChannelWaiter.load(mCache, mArrivalListener);
    }

    @Override
    public void clearCache() {
        mCache.clearCache();
    }

    public void destroy() {
        mListener = null;
        mCache.clearCache();
    }
}
