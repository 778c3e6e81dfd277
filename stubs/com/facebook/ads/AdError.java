// Stand-in for the Facebook Audience Network SDK (old API); not the real library.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class AdError {
	public static final int NETWORK_ERROR_CODE = 1000;
	public static final int NO_FILL_ERROR_CODE = 1001;
	public static final int INTERNAL_ERROR_CODE = 2001;
	public static final AdError NETWORK_ERROR = new AdError(NETWORK_ERROR_CODE, "Network Error");
	public static final AdError NO_FILL = new AdError(NO_FILL_ERROR_CODE, "No Fill");
	public static final AdError INTERNAL_ERROR = new AdError(INTERNAL_ERROR_CODE, "Internal Error");

	private final int code;
	private final String message;

	public AdError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getErrorCode() { return code; }
	public String getErrorMessage() { return message; }

	// Stand-in helpers: post on the main looper; a load of an empty placement id fails with NO_FILL.
	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	static void postLoad(final Ad ad, final AdListener l, final Runnable onLoaded) {
		final boolean ok = !TextUtils.isEmpty(ad.getPlacementId());
		post(new Runnable() {
			@Override
			public void run() {
				if (ok) onLoaded.run();
				if (l != null) {
					if (ok) l.onAdLoaded(ad); else l.onError(ad, NO_FILL);
				}
			}
		});
	}
}
