// Stand-in for the Facebook Audience Network SDK (old API); not the real library.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

// Texts derived from the placement id, image URLs empty; a click on a registered view is onAdClicked.
public class NativeAd implements Ad {
	static final Runnable NOTHING = new Runnable() {
		@Override
		public void run() {}
	};
	private static int sCount;

	private final String placementId;
	private AdListener listener;
	private boolean loaded;
	private String id;
	private final List<View> registered = new ArrayList<View>();

	public NativeAd(Context context, String placementId) {
		this.placementId = placementId;
	}

	@Override public String getPlacementId() { return placementId; }
	public void setAdListener(AdListener l) { listener = l; }
	public boolean isAdLoaded() { return loaded; }

	@Override
	public void loadAd() {
		AdError.postLoad(this, listener, new Runnable() {
			@Override
			public void run() {
				loaded = true;
				id = placementId + "-" + (++sCount);
			}
		});
	}

	// The view and every view inside it.
	public void registerViewForInteraction(View view) {
		List<View> views = new ArrayList<View>();
		collect(view, views);
		registerViewForInteraction(view, views);
	}

	private static void collect(View view, List<View> views) {
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
		}
	}

	public void registerViewForInteraction(View view, List<View> clickables) {
		unregisterView();
		for (View v : clickables) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the listener is told here; the real SDK also handles the click itself
					// and opens the ad's destination.
					if (listener != null) listener.onAdClicked(NativeAd.this);
				}
			});
			registered.add(v);
		}
	}

	public void unregisterView() {
		for (View v : registered) v.setOnClickListener(null);
		registered.clear();
	}

	@Override
	public void destroy() {
		unregisterView();
		listener = null;
		loaded = false;
	}

	public String getId() { return loaded ? id : null; }
	public Image getAdCoverImage() { return loaded ? new Image("") : null; }
	public Image getAdIcon() { return loaded ? new Image("") : null; }
	public String getAdSocialContext() { return loaded ? placementId + " social" : null; }
	/**
	 * The call to action is fixed here, and so is the 4.5 star rating below, while the real SDK
	 * gives both with each loaded ad.
	 */
	public String getAdCallToAction() { return loaded ? "Install" : null; }
	public String getAdBody() { return loaded ? placementId + " body" : null; }
	public String getAdTitle() { return loaded ? placementId + " title" : null; }
	public Rating getAdStarRating() { return loaded ? new Rating(4.5d) : null; }

	public static class Image {
		private final String url;

		public Image(String url) { this.url = url; }

		public String getUrl() { return url; }
	}

	public static class Rating {
		private final double value;

		public Rating(double value) { this.value = value; }

		public double getValue() { return value; }
	}
}
