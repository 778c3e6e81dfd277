// Stand-in for the Facebook Audience Network SDK (old API); not the real library.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {
	public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
		super(context);
	}
}
