// Stand-in for the Google Mobile Ads SDK (play-services-ads, pre-20 API); not the real library.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize SMART_BANNER = new AdSize(-1, -2);
	private final int width, height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
