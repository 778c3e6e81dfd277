/*
 * Fetches one native ad for a pid and exposes its texts, images and click handling. load() tries
 * the ad-server cache through ChannelWaiter first; on its error it walks the Facebook placement
 * ids in order, then the AdMob unit. The first source that loads goes through onSourceLoaded,
 * which stores the ad in mNativeAd, routes its clicks to the DuAdListener and reports onAdLoaded.
 * When the Facebook ids and the AdMob unit all fail, the listener gets NO_FILL. The getters and
 * registerViewForInteraction read mNativeAd, so they need a loaded ad.
 */
package com.duapps.ad;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.duapps.ad.admob.AdMobNativeAd;
import com.duapps.ad.admob.AdMobNativeAdListener;
import com.duapps.ad.admob.AdMobNativeLoader;
import com.duapps.ad.base.AdConfigManager;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.list.AdListArrivalListener;
import com.duapps.ad.list.cache.ChannelWaiter;
import com.duapps.ad.list.cache.FacebookNativeAd;
import com.duapps.ad.list.cache.NativeAdCache;
import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;

import java.util.List;

/**
 * One native ad for a pid, from the first of its sources that has one: the ad server, then the
 * Facebook placements, then the AdMob native unit. The getters hand on to the ad it holds.
 */
public class DuNativeAd {
    /** How long load() waits for the ad server before it asks Facebook. */
    private static final long SERVER_WAIT_TIME = 3000;

    private Context mContext;
    private int mPid;
    private String mImpressionType;
    /**
     * Set only by the three-argument constructor; when null, load() skips the ad server and fill()
     * does nothing.
     */
    private NativeAdCache mCache;
    private List<String> mFacebookIds;
    /**
     * Stays "" with the five-argument constructor, so that path ends in NO_FILL after the Facebook
     * ids instead of asking AdMob.
     */
    private String mAdmobId = "";
    private DuAdListener mListener;
    private NativeAd mNativeAd;

    public DuNativeAd(Context context, int pid, int cacheSize) {
        // this(...) runs first with a null impression type; the cache and the AdMob id are set
        // afterwards.
        this(context, pid, AdConfigManager.getInstance(context).getFacebookIds(pid), cacheSize, null);
        mCache = new NativeAdCache(mContext, pid, SERVER_WAIT_TIME, cacheSize);
        mAdmobId = AdConfigManager.getInstance(context).getAdmobId(pid);
    }

    /** Asks only the given Facebook placements. */
    public DuNativeAd(Context context, int pid, List<String> placementIds, int cacheSize, String impressionType) {
        mContext = context.getApplicationContext();
        mPid = pid;
        mFacebookIds = placementIds;
        mImpressionType = impressionType;
    }

    public void setMobulaAdListener(DuAdListener listener) {
        mListener = listener;
    }

    public void fill() {
        if (mCache != null) {
            // Refreshes the server cache that load() later reads through ChannelWaiter.
            mCache.refresh(true);
        }
    }

    public void load() {
        if (mCache == null) {
            loadFacebook(0);
            return;
        }
        ChannelWaiter.load(mCache, new AdListArrivalListener() {
            @Override
            public void onAdLoaded(List<NativeAd> ads) {
                // Only the first ad of the delivered list is used.
                onSourceLoaded(ads.get(0));
            }

            @Override
            public void onAdError(AdError error) {
                loadFacebook(0);
            }
        });
    }

    private void loadFacebook(final int index) {
        // Ends the chain: with two ids, errors on index 0 and 1 bring index 2, which equals the
        // size and moves on to AdMob; an empty list goes to AdMob at once.
        if (index >= mFacebookIds.size()) {
            loadAdmob();
            return;
        }
        final com.facebook.ads.NativeAd fbAd = new com.facebook.ads.NativeAd(mContext, mFacebookIds.get(index));
        fbAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, com.facebook.ads.AdError error) {
                loadFacebook(index + 1);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // The load time is the current clock, and the wrapper gets the impression type
                // before it is handed on.
                FacebookNativeAd facebookAd = new FacebookNativeAd(fbAd, mContext, mPid, System.currentTimeMillis());
                facebookAd.setImpressionType(mImpressionType);
                onSourceLoaded(facebookAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        fbAd.loadAd();
    }

    private void loadAdmob() {
        // With no AdMob unit, every source has failed, so the listener hears NO_FILL.
        if (TextUtils.isEmpty(mAdmobId)) {
            if (mListener != null) {
                mListener.onError(this, AdError.NO_FILL);
            }
            return;
        }
        final AdMobNativeAd admobAd = new AdMobNativeAd(mContext, mPid, mImpressionType);
        AdMobNativeLoader.load(mContext, mAdmobId, admobAd, new AdMobNativeAdListener() {
            @Override
            public void onAdFailed(int errorCode) {
                if (mListener != null) {
                    // Any AdMob error code is reported as NO_FILL.
                    mListener.onError(DuNativeAd.this, AdError.NO_FILL);
                }
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdLoaded() {
                onSourceLoaded(admobAd);
            }
        });
    }

    private void onSourceLoaded(NativeAd ad) {
        mNativeAd = ad;
        // Only clicks are forwarded; the ad's own load and error callbacks are ignored because
        // loading is already done.
        ad.setMobulaAdListener(new DuAdDataCallBack() {
            @Override
            public void onAdError(AdError error) {
            }

            @Override
            public void onAdLoaded(NativeAd ad) {
            }

            @Override
            public void onAdClick() {
                if (mListener != null) {
                    mListener.onClick(DuNativeAd.this);
                }
            }
        });
        if (mListener != null) {
            mListener.onAdLoaded(this);
        }
    }

    /**
     * Like the getters below, this reads mNativeAd, so it needs onAdLoaded to have happened and
     * destory() not yet called.
     */
    public String getImageUrl() {
        return mNativeAd.getAdCoverImageUrl();
    }

    public String getIconUrl() {
        return mNativeAd.getAdIconUrl();
    }

    public String getTitle() {
        return mNativeAd.getAdTitle();
    }

    public String getShortDesc() {
        return mNativeAd.getAdBody();
    }

    public String getCallToAction() {
        return mNativeAd.getAdCallToAction();
    }

    public Object getOrgAdData() {
        return mNativeAd.getOrgAdData();
    }

    public void registerViewForInteraction(View view) {
        mNativeAd.registerViewForInteraction(view);
    }

    public NativeAd getRealSource() {
        return mNativeAd;
    }

    /**
     * The listener is dropped first, so later clicks on this ad reach no one; afterwards the
     * getters have no ad.
     */
    public void destory() {
        mListener = null;
        if (mNativeAd != null) {
            mNativeAd.destroy();
            mNativeAd = null;
        }
    }
}
