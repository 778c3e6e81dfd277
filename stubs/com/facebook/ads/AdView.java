// Stand-in for the Facebook Audience Network SDK (old API); not the real library.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
	private final String placementId;
	private AdListener listener;

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
		this.placementId = placementId;
	}

	@Override public String getPlacementId() { return placementId; }
	public void setAdListener(AdListener l) { listener = l; }

	@Override
	public void loadAd() {
		AdError.postLoad(this, listener, NativeAd.NOTHING);
	}

	@Override
	public void destroy() {
		listener = null;
	}
}
