/*
 * Keeps a capped list of native ads fetched through AdRequestHelper for one sid. refresh starts a
 * request only when the network is up, no request is in flight and the list is empty. The request
 * callback filters the returned ads, wraps each in a RatedNativeAd and appends as many as fit
 * under maxCacheSize. poll returns a copy of the list and saves openType 2 ads to AdDataStore.
 * Multi-step reads and writes lock on the list, while the mIsRefreshing and mIsError flags from
 * BaseChannel track request state.
 */
package com.duapps.ad.list.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.admob.mediation.ClickTracker;
import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.base.AdDataStore;
import com.duapps.ad.base.AdFilter;
import com.duapps.ad.base.RequestCallback;
import com.duapps.ad.base.AdRequestHelper;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.entity.AdData;
import com.duapps.ad.entity.AdModel;
import com.duapps.ad.entity.RatedNativeAd;
import com.duapps.ad.entity.strategy.BaseChannel;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.internal.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NativeAdCache extends BaseChannel {
	List<NativeAd> cachedAds;
	int maxCacheSize;
	private RequestCallback<AdModel> loadCallback;
	private BroadcastReceiver cacheReceiver;

	@Override
	public final Object poll() {
		return collectAds();
	}

	public NativeAdCache(Context context, int sid, long delayTime, int maxCache) {
		this(context, sid, delayTime, maxCache, null);
	}

	private NativeAdCache(Context context, int sid, long delayTime, int maxCache, DuAdDataCallBack callback) {
		super(context, sid, delayTime);
		this.cachedAds = Collections.synchronizedList(new ArrayList());
		this.loadCallback = new RequestCallback<AdModel>() {
			@Override
			public final void onSuccess(int status, AdModel model) {
				if (status == 200 && null != model) {
					// keep only valid ads whose apps are not installed yet
					List<AdData> dataList = new ArrayList();
					for (AdData data : model.ads) {
						// An ad is dropped if its package is already installed or the ad is not
						// valid, before AdFilter applies its own rules.
						if (!AppUtils.isInstalled(mContext, data.pkgName) && data.isValid()) {
							dataList.add(data);
						}
					}
					List<AdData> filterList = AdFilter.filter(mContext, dataList);
					synchronized (cachedAds) {
						// When nothing survives filtering, the empty result is reported through
						// ClickTracker, the channel is marked in error and the cache stays as it
						// was.
						if (filterList.size() <= 0) {
							ClickTracker.TrackingTask.reportDln(mContext, mSid);
							mIsError = true;
							mIsRefreshing = false;
							return;
						}
						// Room left under the cap: a cap of 10 with 3 ads cached and 12 filtered
						// gives 7 inserts, while 4 filtered gives 4; if the list already holds
						// more than the cap, the count is negative and nothing is added.
						int insertCount = maxCacheSize - getValidCount();
						if (filterList.size() <= insertCount) {
							insertCount = filterList.size();
						}
						for (int i = 0; i < insertCount; i++) {
							AdData data = filterList.get(i);
							// A slot that fails this second validity check is still counted
							// against insertCount.
							if (null != data && data.isValid()) {
								cachedAds.add(new RatedNativeAd(mContext, data, null, ""));
							}
						}
						LogHelper.i("DownloadAdsManager", "store data into cache list -- list.size = " + cachedAds.size());
					}
					mIsRefreshing = false;
					return;
				}
				// A non-200 status or null model only ends the refresh and, unlike onFail, does
				// not set mIsError.
				mIsRefreshing = false;
			}

			@Override
			public final void onStart() {
				LogHelper.i("DownloadAdsManager", "start load cache data--");
				mIsRefreshing = true;
			}

			@Override
			public final void onFail(int errCode, String errMsg) {
				mIsError = true;
				mIsRefreshing = false;
				LogHelper.i("DownloadAdsManager", "fail to get cache -" + errMsg);
			}
		};
		this.cacheReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				if ("action_notify_preparse_cache_result".equals(intent.getAction())) {
					intent.getLongExtra("ad_id", -1);
					intent.getIntExtra("parse_result_type", 0);
					synchronized (cachedAds) {
						if (cachedAds.size() > 0) {
							for(NativeAd ad : cachedAds) {
                                ad.getRealData();
                            }
						}
					}
					return;
				}
				return;
			}
		};
		// Values above 10, or zero and below, fall back to 10, so 5 stays 5 while 15 or 0 become
		// 10.
		if (maxCache > 10 || maxCache <= 0) {
			this.maxCacheSize = 10;
		} else {
			this.maxCacheSize = maxCache;
		}
		this.mCallback = null;
		try {
			// A failed registration is swallowed, and the cache then works without the receiver.
			LocalBroadcastManager.getInstance(this.mContext).registerReceiver(this.cacheReceiver, new IntentFilter("action_notify_preparse_cache_result"));
		} catch (Exception e) {
		}
	}

	@Override
	public final void refresh(boolean loadNow) {
		super.refresh(loadNow);
		// Without network only a log line is written; flags and cache are left unchanged.
		if (!AppUtils.isNetworkAvailable(this.mContext)) {
			LogHelper.d("DownloadAdsManager", "network error && sid = " + this.mSid);
		} else if (!mIsRefreshing) {
			// getValidCount counts every entry, so any cached ad, even one whose isValid is false,
			// blocks a new request until the cache is cleared.
			if (getValidCount() > 0) {
				LogHelper.d("DownloadAdsManager", "Do not need to load");
				return;
			}
			mIsError = false;
			// Set here as well as in onStart, so a second refresh before the request starts does
			// not send a duplicate; set before the request, which may end on the pool at once.
			mIsRefreshing = true;
			AdRequestHelper.getInstance(this.mContext).requestAds(this.mSid, "native", 1, AdRequestHelper.DEFAULT_OPTION, "native_", this.loadCallback, "normal", 10, null);
			this.mHasRequested = true;
		}
	}

	@Override
	public final int getValidCount() {
		int size;
		synchronized (this.cachedAds) {
			size = this.cachedAds.size();
		}
		return size;
	}

	private List<NativeAd> collectAds() {
		// Entries stay in the cache; the caller gets a new list that holds the same ad objects.
		List<NativeAd> nativeAds = new ArrayList();
		synchronized (this.cachedAds) {
			List<AdData> upgradeList = new ArrayList();
			for (NativeAd nativeAd:cachedAds) {
				// The cast assumes each cached entry's real data is an AdData.
				AdData data = (AdData) nativeAd.getRealData();
				if (null != data && data.openType == 2) {
					upgradeList.add(data);
				}
				if (null != nativeAd) {
					nativeAds.add(nativeAd);
				}
			}
			if (upgradeList.size() > 0) {
				// All collected openType 2 entries are saved in one call, and only when there is
				// at least one.
				AdDataStore.getInstance(mContext).save(upgradeList);
			}
		}
		return nativeAds;
	}

	@Override
	public final void clearCache() {
		synchronized (this.cachedAds) {
			// With the list empty, getValidCount returns zero, so the next refresh with network
			// and no request in flight starts a new load.
			this.cachedAds.clear();
		}
	}
}
