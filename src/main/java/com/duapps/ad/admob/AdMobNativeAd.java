/*
 * Adapts an AdMob native ad bundle, holding either an app-install or a content ad, to the NativeAd
 * interface, and also serves as the AdListener for that load. After bindData stores the bundle and
 * stamps its time and id, the content getters read headline, body, images and rating from
 * whichever variant the bundle holds, giving null or a fixed fallback when nothing is bound.
 * Registering a view attaches the bundle to an AdMob native ad view inside it and reports a show
 * through TrackingTask. AdMob load, failure and open callbacks are forwarded to the
 * package-visible listener and, for opens, to the callback given to setMobulaAdListener.
 */
package com.duapps.ad.admob;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.admob.mediation.ClickTracker.TrackingTask;
import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.DuClickCallback;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.entity.video.DuVideoController;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.formats.NativeAd.Image;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;
import java.util.UUID;

/**
 * a wrapper for AdMob's native ad
 */
public final class AdMobNativeAd extends AdListener implements NativeAd {
	/**
	 * Null until bindData runs; the content getters check it through hasNativeData, while
	 * getOrgAdData and getRealData return it as is.
	 */
	private NativeAdBundle nativeData;
	private Context appContext;
	/**
	 * Epoch millis of the last bind; it stays 0 before bindData, so isValid returns false then.
	 */
	private long loadTime;
	private String id;
	private int placement;
	private String impressionType;
	private DuAdDataCallBack dataCallback;

	/**
	 * Set from within the package; when it is null, forwarded load, failure and click events are
	 * dropped.
	 */
	AdMobNativeAdListener listener;

	public AdMobNativeAd(Context context, int placement, String impressionType) {
		this.appContext = context.getApplicationContext();
		this.placement = placement;
		this.impressionType = impressionType;
	}

	public final void bindData(NativeAdBundle nativeAdBundle) {
		this.nativeData = nativeAdBundle;
		// Restarts the one-hour validity window from this bind, which also gives the ad its id.
		loadTime = System.currentTimeMillis();
		id = UUID.randomUUID().toString();
	}

	private boolean hasNativeData() {
		return nativeData != null;
	}

	@Override
	public final boolean isValid() {
		// The ad is valid only strictly inside one hour after binding: bound 30 minutes ago gives
		// 1,800,000 ms, under 3,600,000, so it passes, while a clock moved back before loadTime
		// gives a non-positive difference and fails.
		long dtime = System.currentTimeMillis() - loadTime;
		return dtime > 0 && dtime < (60 * 60 * 1000);
	}

	@Override
    public final void registerViewForInteraction(View view) {
		handleClick(view);
	}

	@Override
	public final void registerViewForInteraction(View view, List<View> views) {
		// The extra view list is ignored; only the container is used.
		handleClick(view);
	}

	@Override
	public final void unregisterView() {

	}

	@Override
	public final String getId() {
		// The random id made at bind, the same on every call for this ad.
		return !hasNativeData() ? null : id;
	}

	@Override
    public final String getAdCoverImageUrl() {
		if (!hasNativeData()) {
			return null;
		}
		List<Image> images;
		// The app-install variant is checked first, so it decides the source whenever
		// isAppInstallAd is true.
		if (nativeData.isAppInstallAd()) {
			images = nativeData.appInstallAd.getImages();
		} else if (nativeData.isContentAd()) {
			images = nativeData.contentAd.getImages();
		} else {
			return null;
		}
		// Only the first image's URI is used; a null or empty list gives null.
		return images != null && images.size() > 0 ? images.get(0).getUri().toString() : null;
	}

	@Override
    public final String getAdIconUrl() {
		if (!hasNativeData()) {
			return null;
		}
		Image image;
		if (nativeData.isAppInstallAd()) {
			image = nativeData.appInstallAd.getIcon();
		} else if (nativeData.isContentAd()) {
			// For content ads the logo fills the icon slot.
			image = nativeData.contentAd.getLogo();
		} else {
			return null;
		}
		return image != null ? image.getUri().toString() : null;
	}

	@Override
    public final String getAdCallToAction() {
		return !hasNativeData() ? null
				: nativeData.isAppInstallAd() ? nativeData.appInstallAd.getCallToAction().toString()
				: nativeData.isContentAd() ? nativeData.contentAd.getCallToAction().toString() : null;
	}

	@Override
    public final String getAdBody() {
		return !hasNativeData() ? null :
				nativeData.isAppInstallAd() ? nativeData.appInstallAd.getBody().toString()
				: nativeData.isContentAd() ? nativeData.contentAd.getBody().toString() : null;
	}

	@Override
	public final String getAdSocialContext() {
		return null;
	}

	@Override
	public final String getAdSource() {
		return "admob";
	}

	@Override
    public final String getAdTitle() {
		return !hasNativeData() ? null :
				nativeData.isAppInstallAd() ? nativeData.appInstallAd.getHeadline().toString()
				: nativeData.isContentAd() ? nativeData.contentAd.getHeadline().toString() : null;
	}

	@Override
    public final float getAdStarRating() {
		if (!hasNativeData()) {
			return 0.0f;
		} else if (nativeData.isAppInstallAd()) {
			Double starRating = nativeData.appInstallAd.getStarRating();
			if (starRating != null) {
				return starRating.floatValue();
			}
		}
		return 4.5f;
	}

	@Override
	public final int getInctRank() {
		return -1;
	}

	@Override
    public final int getAdChannelType() {
		// Returns 4 for an app-install bundle, 5 for any other bound bundle and -1 when nothing is
		// bound.
		return hasNativeData() ? nativeData.isAppInstallAd() ? 4 : 5 : -1;
	}

	@Override
	public final void setProcessClickUrlCallback(DuClickCallback callback) {

	}

	@Override
	public final Object getOrgAdData() {
		return nativeData;
	}

	@Override
	public final String getSourceType() {
		return "admob";
	}

	@Override
	public final DuVideoController getVideoController() {
		return null;
	}

	private void handleClick(View container) {
		if (container == null) {
			return;
		}
		// Attaching needs at least one ad object in the bundle, but the show report below is sent
		// for any non-null container.
		if (hasNativeData() && (nativeData.appInstallAd != null || nativeData.contentAd != null)) {
			attachNativeAd(container, nativeData);
		}
		TrackingTask.reportShowWithTypeStr(appContext, "admob", placement, impressionType);
	}

	// Walks down the first-child chain until an AdMob native ad view is found.
	private void attachNativeAd(View container, NativeAdBundle nativeData) {
		View v = container;
		do {
			if (v instanceof NativeAppInstallAdView) {
				((NativeAppInstallAdView) v).setNativeAd(nativeData.appInstallAd);
				return;
			} else if (v instanceof NativeContentAdView) {
				((NativeContentAdView) v).setNativeAd(nativeData.contentAd);
				return;
			}
		} while (v instanceof ViewGroup && (v = ((ViewGroup) v).getChildAt(0)) != null);
	}

	@Override
	public final void setMobulaAdListener(DuAdDataCallBack mobulaAdDataCallback) {
		dataCallback = mobulaAdDataCallback;
	}

	@Override
	public final void destroy() {

	}

    @Override
    public void onAdFailedToLoad(int errorCode) {
        if (listener != null) {
            // The AdMob error code is passed on unchanged.
            listener.onAdFailed(errorCode);
        }
    }

    @Override
    public void onAdOpened() {
        // An AdMob open counts as a click: the data callback hears it first, then the listener.
        if (dataCallback != null) {
            dataCallback.onAdClick();
        }
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdLeftApplication() {

    }

    @Override
    public void onAdLoaded() {
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    @Override
    public Object getRealData() {
    	return nativeData;
    }

	@Override
	public void setImpressionType(String impressionType) {
		this.impressionType = impressionType;
	}

	@Override
	public String getImpressionType() {
		return impressionType;
	}
}
