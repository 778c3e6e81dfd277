package com.duapps.ad.entity.strategy;

import android.content.Context;

import com.duapps.ad.DuAdDataCallBack;

/**
 * Cache of ready ads of one sid (Facebook interstitials); loaded ads go to the data callback.
 */
public abstract class AdStrategy {
    protected Context mContext;
    protected int mSID;
    /** How long a container waits for a refresh, in ms. */
    protected long mWaitTime;
    protected String mPlacementId;
    protected DuAdDataCallBack mDataCallBack;
    protected boolean mIsRefreshing;
    protected boolean mHasError;

    public AdStrategy(Context context, int sid, long waitTime, String placementId) {
        this.mContext = context;
        this.mSID = sid;
        this.mWaitTime = waitTime;
        this.mPlacementId = placementId;
    }

    public abstract Object getAd();

    public abstract int getCacheSize();

    public abstract int getCachedCount();

    public abstract void clearCache();

    public void refresh(boolean force) {
    }

    public void setDataCallback(DuAdDataCallBack callback) {
        this.mDataCallBack = callback;
    }
}
