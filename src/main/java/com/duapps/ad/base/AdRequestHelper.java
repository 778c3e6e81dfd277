package com.duapps.ad.base;

import android.content.Context;

import com.daldato.library.network.NetworkManager;
import com.daldato.library.network.ThreadPool;
import com.duapps.ad.entity.AdModel;

/**
 * Sends ad-page requests to the ad server; every request is an AdListRequestTask.
 */
public final class AdRequestHelper {
    /** Request flags of NetworkManager: ad pages are never read from the disk cache. */
    public static final int DEFAULT_OPTION = NetworkManager.FLAG_NO_CACHE;
    /** Extra query parameters added to every request ("" for none). */
    public static String extraParam = "";
    private static AdRequestHelper sInstance;
    public final Context context;

    private AdRequestHelper(Context context) {
        this.context = context;
    }

    public static synchronized AdRequestHelper getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new AdRequestHelper(ctx.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Requests page pageIndex of pageSize ads for sid on the pool. cachePrefix starts the page's
     * cache key; a null extra uses extraParam.
     */
    public void requestAds(int sid, String adType, int pageIndex, int option, String cachePrefix,
            RequestCallback<AdModel> callback, String mode, int pageSize, String extra) {
        String appKey = AdConfigManager.getAppKey(context);
        String cacheKey = cachePrefix + appKey + "_" + adType + "_" + sid + "_" + pageIndex;
        AdListRequestTask task = new AdListRequestTask(this, appKey, pageSize, pageIndex, sid, adType, mode,
                extra == null ? extraParam : extra, cacheKey, callback);
        task.flags = option;
        ThreadPool.runOnPool(task);
    }
}
