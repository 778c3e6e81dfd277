/*
 * Drives the offer wall by running a paged list request through DownloadAdsManager and, when built
 * with a positive placeIndex, one extra native ad request through DuNativeAd. The two listener
 * fields receive the results, cancel the shared timeout message 1, clear isLoading and pass ads or
 * a failure code to OfferWallView. The Handler posts message 1 after 10 s as a timeout and message
 * 2 after 1 s when there is no network. When both paths fail, the isDLError and isNativeError
 * flags decide which callback reports the failure. release() detaches the listener and drops any
 * pending messages.
 */
package com.duapps.ad.offerwall;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuNativeAd;
import com.duapps.ad.base.AdConfigManager;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.entity.AdModel;
import com.duapps.ad.entity.RatedNativeAd;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.internal.utils.AppUtils;
import com.duapps.ad.offerwall.ads.AdsListener;
import com.duapps.ad.offerwall.ads.DownloadAdsManager;
import com.duapps.ad.offerwall.ui.OfferWallView;
import com.duapps.ad.tracker.AdTracker;
import com.duapps.ad.tracker.AdViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 激励墙控制中心，控制激励墙与广告拉取模块
 *
 */
public final class OfferWallPresenter implements Handler.Callback {
    /**
     * Set true by load() and passed to showLoading, onLoadSuccess and onLoadFailed; no code in
     * this class sets it false.
     */
    public boolean needRefresh = true;
    private int adPosition;//广告位
    private Context context;
    private Handler handler;

    /**
     * 本地广告数据加载管理器
     */
    private DownloadAdsManager adsManager;

    /**
     * 已加载的原生广告及原生广告加载器
     */
    private NativeAd nativeAd;
    private DuNativeAd nativeAdLoader;
    /**
     * True from the moment loadAds issues a list request until arrival, a reported error or the
     * timeout; while true, later loadAds calls return after the network check.
     */
    private boolean isLoading;
    /**
     * Written by loadAds with the type of the last request that went out; not read in this class.
     */
    public int pendingType;
    /**
     * Each request path sets its own flag on failure so the other path's callback can tell whether
     * both have failed.
     */
    private boolean isNativeError;
    private boolean isDLError;
    private boolean hasCachedAds;

    /**
     * 激励墙View
     */
    private OfferWallView offerWallView;
    /**
     * Reset by every loadAds call; every timing value sent to the view is the current time minus
     * this.
     */
    private long requestTime;

    /**
     * 原生广告补充请求位，true 需要补充
     */
    private boolean needFill;

    /**
     * 请求的原生广告平台位
     */
    private int placeIndex;

    /**
     * 原生广告加载监听器
     */
    private DuAdListener nativeAdListener = new DuAdListener() {
        @Override
        public void onAdLoaded(DuNativeAd nativeAd) {
            // Stored so the list callbacks can still show the ad if it arrives before the list.
            OfferWallPresenter.this.nativeAd = nativeAd.getRealSource();
            LogHelper.d("OfferWallPresenter2", "offerwall native ad onAdLoaded isLoading : " + isLoading + ", isDLError : " + isDLError + ", getAdSource : " + OfferWallPresenter.this.nativeAd.getAdSource());
            // If the list request has already finished, the ad is shown at once, but only for
            // source "fb" while a fill is pending; clearing needFill keeps it from being shown a
            // second time.
            if (!isLoading) {
                if (OfferWallPresenter.this.nativeAd != null && TextUtils.equals("fb", OfferWallPresenter.this.nativeAd.getAdSource()) && needFill) {
                    needFill = false;
                    handler.removeMessages(1);

                    List<NativeAd> adsList = new ArrayList<>();
                    adsList.add(OfferWallPresenter.this.nativeAd);
                    offerWallView.showNativeAds(adsList);
                }
            } else {
                // While the list request is still running nothing is shown here, because
                // onAdsArrival picks up the stored ad; the ad ends the load only if the list
                // request has already failed, and it is reported with code 5.
                if (isDLError) {
                    handler.removeMessages(1);
                    isLoading = false;

                    if (OfferWallPresenter.this.nativeAd != null && TextUtils.equals("fb", OfferWallPresenter.this.nativeAd.getAdSource()) && needFill) {
                        needFill = false;
                        handler.removeMessages(1);

                        List<NativeAd> adsList = new ArrayList<>();
                        adsList.add(OfferWallPresenter.this.nativeAd);
                        offerWallView.showNativeAds(adsList);
                    }

                    long timeCost = System.currentTimeMillis() - requestTime;
                    offerWallView.onNativeAdsLoaded(5, timeCost);
                }
            }
        }

        @Override
        public void onError(DuNativeAd nativeAd, AdError error) {
            LogHelper.d("OfferWallPresenter2", "offerwall native ad onError ErrorCode : " + error.getErrorCode() + ", ErrorMessage : " + error.getErrorMessage());
            // If the list request has also failed, both paths are exhausted, so the timeout is
            // cancelled and code 3 is reported; otherwise onAdsError reports later.
            isNativeError = true;
            if (isDLError) {
                handler.removeMessages(1);
                isLoading = false;
                reportFailed(3);
            }
        }

        @Override
        public void onClick(DuNativeAd nativeAd) {
            LogHelper.d("OfferWallPresenter2", "offerwall native ad onClick.");
        }
    };
    /**
     * dl请求结果监听器
     */
    private AdsListener adsListener = new AdsListener() {
        @Override
        public void onAdsError() {
            LogHelper.d("OfferWallPresenter2", "offerwall adlist onAdsError isNativeError : " + isNativeError + ", isNativeNeedFill : " + needFill);
            isDLError = true;
            // Code 4 is reported when the native path has also failed or is not pending (never
            // configured, or its ad was already shown).
            if (isNativeError || !needFill) {
                handler.removeMessages(1);
                isLoading = false;
                reportFailed(4);
            }

            // dl请求失败时，使用已加载的原生广告
            if (needFill && nativeAd != null) {
                handler.removeMessages(1);
                isLoading = false;

                if (OfferWallPresenter.this.nativeAd != null && TextUtils.equals("fb", OfferWallPresenter.this.nativeAd.getAdSource()) && needFill) {
                    needFill = false;
                    handler.removeMessages(1);

                    List<NativeAd> adsList = new ArrayList<>();
                    adsList.add(OfferWallPresenter.this.nativeAd);
                    offerWallView.showNativeAds(adsList);
                }

                long timeCost = System.currentTimeMillis() - requestTime;
                offerWallView.onNativeAdsLoaded(6, timeCost);
            }
        }

        @Override
        public void onAdsArrival() {
            LogHelper.d("OfferWallPresenter2", "offerwall adlist onAdsArrival mDLAdsManager.getValidCount() : " + adsManager.getValidCount());
            // Arrival ends the request, so the timeout is cancelled and isLoading is cleared
            // before dispatching.
            handler.removeMessages(1);
            isLoading = false;

            if (adsManager.getValidCount() > 0) {
                hasCachedAds = true;
                List<NativeAd> adList = adsManager.getValidAds();
                dispatchAds(adList);
            }

            // After the list ads, a held "fb" native ad that still needs filling is shown through
            // showNativeAds.
            if (nativeAd != null && TextUtils.equals("fb", nativeAd.getAdSource()) && needFill) {
                needFill = false;
                handler.removeMessages(1);

                List<NativeAd> adsList = new ArrayList<>();
                adsList.add(nativeAd);
                offerWallView.showNativeAds(adsList);
            }

            long timeCost = System.currentTimeMillis() - requestTime;
            // Reported as success even when no valid ads were left to dispatch.
            offerWallView.onLoadSuccess(needRefresh, timeCost);
        }

    };

    public OfferWallPresenter(int adPosition, OfferWallView offerWallView, Context context) {
        // A placeIndex of -1 creates no native loader, and needFill stays false.
        this(adPosition, -1, offerWallView, context);
    }

    /**
     * 初始化OfferWallPresenter
     * @param adPosition 广告位id
     * @param offerWallView 激励墙view
     * @param context   上下文
     */
    public OfferWallPresenter(int adPosition, int placeIndex, OfferWallView offerWallView, Context context) {
        this.adPosition = adPosition;
        this.placeIndex = placeIndex;
        this.context = context;
        this.offerWallView = offerWallView;
        handler = new Handler(this);

        // Only a positive placeIndex enables the extra native request; its placement id is looked
        // up by that same index in AdConfigManager.placementIds.
        if (placeIndex > 0) {
            needFill = true;
            List<String> placesList = new ArrayList<>(1);
            placesList.add(AdConfigManager.getInstance(context.getApplicationContext()).placementIds.get(placeIndex));
            nativeAdLoader = new DuNativeAd(context, placeIndex, placesList, 1, "offerwall");
            nativeAdLoader.setMobulaAdListener(nativeAdListener);
        }
    }

    /*
     * 获取首页广告数据
     */
    public void load() {
        // Both requests below share timeout message 1, so starting the native load re-arms the 10
        // 000 ms timer that loadAds just set. Without a network, loadAds queued message 2, which
        // ends the request, so no timer is armed.
        needRefresh = true;
        offerWallView.showLoading(needRefresh);
        loadAds(1);

        //原生广告加载
        if (needFill) {
            // Reset before each native load so a failure from an earlier round is not counted
            // against this one.
            isNativeError = false;
            nativeAdLoader.load();
            if (!handler.hasMessages(2)) {
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 10 * 1000);
            }
        }
    }

    /*
     * 获取广告数据
     * @param type 1:首次加载, 2:加载更多
     */
    public void loadAds(int type) {
        requestTime = System.currentTimeMillis();

        // With no network no request starts; message 2 reports code 1 after 1 s, and requestTime
        // has already been reset.
        if (!AppUtils.isNetworkAvailable(context.getApplicationContext())) {
            handler.sendEmptyMessageDelayed(2, 1000);
            return;
        }

        // A request in flight turns later calls into no-ops, including load-more calls.
        if (isLoading) {
            return;
        }
        if (adsManager == null) {
            adsManager = new DownloadAdsManager(adPosition, context, adsListener);
        }

        //判断是否有更多了
        boolean hasMore = true;
        // Example: total 45 and pageSize 20 give 45/20 = 2 with remainder 5, so 3 pages; at
        // pageIndex 3 the check 4 <= 3 fails and a load-more gets onNoMoreAds. A total of 0 or
        // less counts as 1 and a pageSize of 0 counts as 1, so the division never divides by zero;
        // before the first response adModel is null and hasMore stays true.
        AdModel adModel = adsManager.adModel;
        if (adModel != null) {
            int total = adModel.total > 0 ? adModel.total : 1;
            int pageSize = adModel.pageSize == 0 ? 1 : adModel.pageSize;
            int totalPages = total / pageSize;
            if (total % pageSize != 0) {
                totalPages += 1;
            }
            hasMore = adModel.pageIndex + 1 <= totalPages;
        }
        // A first load (type 1) ignores hasMore.
        if (!hasMore && type > 1) {
            offerWallView.onNoMoreAds();
            return;
        }

        //获取缓存中的数据
        if (hasCachedAds && adsManager.getValidCount() > 0) {
            dispatchAds(adsManager.getValidAds());
            return;
        }

        offerWallView.showLoading(needRefresh);
        isLoading = true;
        pendingType = type;

        //开始请求数据
        if (!adsManager.isRequesting) {
            isDLError = false;
            // A load-more asks for the page after adModel.pageIndex; a first load, or any request
            // made before a model exists, asks for page 1.
            adsManager.requestAds(type > 1 && adModel != null ? adModel.pageIndex + 1 : 1);
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 10 * 1000);
        }
    }

    /**
     * Codes used in this class: 1 no network, 2 timeout, 3 native failure after list failure, 4
     * list failure.
     */
    private void reportFailed(int errorcode) {
        long timeCost = System.currentTimeMillis() - requestTime;
        offerWallView.onLoadFailed(needRefresh, errorcode, timeCost);
    }

    private void dispatchAds(List<NativeAd> nativeAds) {
        // With AdViewHelper enabled, only RatedNativeAd entries whose package AdTracker does not
        // mark as rewarded are kept, and every other NativeAd type is dropped; otherwise the list
        // is passed on unchanged.
        hasCachedAds = false;
        if (AdViewHelper.isEnabled()) {
            List<NativeAd> ads = new ArrayList<>();
            for (NativeAd nativeAd : nativeAds) {
                if (nativeAd instanceof RatedNativeAd) {
                    if (!AdTracker.getInstance().isRewarded(((RatedNativeAd) nativeAd).adData.pkgName)) {
                        ads.add(nativeAd);
                    }
                }
            }
            nativeAds = ads;
        }
        offerWallView.showAds(nativeAds);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            // The timed-out request no longer blocks later loads.
            isLoading = false;
            // The timeout is reported with code 2.
            reportFailed(2);
            LogHelper.d("OfferWallPresenter2", "Poll data timeout.");
        } else if (msg.what == 2) {
            // 无网络错误回调
            reportFailed(1);
        }
        // Returning false lets the Handler's own handleMessage run as well, as the
        // Handler.Callback contract specifies.
        return false;
    }

    /**
     * 释放所有操作
     */
    public void release() {
        if (adsManager != null) {
            // The listener is cleared first, because the manager's posted runnables check it for
            // null, so results posted after release never reach this presenter.
            adsManager.listener = null;
            // Cleared under the list's own lock, which the manager's receiver and callbacks also
            // take.
            synchronized (adsManager.nativeAds) {
                adsManager.nativeAds.clear();
            }
            adsManager.release();
        }
        if (nativeAdLoader != null) {
            nativeAdLoader.destory();
        }
        // Removing both messages keeps a pending timeout or no-network report from reaching the
        // view after release.
        handler.removeMessages(1);
        handler.removeMessages(2);
    }
}
