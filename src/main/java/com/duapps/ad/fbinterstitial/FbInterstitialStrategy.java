/*
 * Keeps a pool of loaded Facebook interstitial ads filled up to cacheSize and hands them out one
 * at a time. refresh works out the shortfall under the lock and posts a message to a private
 * background thread. handleMessage starts one SDK load per missing slot, taking placement ids in
 * rotation. The shared listener wraps each loaded ad and passes it to callback, which puts it at
 * the head of WrapperPool; callback counts every success or failure and ends the batch once all of
 * them are in. getAd takes the newest valid wrapper and makes it the target of later display,
 * click and dismiss events.
 */
package com.duapps.ad.fbinterstitial;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.admob.mediation.ClickTracker;
import com.duapps.ad.AdError;
import com.duapps.ad.base.RequestCallback;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.entity.strategy.AdStrategy;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.internal.utils.AppUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 预加载缓存FaceBook数据的托管类
 */
public class FbInterstitialStrategy extends AdStrategy implements Handler.Callback {

    private static final String TAG = "FbInterstitialStrategy";

    /**
     * Last ad created in handleMessage; onAdLoaded wraps this field rather than its ad argument.
     */
    private InterstitialAd interstitialAd;
    /**
     * Target number of valid cached ads; zero turns refresh into a no-op.
     */
    private int cacheSize;
    private WrapperPool pool = null;
    /**
     * Ids used in rotation through nextIndex; null or empty ends a batch with an error.
     */
    private List<String> placementIds;

    /**
     * Grows with every load request and is reduced modulo the list size at use, so it keeps
     * rotating across batches.
     */
    private int nextIndex = 0;

    /**
     * Loads expected in the current batch; while it or completedCount is nonzero, refresh starts
     * nothing new.
     */
    private int pendingCount = 0;
    /** 线程安全 **/
    private AtomicInteger completedCount = new AtomicInteger(0);
    /** Guards the batch counters across the caller, worker and SDK threads. */
    private final Lock lock = new ReentrantLock();

    /**
     * 用于向后台线程发送加载数据的命令
     **/
    private Handler handler;

    private InterstitialAdListener adListener;
    /**
     * Reset after each loadAd, so load and error reports measure from the latest request.
     */
    private long loadStartTime;//记录刷新广告的时间，用于统计刷新到data回调的时长

    /**
     * Tallies batch results: success adds to the pool, and both outcomes count toward
     * pendingCount.
     */
    private RequestCallback<FbInterstitialWrapper> callback;

    /** The wrapper that getAd handed out last, for its caller to show. */
    private FbInterstitialWrapper shownWrapper;

    /**
     * Each instance starts its own worker thread, so every load request runs off the caller's
     * thread.
     */
    private FbInterstitialStrategy(Context context, int sid, long waitTime, int cacheSize, List<String> placementIds, String placementId) {
        super(context, sid, waitTime, placementId);

        this.cacheSize = cacheSize;
        this.placementIds = placementIds;

        pool = new WrapperPool();
        HandlerThread workerThread = new HandlerThread("fbinterstitial", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        // The Handler uses this object as its Callback, so messages posted here run handleMessage
        // on the worker looper.
        handler = new Handler(workerThread.getLooper(), this);

        // One listener serves every InterstitialAd created in handleMessage. Dismiss, click and
        // display events go to shownWrapper, the one handed out to be shown.
        adListener = new InterstitialAdListener() {

            @Override
            public final void onInterstitialDismissed(Ad ad) {
                LogHelper.d(TAG, "onInterstitialDismissed");
                ClickTracker.TrackingTask.reportCloseEvent(mContext, "fbis", mSID);
                if (shownWrapper != null && shownWrapper.listener != null) {
                    shownWrapper.listener.onDismissed();
                }
            }

            @Override
            public final void onError(Ad ad, com.facebook.ads.AdError error) {
                LogHelper.d(TAG, "拉取FBInterstitial广告数据失败!, mSID = " + mSID + ",errorCode:" + error.getErrorCode() + ", PId = " + ad.getPlacementId() + Thread.currentThread());
                // Reports the failure with its elapsed time, counts it as a completed load through
                // onFail, then tells the data callback.
                ClickTracker.TrackingTask.reportAmiseEvent(mContext, mSID, error.getErrorCode(),(SystemClock.elapsedRealtime()-loadStartTime));
                callback.onFail(error.getErrorCode(), error.getErrorMessage());
                mDataCallBack.onAdError(new com.duapps.ad.AdError(error.getErrorCode(), "load fail"));
            }

            @Override
            public final void onAdLoaded(Ad ad) {
                // A missing ad is counted as a failure so the batch tally still reaches
                // pendingCount.
                if (interstitialAd == null) {
                    LogHelper.d(TAG, "拉取FBInterstitial广告数据失败, mInterstitialAd is NULL!" + ", mSID = " + mSID + Thread.currentThread());
                    ClickTracker.TrackingTask.reportAmiseEvent(mContext, mSID, 2001, (SystemClock.elapsedRealtime()-loadStartTime));
                    callback.onFail(3001, AdError.UNKNOW_ERROR.getErrorMessage());
                    return;
                }
                FbInterstitialWrapper wrapper = new FbInterstitialWrapper(mContext, mSID, interstitialAd);
                wrapper.setMobulaAdListener(mDataCallBack);
                // onSuccess pools the wrapper before mDataCallBack hears of it, so a getAd made
                // from that callback can already find it.
                callback.onSuccess(200, wrapper);
                LogHelper.d(TAG, "拉取FBInterstitial广告数据成功!, mSID = " + mSID);
                ClickTracker.TrackingTask.reportAmiseEvent(mContext, mSID, 200,(SystemClock.elapsedRealtime()-loadStartTime));
                mDataCallBack.onAdLoaded(wrapper);
            }

            @Override
            public final void onAdClicked(Ad ad) {
                LogHelper.d(TAG, "onAdClicked");
                // Clicks go to whichever wrapper getAd returned last; before the first getAd
                // nothing is reported.
                if (shownWrapper != null) {
                    if (shownWrapper.mobulaListener != null) {
                        shownWrapper.mobulaListener.onAdClick();
                    }
                    ClickTracker.TrackingTask.reportClick(shownWrapper.context, "fbis", shownWrapper.slotId);
                }
            }

            @Override
            public final void onLoggingImpression(Ad ad) {

            }

            @Override
            public final void onInterstitialDisplayed(Ad ad) {
                ClickTracker.TrackingTask.reportShowWithTypeStr(mContext, "fbis", mSID, null);
                if (shownWrapper != null && shownWrapper.listener != null) {
                    shownWrapper.listener.onDisplayed();
                }
            }
        };

        this.callback = new RequestCallback<FbInterstitialWrapper>() {

            @Override
            public final void onSuccess(int status, FbInterstitialWrapper data) {
                if (data == null) {
                    LogHelper.d(TAG, "onSuccess status: " + status + ", FBInterstitialWrapper is null!");
                    return;
                }

                LogHelper.d(TAG, "onSuccess status: " + status + ", FBInterstitialWrapper: " + data);
                // Skips a wrapper already pooled; adding at index 0 puts the newest at the head,
                // which takeFirst removes first.
                if (!pool.wrappers.contains(data)) {
                    synchronized (pool.wrappers) {
                        pool.wrappers.add(0, data);
                    }
                }

                mHasError = false;

                try{
                    lock.lock();
                    // With pendingCount 2, the first result makes the count 1 and the second makes
                    // it 2, which matches, so both counters reset and refresh may start a new
                    // batch.
                    if (completedCount.incrementAndGet() == pendingCount) {
                        mIsRefreshing = false;
                        pendingCount = 0;
                        completedCount.set(0);
                    }

                }
                finally{
                    lock.unlock();
                }


            }

            @Override
            public final void onStart() {
                LogHelper.d(TAG, "onStart");
            }

            @Override
            public final void onFail(int status, String msg) {
                LogHelper.i(TAG, "onFail status:" + status + ", msg: " + msg);
                // Marks the error and counts the result the same way onSuccess does, so failures
                // also close the batch.
                mHasError = true;

                try{
                    lock.lock();
                    if (completedCount.incrementAndGet() == pendingCount) {
                        mIsRefreshing = false;
                        pendingCount = 0;
                        completedCount.set(0);
                    }
                }
                finally{
                    lock.unlock();
                }

            }
        };
    }


    /**
     * Public entry point; the cache target is fixed at one ad.
     */
    public FbInterstitialStrategy(Context context, int sid, long waitTime, List<String> placementIds, String placementId) {
        this(context, sid, waitTime, 1, placementIds, placementId);
    }


    @Override
    public final int getCacheSize() {
        return cacheSize;
    }

    @Override
    public final void refresh(boolean force) {
        super.refresh(force);
        if (this.cacheSize == 0) {
            LogHelper.d(TAG, "refresh: cacheSize is zero");
            return;
        }

        // No batch starts while one is marked as running or the device has no network.
        if (mIsRefreshing || !AppUtils.isNetworkAvailable(this.mContext)) {
            LogHelper.d(TAG, "doRefresh: if (isRefreshing || !Utils.checkNetWork(mContext))");
            return;
        }

        try{
            lock.lock();
            // Either counter being nonzero means results from the last batch are still
            // outstanding.
            if (pendingCount != 0 || completedCount.intValue() != 0) {
                return;
            }

            // countValid also removes expired wrappers first; with cacheSize 3 and one valid ad,
            // two loads are requested.
            int pending = this.cacheSize - this.pool.countValid();
            if (pending <= 0) {
                return;
            }

            pendingCount=pending;
            Message message = this.handler.obtainMessage();
            // handleMessage acts only on this code, so the two must match.
            message.what = 1029;
            this.handler.sendMessage(message);
        }finally{
            lock.unlock();
        }

    }

    @Override
    public final Object getAd() {
        // Removes the returned ad from the pool; the next call gets a different one or null.
        return pollValidAd();
    }

    /**
     * Discards and releases expired wrappers from the head until it finds a valid one or the pool
     * is empty. Returns null when none is left and reports OK or FAIL either way.
     */
    private NativeAd pollValidAd() {
        FbInterstitialWrapper fbInterstitialWrapper = null;
        do {
            // Destroys the expired wrapper taken on the previous pass before taking the next one.
            if (fbInterstitialWrapper != null) {
                fbInterstitialWrapper.destroy();
            }
            fbInterstitialWrapper = pool.takeFirst();
            if (fbInterstitialWrapper == null) {
                break;
            }
        } while (!fbInterstitialWrapper.isValid());
        LogHelper.d(TAG, "上报获取fb插屏广告数据结果 SID = " + mSID);
        // Reports OK or FAIL depending on whether any valid ad was found.
        ClickTracker.TrackingTask.reportKeyedEvent(mContext, "fbisgr", fbInterstitialWrapper != null ? "OK" : "FAIL", mSID);
        if (fbInterstitialWrapper != null) {
            // A null result keeps the earlier shownWrapper as the event target.
            shownWrapper = fbInterstitialWrapper;
        }
        return fbInterstitialWrapper;
    }

    @Override
    public final int getCachedCount() {
        // Counting also prunes expired wrappers from the pool.
        return pool.countValid();
    }

    @Override
    public final void clearCache() {
        // Holding the list lock keeps other threads from adding or taking wrappers while they are
        // destroyed.
        synchronized (pool.wrappers) {
            for (FbInterstitialWrapper wrapper : pool.wrappers) {
                wrapper.destroy();
            }
            pool.wrappers.clear();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Other message codes are ignored but still reported as handled.
        if (msg.what != 1029) {
            return true;
        }
        mIsRefreshing = true;
        for (int i = 0; i < pendingCount; i++) {
            // Without ids the batch ends at once: counters reset, the refresh flag clears and an
            // error is recorded.
            if (placementIds == null || placementIds.size() == 0) {
                pendingCount = 0;
                mIsRefreshing = false;
                mHasError = true;

                completedCount.set(0);
                return true;
            }
            LogHelper.d(TAG, "开始拉取FBInterstitial广告数据 SID = " + mSID);


            // With three ids and nextIndex 4, index is 1 and nextIndex becomes 5.
            int index = (nextIndex++) % placementIds.size();
            String fbisId = placementIds.get(index);
            LogHelper.d(TAG, "FBInterstitial  DataSource FBInterstitialId = " + fbisId);

            // Without network the request fails at once through onFail, so it still counts toward
            // pendingCount.
            if (!AppUtils.isNetworkAvailable(this.mContext)) {

                callback.onFail(1000, AdError.NETWORK_ERROR.getErrorMessage());
                LogHelper.d(TAG, "doRefresh: if (!Utils.checkNetWork(mContext))");
            } else {
                LogHelper.d(TAG, "fbisId:" + fbisId);
                // Each iteration replaces the field; all ads share adListener.
                interstitialAd = new InterstitialAd(this.mContext, fbisId);
                interstitialAd.setAdListener(adListener);
                interstitialAd.loadAd();

                loadStartTime=SystemClock.elapsedRealtime();

                callback.onStart();
            }
        }
        return true;
    }
}
