/*
 * Starts a cache refresh and then checks the cache every 100 ms on the main looper, so the
 * listener is called on the main thread. Each check either reports once and stops or reposts
 * itself, so a load ends in exactly one callback. A finished refresh is tested before the
 * deadline, so a refresh that ends late still delivers its ads.
 */
package com.duapps.ad.list.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.duapps.ad.AdError;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.list.AdListArrivalListener;

import java.util.List;

/**
 * Waits on the main looper for a NativeAdCache refresh to end and tells the listener: the ads,
 * NO_FILL / NETWORK_ERROR when it has none, TIME_OUT_ERROR past the cache's wait time.
 */
public final class ChannelWaiter {
    private static final long CHECK_INTERVAL_MS = 100;

    private ChannelWaiter() {
    }

    public static void load(final NativeAdCache cache, final AdListArrivalListener listener) {
        cache.refresh(true);
        final Handler handler = new Handler(Looper.getMainLooper());
        final long start = SystemClock.uptimeMillis();
        handler.postDelayed(new Runnable() {
            @SuppressWarnings("unchecked")
            @Override
            public void run() {
                if (!cache.isRefreshing()) {
                    if (cache.getValidCount() > 0) {
                        listener.onAdLoaded((List<NativeAd>) cache.poll());
                    } else {
                        listener.onAdError(cache.isError() ? AdError.NO_FILL : AdError.NETWORK_ERROR);
                    }
                } else if (SystemClock.uptimeMillis() - start >= cache.getWaitTime()) {
                    listener.onAdError(AdError.TIME_OUT_ERROR);
                } else {
                    // With the manager's wait time of 10000 ms, about 100 checks run before
                    // TIME_OUT_ERROR is reported.
                    handler.postDelayed(this, CHECK_INTERVAL_MS);
                }
            }
        }, CHECK_INTERVAL_MS);
    }
}
