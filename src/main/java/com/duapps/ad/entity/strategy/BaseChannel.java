package com.duapps.ad.entity.strategy;

import android.content.Context;

import com.duapps.ad.DuAdDataCallBack;

/**
 * A channel that caches ads of one sid; a container reads it through ChannelWaiter.
 */
public abstract class BaseChannel {
    protected Context mContext;
    protected int mSid;
    /** How long a container waits for a refresh, in ms. */
    protected long mWaitTime;
    protected boolean mIsRefreshing;
    protected boolean mIsError;
    protected boolean mHasRequested;
    protected DuAdDataCallBack mCallback;

    public BaseChannel(Context context, int sid, long waitTime) {
        this.mContext = context;
        this.mSid = sid;
        this.mWaitTime = waitTime;
    }

    public abstract Object poll();

    public abstract int getValidCount();

    public abstract void clearCache();

    public void refresh(boolean loadNow) {
    }

    public boolean isRefreshing() {
        return mIsRefreshing;
    }

    public boolean isError() {
        return mIsError;
    }

    public long getWaitTime() {
        return mWaitTime;
    }

    public void setDataCallback(DuAdDataCallBack callback) {
        this.mCallback = callback;
    }
}
