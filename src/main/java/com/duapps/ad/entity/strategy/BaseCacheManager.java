package com.duapps.ad.entity.strategy;

import android.content.Context;

import com.duapps.ad.DuAdDataCallBack;

/**
 * Cache of ready ads of one sid (AdMob interstitials); loaded ads go to the data callback.
 */
public abstract class BaseCacheManager {
    protected Context mContext;
    protected int mSid;
    /** How long a container waits for a refresh, in ms. */
    protected long mWaitTime;
    protected String mPlacementId;
    protected DuAdDataCallBack mAdListener;
    protected boolean isRefreshing;
    protected boolean isLastRefreshSuccess;

    public BaseCacheManager(Context context, int sid, long waitTime, String placementId) {
        this.mContext = context;
        this.mSid = sid;
        this.mWaitTime = waitTime;
        this.mPlacementId = placementId;
    }

    public abstract Object pollAd();

    public abstract int getCacheSize();

    public abstract int getValidCount();

    public abstract void clearCache();

    public void refresh(boolean force) {
    }

    public void setDataCallback(DuAdDataCallBack callback) {
        this.mAdListener = callback;
    }
}
