// Stand-in for the Google Mobile Ads SDK (play-services-ads, pre-20 API); not the real library.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private AdListener listener;
	private AdSize adSize;
	private String unitId;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener l) { listener = l; }
	public void setAdSize(AdSize size) { adSize = size; }
	public void setAdUnitId(String id) { unitId = id; }

	/**
	 * Unlike the real SDK, no banner is ever shown; only callbacks are posted.
	 */
	public void loadAd(AdRequest request) {
		AdRequest.postLoad(unitId, listener, NOTHING);
	}

	public void destroy() {
		listener = null;
	}

	static final Runnable NOTHING = new Runnable() {
		@Override
		public void run() {}
	};
}
