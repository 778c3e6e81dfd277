// Stand-in for the Google Mobile Ads SDK (play-services-ads, pre-20 API); not the real library.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class AdRequest {
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}

	// Stand-in helpers: post on the main looper; a load of an empty unit id fails with no fill.
	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	static void postLoad(String unitId, final AdListener l, final Runnable onLoaded) {
		final boolean ok = !TextUtils.isEmpty(unitId);
		post(new Runnable() {
			@Override
			public void run() {
				if (ok) onLoaded.run();
				if (l != null) {
					if (ok) l.onAdLoaded(); else l.onAdFailedToLoad(ERROR_CODE_NO_FILL);
				}
			}
		});
	}
}
