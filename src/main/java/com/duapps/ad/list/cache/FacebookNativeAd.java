/*
 * Wraps a native ad from the Facebook ads SDK in the SDK's NativeAd interface so it can sit in
 * lists beside other channels' ads. The constructor installs one listener on the Facebook ad,
 * which forwards errors and clicks to the DuAdDataCallBack given later through setMobulaAdListener
 * and reports clicks through ClickTracker. Registering a view reports a show. Both reports carry
 * the position given at construction and the impression type from setImpressionType. Freshness
 * comes from the load time the caller passes in, and equality and hashing go by the ad title.
 */
package com.duapps.ad.list.cache;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.admob.mediation.ClickTracker;
import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.DuClickCallback;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.entity.video.DuVideoController;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;

import java.util.List;

public final class FacebookNativeAd implements NativeAd {
	private com.facebook.ads.NativeAd nativeAd;
	private DuAdDataCallBack adDataCallback;
	private AdListener adListener;
	private Context context;
	private int position;
	private long loadTime;
	private String impressionType;

	public FacebookNativeAd(com.facebook.ads.NativeAd nativeAd, Context context, int position, long loadTime) {
		// The listener reads adDataCallback when each event arrives, so a callback set after
		// construction still gets events; events before that reach no callback, though a click is
		// still reported.
		this.adListener = new AdListener() {
			@Override
			public final void onError(Ad ad, AdError adError) {
				// A null SDK error becomes UNKNOW_ERROR; otherwise its code and message are copied
				// into the SDK's own AdError type.
				if (adError == null) {
					if (adDataCallback != null) {
						adDataCallback.onAdError(com.duapps.ad.AdError.UNKNOW_ERROR);
					}
				} else if (adDataCallback != null) {
					adDataCallback.onAdError(new com.duapps.ad.AdError(adError.getErrorCode(), adError.getErrorMessage()));
				}
			}

			@Override
			public final void onAdLoaded(Ad ad) {
			}

			@Override
			public final void onAdClicked(Ad ad) {
				if (adDataCallback != null) {
					adDataCallback.onAdClick();
				}
				// The impression type is read at click time and is null if setImpressionType was
				// never called.
				ClickTracker.TrackingTask.reportFacebookClick(FacebookNativeAd.this.context, FacebookNativeAd.this.position, impressionType);
			}

			@Override
			public final void onLoggingImpression(Ad ad) {
			}
		};
		this.loadTime = loadTime;
		this.nativeAd = nativeAd;
		this.context = context;
		this.position = position;
		this.nativeAd.setAdListener(this.adListener);
	}

	@Override
	public final void setMobulaAdListener(DuAdDataCallBack callback) {
		this.adDataCallback = callback;
	}

	@Override
	public final void registerViewForInteraction(View view) {
		try {
			this.nativeAd.registerViewForInteraction(view);
			// The show is reported only if registration returns normally; an exception is
			// swallowed, so the caller sees no error and no show is reported.
			ClickTracker.TrackingTask.reportFacebookShow(this.context, this.position, this.impressionType);
		} catch (Exception e) {
		}
	}

	@Override
	public final void registerViewForInteraction(View view, List<View> list) {
		try {
			this.nativeAd.registerViewForInteraction(view, list);
			ClickTracker.TrackingTask.reportFacebookShow(this.context, this.position, this.impressionType);
		} catch (Exception e) {
		}
	}

	@Override
	public final void unregisterView() {
		this.nativeAd.unregisterView();
	}

	@Override
	public final void destroy() {
		this.nativeAd.destroy();
	}

	@Override
	public final String getId() {
		return this.nativeAd.getId();
	}

	@Override
	public final String getAdCoverImageUrl() {
		return (this.nativeAd == null || this.nativeAd.getAdCoverImage() == null) ? null : this.nativeAd.getAdCoverImage().getUrl();
	}

	@Override
	public final String getAdIconUrl() {
		return (this.nativeAd == null || this.nativeAd.getAdIcon() == null) ? null : this.nativeAd.getAdIcon().getUrl();
	}

	@Override
	public final String getAdSocialContext() {
		return this.nativeAd.getAdSocialContext();
	}

	@Override
	public final String getAdCallToAction() {
		return this.nativeAd.getAdCallToAction();
	}

	@Override
	public final String getAdBody() {
		return this.nativeAd.getAdBody();
	}

	@Override
	public final String getAdTitle() {
		return this.nativeAd.getAdTitle();
	}

	@Override
	public final float getAdStarRating() {
		com.facebook.ads.NativeAd.Rating adStarRating = this.nativeAd.getAdStarRating();
		// When Facebook gives no rating, a fixed 4.5 is returned rather than zero.
		return adStarRating != null ? (float) adStarRating.getValue() : 4.5f;
	}

	@Override
	public final boolean isValid() {
		// Age in milliseconds since the caller's load time; 43200000 ms is 12 hours, so an ad
		// loaded 1 hour ago (age 3600000) is valid and one loaded 13 hours ago is not.
		long age = System.currentTimeMillis() - this.loadTime;
		// A zero or negative age, from a load time at or after the current clock, also counts as
		// invalid.
		return age < 43200000 && age > 0;
	}

	@Override
	public final Object getOrgAdData() {
		return this.nativeAd;
	}

	@Override
	public final int getAdChannelType() {
		return 2;
	}

	@Override
	public final String getAdSource() {
		return "fb";
	}

	@Override
	public final int getInctRank() {
		return -1;
	}

	@Override
	public final String getSourceType() {
		return "facebook";
	}

	@Override
	public final DuVideoController getVideoController() {
		return null;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj != null && (obj instanceof FacebookNativeAd)) {
			FacebookNativeAd facebookNativeAd = (FacebookNativeAd) obj;
			// Two wrappers are equal when their titles match; two null titles match, as in hashCode.
			if (TextUtils.equals(this.nativeAd.getAdTitle(), facebookNativeAd.getAdTitle())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// A null title hashes to 31 and any other title to its String hash plus 31.
		return (this.nativeAd.getAdTitle() == null ? 0 : this.nativeAd.getAdTitle().hashCode()) + 31;
	}

	@Override
	public final Object getRealData() {
		return this.nativeAd;
	}

	@Override
	public final void setProcessClickUrlCallback(DuClickCallback duClickCallback) {
	}

	@Override
	public final void setImpressionType(String impressionType) {
		// Setting this after registerViewForInteraction leaves the show already reported with the
		// old value; only later reports use the new one.
		this.impressionType = impressionType;
	}

	@Override
	public final String getImpressionType() {
		return this.impressionType;
	}
}
