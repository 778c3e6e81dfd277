// Stand-in for the Facebook Audience Network SDK (old API); not the real library.
package com.facebook.ads;

public final class AdSize {
	public static final AdSize BANNER_320_50 = new AdSize(320, 50);
	public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);
	public static final AdSize BANNER_HEIGHT_90 = new AdSize(-1, 90);
	public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(-1, 250);
	private final int width, height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
