/*
 * A process-wide registry that hands out one DuNativeAdsManager per pid, creating it on first
 * request and reusing it after; destroy(pid) removes and tears one down, so the next request
 * builds a fresh manager. Every member locks the instance.
 */
package com.duapps.ad.list.cache;

import android.content.Context;

import com.duapps.ad.list.DuNativeAdsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one DuNativeAdsManager per pid.
 */
public class DuNativeAdsCache {
    private static DuNativeAdsCache sInstance;

    private final Context mContext;
    private final Map<Integer, DuNativeAdsManager> mManagers = new HashMap<Integer, DuNativeAdsManager>();

    private DuNativeAdsCache(Context context) {
        // Keeps the application context, so the singleton holds no activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized DuNativeAdsCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DuNativeAdsCache(context);
        }
        return sInstance;
    }

    /**
     * cacheSize is used only when the manager is created; a later call with another size gets the
     * existing manager unchanged.
     */
    public synchronized INativeListRequest getCachePool(int pid, int cacheSize) {
        DuNativeAdsManager manager = mManagers.get(pid);
        if (manager == null) {
            manager = new DuNativeAdsManager(mContext, pid, cacheSize);
            mManagers.put(pid, manager);
        }
        return manager;
    }

    public synchronized void destroy(int pid) {
        DuNativeAdsManager manager = mManagers.remove(pid);
        if (manager != null) {
            manager.destroy();
        }
    }
}
