/*
 * Wraps a Google Mobile Ads banner in a PopupWindow laid over the activity's decor view. The
 * constructor builds the AdView and routes its events through an inner forwarder to the listener
 * given by setAdListener. loadAd requests an ad, showAd builds and posts the popup once, closeAd
 * dismisses it, and destroy releases the AdView for good.
 */
package com.admob.mediation;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

public class AdmobBannerAd {

    private AdView adView;
    /**
     * Held weakly so the wrapper does not keep the activity alive; showAd does nothing once the
     * activity is gone.
     */
    private WeakReference<Activity> activityWeakReference;
    private PopupWindow mPopWindow;
    /**
     * NO_GRAVITY stands for unset; showAd replaces it with bottom centre.
     */
    private int gravity = Gravity.NO_GRAVITY;
    private AdListener mAdListener;
    public AdmobBannerAd(Activity activity, AdSize adSize, String unitId) {
        adView = new AdView(activity);
        activityWeakReference = new WeakReference<>(activity);

        // The forwarder calls mAdListener directly, so setAdListener must be called before
        // loading.
        adView.setAdListener(new AdmobAdListenerForwarder());
        adView.setAdSize(adSize);
        adView.setAdUnitId(unitId);
    }

    public void setAdListener(AdListener listener) {
        this.mAdListener = listener;
    }
    public void loadAd() {
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void showAd() {
        final Activity activity = activityWeakReference.get();
        if (activity == null) {
            return;
        }
        // While a popup exists, repeated showAd calls do nothing; closeAd clears it, so the next
        // call builds a new popup around the same adView.
        if (mPopWindow == null) {
            mPopWindow = new PopupWindow(activity);
            if (gravity == Gravity.NO_GRAVITY) {
                gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
            }
            mPopWindow.setContentView(adView);
            mPopWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopWindow.setBackgroundDrawable(new BitmapDrawable());
            // The show is posted to the decor view's queue, so it runs later on the UI thread
            // rather than inside this call; errors there are only printed.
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
        if (mPopWindow != null && mPopWindow.isShowing()) {
            mPopWindow.dismiss();
            mPopWindow = null;
        }
    }
    /**
     * After this, adView is null, so the instance cannot be loaded or shown again.
     * A showing popup is dismissed first.
     */
    public void destroy() {
        closeAd();
        adView.destroy();
        adView = null;
        mPopWindow = null;
    }

    final class AdmobAdListenerForwarder extends AdListener {
        @Override
        public final void onAdClosed() {
            mAdListener.onAdClosed();
        }

        @Override
        public final void onAdFailedToLoad(int errorCode) {
            mAdListener.onAdFailedToLoad(errorCode);
        }

        @Override
        public final void onAdLeftApplication() {
            mAdListener.onAdLeftApplication();
        }

        @Override
        public final void onAdOpened() {
            mAdListener.onAdOpened();
        }

        @Override
        public final void onAdLoaded() {
            mAdListener.onAdLoaded();
        }
    }


}
