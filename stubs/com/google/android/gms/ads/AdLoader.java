// Stand-in for the Google Mobile Ads SDK (play-services-ads, pre-20 API); not the real library.
package com.google.android.gms.ads;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

// Native loader: a non-empty unit id gives one app-install ad (or a content ad if only that
// was asked for), posted; an empty one gives onAdFailedToLoad(ERROR_CODE_NO_FILL).
public final class AdLoader {
	private final String unitId;
	private final NativeAppInstallAd.OnAppInstallAdLoadedListener installListener;
	private final NativeContentAd.OnContentAdLoadedListener contentListener;
	private final AdListener adListener;

	private AdLoader(Builder b) {
		unitId = b.unitId;
		installListener = b.installListener;
		contentListener = b.contentListener;
		adListener = b.adListener;
	}

	public void loadAd(AdRequest request) {
		AdRequest.post(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(unitId)) {
					if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				} else if (installListener != null) {
					installListener.onAppInstallAdLoaded(new NativeAppInstallAd(unitId, adListener));
				} else if (contentListener != null) {
					contentListener.onContentAdLoaded(new NativeContentAd(unitId, adListener));
				}
			}
		});
	}

	public static final class Builder {
		private final String unitId;
		private NativeAppInstallAd.OnAppInstallAdLoadedListener installListener;
		private NativeContentAd.OnContentAdLoadedListener contentListener;
		private AdListener adListener;

		public Builder(Context context, String unitId) {
			this.unitId = unitId;
		}

		public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener l) {
			installListener = l;
			return this;
		}

		public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener l) {
			contentListener = l;
			return this;
		}

		public Builder withAdListener(AdListener l) {
			adListener = l;
			return this;
		}

		public AdLoader build() {
			return new AdLoader(this);
		}
	}
}
