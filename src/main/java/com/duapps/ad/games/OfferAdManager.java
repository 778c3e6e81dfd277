/*
 * Keeps a list of ready game offers for the settings' game-offer pid, filled by loading a
 * NativeAdCache through ChannelWaiter. preload starts at most one load at a time. When a load
 * ends, it moves the loaded ads out of the cache into the ready list and tells offerListener.
 * Callers read the list with getReadyAds or take its head with consumeAd, which starts a new
 * preload once the list is empty. The ready list is guarded by its own lock.
 */
package com.duapps.ad.games;

import android.content.Context;

import com.duapps.ad.AdError;
import com.duapps.ad.base.AdConfigManager;
import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.list.AdListArrivalListener;
import com.duapps.ad.list.cache.ChannelWaiter;
import com.duapps.ad.list.cache.NativeAdCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Game offers (recommended games) of the settings' game-offer pid, loaded from the ad server.
 */
public class OfferAdManager {
    /**
     * A 10 s wait, in ms, passed to the cache, with room for five offers.
     */
    private static final long WAIT_TIME = 10 * 1000;
    private static final int CACHE_SIZE = 5;
    private static OfferAdManager sInstance;

    /**
     * Told once each preload ends, whether or not an offer is ready.
     */
    public OfferListener offerListener;
    private final NativeAdCache mCache;
    private final List<NativeAd> mReadyAds = new ArrayList<NativeAd>();
    private boolean mIsLoading;

    public interface OfferListener {
        void onOfferLoaded();
    }

    public static synchronized OfferAdManager getInstance() {
        if (sInstance == null) {
            sInstance = new OfferAdManager(DuAdNetwork.getContext());
        }
        return sInstance;
    }

    private OfferAdManager(Context context) {
        mCache = new NativeAdCache(context, AdConfigManager.getInstance(context).gameOfferPid, WAIT_TIME, CACHE_SIZE);
    }

    public void preload() {
        // When offers are already ready, no load starts and the listener hears at once, on the
        // calling thread.
        if (getReadyAd() != null) {
            notifyLoaded();
            return;
        }
        // A second preload during a load is dropped; its caller learns the result through the same
        // listener when the running load ends.
        if (mIsLoading) {
            return;
        }
        mIsLoading = true;
        ChannelWaiter.load(mCache, new AdListArrivalListener() {
            @Override
            public void onAdLoaded(List<NativeAd> ads) {
                mIsLoading = false;
                // The ads move here, so the cache requests new ones on the next preload.
                mCache.clearCache();
                synchronized (mReadyAds) {
                    mReadyAds.addAll(ads);
                }
                notifyLoaded();
            }

            @Override
            public void onAdError(AdError error) {
                mIsLoading = false;
                notifyLoaded();
            }
        });
    }

    private void notifyLoaded() {
        if (offerListener != null) {
            offerListener.onOfferLoaded();
        }
    }

    /**
     * The ready offers, oldest first; none is taken.
     */
    public List<NativeAd> getReadyAds() {
        synchronized (mReadyAds) {
            for (Iterator<NativeAd> it = mReadyAds.iterator(); it.hasNext(); ) {
                NativeAd ad = it.next();
                // Offers that have turned invalid are pruned here, so every read of the list also
                // cleans it.
                if (ad == null || !ad.isValid()) {
                    it.remove();
                }
            }
            return new ArrayList<NativeAd>(mReadyAds);
        }
    }

    public NativeAd getReadyAd() {
        List<NativeAd> ads = getReadyAds();
        return ads.isEmpty() ? null : ads.get(0);
    }

    /**
     * Takes the first ready offer; preloads when none is left.
     */
    public NativeAd consumeAd() {
        NativeAd ad = getReadyAd();
        synchronized (mReadyAds) {
            // When nothing is ready, ad is null; removing null leaves the list unchanged, and null
            // is returned after a preload starts.
            mReadyAds.remove(ad);
        }
        // For example, with two offers ready, the first call returns one and loads nothing; the
        // second empties the list and starts a preload.
        if (getReadyAd() == null) {
            preload();
        }
        return ad;
    }
}
