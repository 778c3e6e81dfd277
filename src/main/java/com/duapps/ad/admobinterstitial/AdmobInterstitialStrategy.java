/*
 * Keeps a small cache of loaded Google Mobile Ads interstitials for one sid and hands them out as
 * NativeAd objects. refresh works out how many cache slots are missing and posts message 1001 to a
 * main-looper handler. The handler starts one InterstitialAd load per missing slot, rotating
 * through the ad unit ids. Each load result reaches the shared callback, which puts successful
 * wrappers at the front of the CacheQueue and counts finished loads. When that count reaches
 * pendingCount, the cycle ends and the counters reset, so the next refresh can start. pollAd
 * drains the queue from the front and skips expired entries.
 */
package com.duapps.ad.admobinterstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.admob.mediation.ClickTracker;
import com.duapps.ad.AdError;
import com.duapps.ad.base.RequestCallback;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.entity.strategy.BaseCacheManager;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.internal.utils.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AdmobInterstitialStrategy extends BaseCacheManager {
    static final String TAG = "AdmobInterstitialStrategy";
    InterstitialAd interstitialAd;
    /**
     * Set just after loadAd is called; the listener reports load latency as elapsedRealtime minus
     * this value.
     */
    long loadStartTime;
    private CacheQueue cacheQueue = null;
    /**
     * Keeps growing across refresh cycles so the rotation over ad unit ids carries on where the
     * previous cycle stopped.
     */
    int nextIndex = 0;

    RequestCallback<AdmobInterstitialWrapper> callback;
    private Handler handler;
    List<String> dataSourceIds;
    /**
     * Number of loads requested in the current cycle; while it is nonzero, refresh will not start
     * another cycle.
     */
    int pendingCount = 0;

    /**
     * Counts loads of the current cycle that have reported success or failure, compared against
     * pendingCount to close the cycle.
     */
    AtomicInteger finishedCount = new AtomicInteger(0);

    private int cacheSize;

    @Override
    public final Object pollAd() {
        return nextAd();
    }

    public AdmobInterstitialStrategy(Context context,
            final int sid,
            long waitTime,
            List<String> adUnitIds,
            String placementId) {
        // The public constructor always uses a cache size of 1.
        this(context, sid, waitTime, 1, adUnitIds, placementId);
    }

    private AdmobInterstitialStrategy(Context context,
            final int sid,
            long waitTime,
            final int cacheSize,
            List<String> adUnitIds,
            String placementId) {
        super(context, sid, waitTime, placementId);
        callback = new RequestCallback<AdmobInterstitialWrapper>() {
            @Override
            public final void onSuccess(int statusCode, AdmobInterstitialWrapper wrapper) {
                if (wrapper != null) {
                    LogHelper.d(TAG, "onSuccess status: " + statusCode + ", AdmobInterstitialWrapper: " + wrapper);
                    // The contains check keeps the same wrapper from being queued twice; inserting
                    // at index 0 means poll, which removes index 0, serves the newest ad first.
                    if (!cacheQueue.entries.contains(wrapper)) {
                        synchronized (cacheQueue.entries) {
                            cacheQueue.entries.add(0, wrapper);
                        }
                    }
                } else {
                    LogHelper.d(TAG, "onSuccess status: " + statusCode + ", AdmobInterstitialWrapper is null!");
                    // A null wrapper returns before finishedCount is incremented.
                    return;
                }
                isLastRefreshSuccess = false;
                Lock lock = new ReentrantLock();
                try {
                    lock.lock();
                    // With pendingCount 2, the first result makes the count 1 and the second makes
                    // it 2, which equals pendingCount, so refreshing ends and both counters return
                    // to zero.
                    if (finishedCount.incrementAndGet() == pendingCount) {
                        isRefreshing = false;
                        pendingCount = 0;
                        finishedCount.set(0);
                    }
                } finally {
                    lock.unlock();
                }
            }

            @Override
            public final void onStart() {
                LogHelper.d(TAG, "onStart");
            }

            @Override
            public final void onFail(int errorCode, String message) {
                LogHelper.i(TAG, "onFail status:" + errorCode + ", msg: " + message);
                isLastRefreshSuccess = true;
                Lock lock = new ReentrantLock();
                try {
                    lock.lock();
                    // Failures count toward finishing the cycle the same way successes do, so a
                    // cycle always ends once every slot has reported.
                    if (finishedCount.incrementAndGet() == pendingCount) {
                        isRefreshing = false;
                        pendingCount = 0;
                        finishedCount.set(0);
                    }
                } finally {
                    lock.unlock();
                }
            }
        };
        // Loads one ad for each pending slot, cycling through the ad unit ids.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public final void handleMessage(Message message) {
                // Only message 1001, posted by refresh, triggers loading, and the loads run on the
                // main looper.
                if (message.what == 1001) {
                    isRefreshing = true;
                    for (int i = 0; i < pendingCount; i++) {
                        // With no ad unit ids, the whole cycle is abandoned and every counter is
                        // reset so that a later refresh is not blocked.
                        if (dataSourceIds == null || dataSourceIds.size() == 0) {
                            pendingCount = 0;
                            isRefreshing = false;
                            isLastRefreshSuccess = true;
                            finishedCount.set(0);
                            return;
                        }

                        LogHelper.d(TAG, "开始拉取AdmobInterstitial广告数据 SID = " + mSid);
                        // With 3 ids and nextIndex 4, this picks index 1 and leaves nextIndex at
                        // 5.
                        int realIndex = nextIndex++ % dataSourceIds.size();
                        String adUnitId = dataSourceIds.get(realIndex);
                        LogHelper.d(TAG, "AdmobInterstitial  DataSource  AdmobInterstitialId = " + adUnitId);

                        callback.onStart();
                        // When offline, the slot is reported through onFail with 1000, so it still
                        // counts toward ending the cycle.
                        if (AppUtils.isNetworkAvailable(mContext)) {
                            LogHelper.d(TAG, "amisId:" + adUnitId);
                            interstitialAd = new InterstitialAd(mContext);
                            interstitialAd.setAdUnitId(adUnitId);
                            interstitialAd.setAdListener(new AdListener() {
                                // Stays null until this listener's ad loads, so open and close
                                // events are forwarded to the wrapper's listener only after a
                                // successful load.
                                private AdmobInterstitialWrapper adWrapper = null;

                                @Override
                                public final void onAdClosed() {
                                    LogHelper.d(TAG, "onAdClosed");
                                    // The close event is reported even when no wrapper exists yet.
                                    ClickTracker.TrackingTask.reportCloseEvent(mContext, "admobis", mSid);
                                    if (adWrapper != null) {
                                        if (adWrapper.interstitialListener != null) {
                                            adWrapper.interstitialListener.onAdClosed();
                                        }
                                    }
                                }

                                @Override
                                public final void onAdFailedToLoad(int errorCode) {
                                    LogHelper.d(TAG, "拉取AdmobInterstitial广告数据失败!, mSID = " + mSid + ",errorCode:" + errorCode);
                                    ClickTracker.TrackingTask.reportAmiseEvent(mContext, mSid, errorCode, SystemClock.elapsedRealtime() - loadStartTime);
                                    callback.onFail(errorCode, String.valueOf(errorCode));
                                    // A load failure goes both to the cache callback, for cycle
                                    // counting, and to the outer ad listener.
                                    mAdListener.onAdError(new AdError(errorCode, "load fail"));
                                }

                                @Override
                                public final void onAdLoaded() {
                                    // A null field ends the slot as a failure through
                                    // callback.onFail, so the cycle count still advances.
                                    if (interstitialAd == null) {
                                        LogHelper.d(TAG, "拉取AdmobInterstitial广告数据失败, mInterstitialAd is NULL!, mSID = " + mSid);
                                        ClickTracker.TrackingTask.reportAmiseEvent(mContext, mSid, 2001, SystemClock.elapsedRealtime() - loadStartTime);
                                        callback.onFail(3001, AdError.UNKNOW_ERROR.getErrorMessage());
                                        return;
                                    }
                                    adWrapper = new AdmobInterstitialWrapper(mContext, mSid, interstitialAd);
                                    // Attaching the outer listener as the wrapper's data callback
                                    // lets onAdLeftApplication forward clicks to it.
                                    adWrapper.setMobulaAdListener(mAdListener);
                                    // The ad is cached through onSuccess before the outer listener
                                    // hears of it.
                                    callback.onSuccess(200, adWrapper);
                                    LogHelper.d(TAG, "拉取AdmobInterstitial广告数据成功!, mSID = " + mSid);
                                    ClickTracker.TrackingTask.reportAmiseEvent(mContext, mSid, 200, SystemClock.elapsedRealtime()
                                            - loadStartTime);
                                    mAdListener.onAdLoaded(adWrapper);
                                }

                                @Override
                                public final void onAdOpened() {
                                    LogHelper.d(TAG, "onAdmobInterstitialClicked: AdmobInterstitialCacheManager onAdOpened()");
                                    ClickTracker.TrackingTask.reportShowWithTypeStr(mContext, "admobis", mSid, null);
                                    if (adWrapper != null) {
                                        if (adWrapper.interstitialListener != null) {
                                            adWrapper.interstitialListener.onAdOpened();
                                        }
                                    }
                                }

                                @Override
                                public final void onAdLeftApplication() {
                                    LogHelper.d(TAG, "onAdLeftApplication--click");
                                    if (adWrapper != null) {
                                        if (adWrapper.dataCallback != null) {
                                            adWrapper.dataCallback.onAdClick();
                                        }
                                        ClickTracker.TrackingTask.reportAdmobIs(adWrapper.context, adWrapper.sid);
                                    }
                                }
                            });

                            AdRequest adRequest = new AdRequest.Builder().build();
                            interstitialAd.loadAd(adRequest);
                            loadStartTime = SystemClock.elapsedRealtime();

                            callback.onStart();
                        } else {
                            callback.onFail(1000, AdError.NETWORK_ERROR.getErrorMessage());
                            LogHelper.d(TAG, "doRefresh: if (!Utils.checkNetWork(mContext))");
                        }
                    }
                }
            }
        };

        this.cacheSize = cacheSize;
        this.dataSourceIds = adUnitIds;
        this.cacheQueue = new CacheQueue();
    }

    @Override
    public final int getCacheSize() {
        return cacheSize;
    }

    @Override
    public final void refresh(boolean force) {
        super.refresh(force);
        // A cache size of zero turns refreshing off entirely.
        if (cacheSize == 0) {
            LogHelper.d(TAG, "refresh: cacheSize is zero");
            return;
        }
        // A new cycle starts only when none is running and the network is available; otherwise the
        // method falls through to the log line.
        if (!isRefreshing && AppUtils.isNetworkAvailable(mContext)) {
            Lock lock = new ReentrantLock();
            try {
                lock.lock();
                // Leftover counts mean results from an earlier cycle are still outstanding, so
                // this call does nothing.
                if (pendingCount != 0 || finishedCount.intValue() != 0) {
                    return;
                }
                // countValid also drops expired ads. With cacheSize 1 and one valid ad, size is 0
                // and nothing is loaded; with none valid, one load is requested.
                int size = cacheSize - cacheQueue.countValid();
                if (size > 0) {
                    pendingCount = size;
                    Message message = handler.obtainMessage();
                    message.what = 1001;
                    handler.sendMessage(message);
                    return;
                }
                return;
            } finally {
                lock.unlock();
            }
        }
        LogHelper.d(TAG, "doRefresh: if (isRefreshing || !Utils.checkNetWork(mContext))");
    }

    private NativeAd nextAd() {
        AdmobInterstitialWrapper admob;
        // Expired ads are polled and discarded until a valid one turns up or the queue is empty,
        // in which case null is returned.
        do {
            admob = cacheQueue.poll();
        } while (admob != null && !admob.isValid());
        LogHelper.d(TAG, "上报获取admob插屏广告数据结果 SID = " + mSid);
        // Each call reports whether an ad was obtained, as OK or FAIL.
        ClickTracker.TrackingTask.reportKeyedEvent(mContext, "amisgr", admob == null ? "FAIL" : "OK", mSid);
        return admob;
    }

    @Override
    public final int getValidCount() {
        return cacheQueue.countValid();
    }

    @Override
    public final void clearCache() {
        // Locks the list itself so clearing cannot interleave with countValid or poll, which hold
        // the same monitor.
        synchronized (cacheQueue.entries) {
            cacheQueue.entries.clear();
        }
    }
}
