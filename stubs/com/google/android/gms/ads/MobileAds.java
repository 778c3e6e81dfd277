// Stand-in for the Google Mobile Ads SDK (play-services-ads, pre-20 API); not the real library.
package com.google.android.gms.ads;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class MobileAds {
	private MobileAds() {}

	// A new instance per call (the real one is a process-wide singleton), so no state outlives a test.
	public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		return new Video();
	}

	// Load: loaded or failed (no fill) by unit id; show: opened, started, rewarded, closed.
	private static final class Video implements RewardedVideoAd {
		private RewardedVideoAdListener listener;
		private boolean loaded;

		@Override public void setRewardedVideoAdListener(RewardedVideoAdListener l) { listener = l; }
		@Override public boolean isLoaded() { return loaded; }
		@Override public void resume(Context context) {}
		@Override public void pause(Context context) {}
		@Override public void destroy(Context context) { listener = null; loaded = false; }

		@Override
		public void loadAd(String adUnitId, AdRequest request) {
			final boolean ok = !TextUtils.isEmpty(adUnitId);
			AdRequest.post(new Runnable() {
				@Override
				public void run() {
					loaded = ok;
					if (listener == null) return;
					if (ok) listener.onRewardedVideoAdLoaded();
					else listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			});
		}

		@Override
		public void show() {
			if (!loaded) return;
			loaded = false;
			final RewardedVideoAdListener l = listener;
			if (l == null) return;
			AdRequest.post(new Runnable() {
				@Override
				public void run() {
					l.onRewardedVideoAdOpened();
					l.onRewardedVideoStarted();
					l.onRewarded(new RewardItem() {
						@Override public String getType() { return "coins"; }
						@Override public int getAmount() { return 1; }
					});
					l.onRewardedVideoAdClosed();
				}
			});
		}
	}
}
