/*
 * Uses the same popup banner scheme as the Google wrapper, but for the Audience Network AdView,
 * which takes its unit id and size in the constructor and loads without a request object. Events
 * pass through an inner forwarder to the listener set by setAdListener. showAd builds and posts
 * the popup once, closeAd dismisses it, and destroy frees the view.
 */
package com.admob.mediation;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import java.lang.ref.WeakReference;

public class FacebookBannerAd {

    private AdView adView;
    /**
     * Held weakly so a finished activity can be collected; showAd returns early when it is gone.
     */
    private WeakReference<Activity> activityWeakReference;
    private PopupWindow mPopWindow;
    private int gravity = Gravity.NO_GRAVITY;
    private AdListener mAdListener;
    public FacebookBannerAd(Activity activity, AdSize adSize, String unitId) {
        adView = new AdView(activity, unitId, adSize);
        activityWeakReference = new WeakReference<>(activity);

        // Every callback is passed straight to mAdListener, so a listener must be set before
        // loadAd.
        adView.setAdListener(new FacebookAdListenerForwarder());
    }

    public void setAdListener(AdListener listener) {
        this.mAdListener = listener;
    }
    public void loadAd() {
        adView.loadAd();
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void showAd() {
        final Activity activity = activityWeakReference.get();
        if (activity == null) {
            return;
        }
        // A popup that already exists blocks further builds, so showing again needs closeAd first.
        if (mPopWindow == null) {
            mPopWindow = new PopupWindow(activity);
            // An unset gravity becomes bottom centre and is written back, so later popups keep it.
            if (gravity == Gravity.NO_GRAVITY) {
                gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
            }
            mPopWindow.setContentView(adView);
            mPopWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopWindow.setBackgroundDrawable(new BitmapDrawable());
            // Showing is deferred to the decor view's message queue on the UI thread; any
            // exception is printed and the popup is not shown.
            activity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mPopWindow.showAtLocation(activity.getWindow().getDecorView(), gravity, 0, 0);

                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void closeAd() {
        // When the popup is not showing, mPopWindow is left as it is.
        if (mPopWindow != null && mPopWindow.isShowing()) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }
    }
    /**
     * After this, adView is null and the instance cannot be reused.
     * A showing popup is dismissed first.
     */
    public void destroy() {
        closeAd();
        adView.destroy();
        adView = null;
        mPopWindow = null;
    }

    final class FacebookAdListenerForwarder implements AdListener {
        @Override
        public final void onError(Ad ad, AdError adError) {
            mAdListener.onError(ad, adError);
        }

        @Override
        public final void onAdLoaded(Ad ad) {
            mAdListener.onAdLoaded(ad);
        }

        @Override
        public final void onAdClicked(Ad ad) {
            mAdListener.onAdClicked(ad);
        }

        @Override
        public final void onLoggingImpression(Ad ad) {
            mAdListener.onLoggingImpression(ad);
        }
    }


}
