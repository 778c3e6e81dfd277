/*
 * Fetches pages of offer-wall ads, keeps the ones that pass filtering in nativeAds as
 * RatedNativeAd entries, and tells an AdsListener about the outcome on the main thread. requestAds
 * clears the list, marks isRequesting through loadCallback.onStart and runs an AdListRequestTask
 * on ThreadPool, which reports back through loadCallback. loadCallback drops installed packages,
 * filters the rest and posts onAdsArrival or onAdsError through mainHandler. A local broadcast
 * receiver removes entries once pre-parsing is reported for them, and getValidAds starts that
 * pre-parsing for creativeType 2 ads. release unregisters the receiver.
 */
package com.duapps.ad.offerwall.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.admob.mediation.ClickTracker;
import com.duapps.ad.AdError;
import com.duapps.ad.base.AdConfigManager;
import com.duapps.ad.base.AdFilter;
import com.duapps.ad.base.AdListRequestTask;
import com.duapps.ad.base.AdRequestHelper;
import com.daldato.library.network.ThreadPool;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.PreParseCache;
import com.duapps.ad.base.RequestCallback;
import com.duapps.ad.entity.AdData;
import com.duapps.ad.entity.AdModel;
import com.duapps.ad.entity.RatedNativeAd;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.internal.utils.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 管理激励墙广告加载和缓存，广告位对应的广告数据
 *
 */
public final class DownloadAdsManager {
    /**
     * Every access synchronizes on this list itself.
     */
    public List<NativeAd> nativeAds = new ArrayList<NativeAd>();

    public AdsListener listener;
    Context context;
    int adPosition;
    /**
     * True between onStart and onFail or onSuccess; the presenter reads it so that it does not
     * start a second request.
     */
    public boolean isRequesting;
    Handler mainHandler;
    /**
     * The last model with code 200, kept even when all of its ads are filtered out; the presenter
     * reads its paging fields.
     */
    public AdModel adModel;
    private BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For the ad id in the intent, any parse_result_type other than 1 removes the matching
            // entry; entries are cast to AdData through getRealData.
            if ("action_notify_preparse_cache_result".equals(intent.getAction())) {
                long adId = intent.getLongExtra("ad_id", -1);
                int result = intent.getIntExtra("parse_result_type", 0);
                //预解析失败时，删除对应广告数据
                synchronized (nativeAds) {
                    if (nativeAds == null || nativeAds.size() <= 0) {
                        return;
                    }
                    Iterator<NativeAd> itr = nativeAds.iterator();
                    while (itr.hasNext()) {
                        NativeAd nativeAd = itr.next();
                        AdData adData = (AdData) nativeAd.getRealData();
                        if (adData.id == adId) {
                            if (result != 1) {
                                itr.remove();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * http请求结果监听器
     */
    private RequestCallback<AdModel> loadCallback = new RequestCallback<AdModel>() {

        @Override
        public void onFail(int code, String message) {
            // Cleared on the callback's own thread before the post, so the flag is already false
            // when the listener runs.
            isRequesting = false;
            // 请求失败
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdsError();
                    }
                }
            });
        }

        @Override
        public void onStart() {
            //正在请求
            isRequesting = true;
        }

        @Override
        public void onSuccess(int code, AdModel model) {
            isRequesting = false;

            // A non-200 code or a null model returns without calling the listener, so the
            // presenter learns of it only through its 10 s timeout.
            if (code != 200 || model == null) {
                // 请求失败
                return;
            }

            adModel = model;

            //需过滤已安装数据
            List<AdData> notInstalledAds = new ArrayList<AdData>();
            // Installed packages are dropped first, then AdFilter filters the rest.
            for (AdData ad : model.ads) {
                if (!AppUtils.isInstalled(context, ad.pkgName)) {
                    notInstalledAds.add(ad);
                }
            }
            List<AdData> validAds = AdFilter.filter(context, notInstalledAds);
            synchronized (nativeAds) {
                // When filtering leaves nothing, reportDln is sent for this ad position and the
                // listener gets onAdsError; the list keeps what it held, which requestAds had
                // already cleared.
                if (validAds.size() <= 0) {
                    ClickTracker.TrackingTask.reportDln(context, adPosition);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onAdsError();
                            }
                        }
                    });
                    return;
                }
                // The list is rebuilt under the lock, so getValidCount and getValidAds never see
                // it half-built.
                nativeAds.clear();
                for (AdData ad : validAds) {
                    nativeAds.add(new RatedNativeAd(context, ad, null, "offerwall"));
                }
            }

            // Listener calls are posted to the main looper so the presenter always receives them
            // on the main thread; the null check keeps results that arrive after release from
            // reaching it.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        LogHelper.d("DownloadAdsManager2", "Download ads poll data... , size:" + getValidCount());
                        listener.onAdsArrival();
                    }
                }
            });
        }
    };

    /*
     * 构造实例
     */
    public DownloadAdsManager(int adPosition, Context context, AdsListener listener) {
        this.adPosition = adPosition;
        this.context = context;
        this.listener = listener;
        // Bound to the main looper whatever thread builds the manager.
        this.mainHandler = new Handler(Looper.getMainLooper());
        // A registration failure is swallowed; requests still work, and only the removal of
        // entries after pre-parsing is lost.
        try {
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(cacheReceiver, new IntentFilter("action_notify_preparse_cache_result"));
        } catch (Exception e) {
        }
    }

    /**
     * Counts entries whose package is not installed at the moment of the call, so the count can
     * drop after an install even though the list is unchanged; every entry is cast to
     * RatedNativeAd, the only type onSuccess adds.
     */
    public int getValidCount() {
        synchronized (nativeAds) {
            int totalCount = 0;
            for (NativeAd ad : nativeAds) {
                RatedNativeAd rated = (RatedNativeAd) ad;
                if (!AppUtils.isInstalled(context, rated.adData.pkgName)) {
                    totalCount++;
                }
            }
            return totalCount;
        }
    }

    /*
     * 请求广告
     * @param pageIndex 页码
     */
    public void requestAds(int pageIndex) {
        synchronized (nativeAds) {
            // The previous page's ads are dropped as soon as a new page is requested, even if that
            // request then fails.
            nativeAds.clear();
        }
        AdRequestHelper adHelper = AdRequestHelper.getInstance(context.getApplicationContext());
        // onStart is called directly, so isRequesting is set before the network check; with no
        // network, onFail with code 1000 resets it and posts onAdsError.
        loadCallback.onStart();
        String appKey = AdConfigManager.getAppKey(adHelper.context);
        // Example: appKey "k", ad position 7, page 2 gives "native_k_offerwall_7_2".
        String cacheKey = "native_" + appKey + "_offerwall_" + adPosition + "_" + pageIndex;
        if (!AppUtils.isNetworkAvailable(adHelper.context)) {
            loadCallback.onFail(1000, AdError.NETWORK_ERROR.getErrorMessage());
            return;
        }
        // The task runs on ThreadPool rather than on the calling thread and reports through
        // loadCallback.
        ThreadPool.runOnPool(new AdListRequestTask(adHelper, appKey, 20, pageIndex, adPosition, "offerwall", "normal", AdRequestHelper.extraParam, cacheKey, loadCallback));
    }

    /**
     * 获取有效广告数据，如果有需预览缓存的解析缓存
     */
    public List<NativeAd> getValidAds() {
        // Returns a new list of every entry whose real data is not null, without the
        // installed-package check that getValidCount makes; creativeType 2 entries are also
        // collected and handed to PreParseCache in a single batch.
        List<NativeAd> remainAds = new ArrayList<NativeAd>();
        synchronized (nativeAds) {
            List<AdData> preloadAd = new ArrayList<AdData>();
            Iterator<NativeAd> iterator = nativeAds.iterator();
            while (iterator.hasNext()) {
                NativeAd entry = iterator.next();
                AdData value = (AdData) entry.getRealData();
                if (value != null && value.creativeType == 2) {
                    preloadAd.add(value);    //缓存列表
                }
                if (value != null) {
                    remainAds.add(entry);
                }
            }
            if (preloadAd.size() > 0) {
                PreParseCache.getInstance(context).preParse(preloadAd);
            }

            return remainAds;
        }
    }

    /**
     * Only the receiver is unregistered here; the presenter clears the listener and the list
     * itself.
     */
    public void release() {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
        } catch (Exception e) {
        }
    }
}
