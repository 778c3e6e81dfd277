/*
 * Shows a game-offer ad from OfferAdManager in a popup window over a caller's activity, as a
 * single shared instance. show posts to the activity's decor view. On that post, showInterstitial
 * takes one ad, builds the popup once in initPopupWindow, fills and registers it in registerView,
 * then shows it, reporting onAdShow or onAdShowFail. The popup field is cleared on dismiss, so the
 * next show builds a new popup for the current activity. The listener and context persist across
 * shows until destory.
 */
package com.duapps.ad.games;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.admob.mediation.ClickTracker;
import com.duapps.ad.AdError;
import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.R;
import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.image.ImageLoader;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.interstitial.AdPopupWindow;
import com.duapps.ad.interstitial.RoundImageView;

/**
 * 该类为游戏首页插屏相关调用接口
 */
public class MainSceneInterstitial {
    private static final String TAG = MainSceneInterstitial.class.getSimpleName();
    private static MainSceneInterstitial sInstance = null;
    private MainInterstitialAdListener mAdListener;
    private Context mContext;
    private NativeAd mLoadedDuNativeAd;
    private AdPopupWindow mAdPopupWindow;
    private ObjectAnimator mButtonAnimator;

    /**
     * Creates the instance lazily. The second null check inside the lock stops two threads that
     * both saw null from each creating one.
     */
    public static MainSceneInterstitial getInstance() {
        if (sInstance == null) {
            synchronized (MainSceneInterstitial.class) {
                if (sInstance == null) {
                    sInstance = new MainSceneInterstitial();
                }
            }
        }
        return sInstance;
    }

    private MainSceneInterstitial() {

    }


    /**
     * 展现主页插屏
     */
    public void show(final Activity activity) {
        try {
            LogHelper.d(TAG, "call show");
            // The work is posted to the decor view so it runs on the UI thread. mContext is set
            // before showInterstitial because initPopupWindow and registerView read resources
            // through it.
            activity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    mContext = activity.getApplicationContext();
                    showInterstitial(activity);
                }
            });
        } catch (Exception e) {
            LogHelper.e(TAG, "show exception " + e.getMessage());
        }
    }

    /**
     * 需要在show之前调用
     */
    public void setAdListener(MainInterstitialAdListener adListener) {
        mAdListener = adListener;
    }

    private void showInterstitial(Activity activity) {
        LogHelper.d(TAG, "showInterstitial");
        if (activity == null || activity.isFinishing()) {
            LogHelper.d(TAG, "showInterstitial Main activity is null or isFinishing");
            if (mAdListener != null) {
                mAdListener.onAdShowFail();
            }
            return;
        }
        // consumeAd hands over one ad. A null result reports a show failure and no popup is built.
        mLoadedDuNativeAd = OfferAdManager.getInstance().consumeAd();
        if (mLoadedDuNativeAd == null) {
            LogHelper.d(TAG, "showInterstitial fail ad is null, to preload next ad");
            if (mAdListener != null) {
                mAdListener.onAdShowFail();
            }
            return;
        }

        // The popup must exist before registerView, which reads views from its content view.
        initPopupWindow(activity);
        //注册推荐游戏
        registerView(mLoadedDuNativeAd);
        try {
            mAdPopupWindow.show();
            if (mAdListener != null) {
                mAdListener.onAdShow();
            }
        } catch (Exception e) {
            LogHelper.d(TAG, "showPopWindow exception " + e.getMessage());
            if (mAdListener != null) {
                mAdListener.onAdShowFail();
            }
        }
    }

    /**
     * Fills the popup for the current orientation: icon, call-to-action, title and description in
     * landscape, with a null check for each, and only the cover image in portrait. It then
     * registers the container for clicks and reports the show event.
     */
    private void registerView(final NativeAd nativeAd) {
        ViewGroup popContentView = (ViewGroup) mAdPopupWindow.getContentView();
        ViewGroup container = (ViewGroup) popContentView.findViewById(R.id.container);
        ImageView image = (ImageView) popContentView.findViewById(R.id.image);
        //横屏布局中才有图标、按钮等内容
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RoundImageView ivIcon = (RoundImageView) popContentView.findViewById(R.id.icon);
            if (ivIcon != null) {
                if (TextUtils.isEmpty(nativeAd.getAdIconUrl())) {
                    ivIcon.setVisibility(View.GONE);
                } else {
                    ivIcon.setVisibility(View.VISIBLE);
                    ivIcon.setBackgroundResource(R.drawable.ad_icon_bg);
                    ImageLoader.getInstance().displayImage(nativeAd.getAdIconUrl(), ivIcon);
                }
            }
            TextView button = (TextView) popContentView.findViewById(R.id.button);
            if (button != null) {
                button.setText(nativeAd.getAdCallToAction());
                // In landscape the button shakes until the popup is dismissed. In portrait the whole
                // container shakes four times, one run plus 3 repeats. Both need API 14 or higher.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    mButtonAnimator = ClickTracker.TrackingTask.createShakeAnimator(button, 0.5f);
                    mButtonAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                    mButtonAnimator.start();
                }
            }
            TextView title = (TextView) popContentView.findViewById(R.id.title);
            if (title != null) {
                title.setText(nativeAd.getAdTitle());
            }
            TextView desc = (TextView) popContentView.findViewById(R.id.desc);
            if (desc != null) {
                desc.setText(nativeAd.getAdBody());
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ObjectAnimator containerAnimator = ClickTracker.TrackingTask.createShakeAnimator(container, 0.5f);
                containerAnimator.setRepeatCount(3);
                containerAnimator.start();
            }
        }
        image.setBackgroundResource(R.drawable.ad_image_bg);
        LogHelper.i("MainSceneInterstitial", "image url :" + nativeAd.getAdCoverImageUrl());
        ImageLoader.getInstance().displayImage(nativeAd.getAdCoverImageUrl(), image, null);
        nativeAd.setMobulaAdListener(new DuAdDataCallBack() {
            @Override
            public void onAdLoaded(NativeAd nativeAd) {
            }

            @Override
            public void onAdError(AdError adError) {
            }

            // Clicks are reported as the game_offer_click event. The other callbacks are not acted
            // on.
            @Override
            public void onAdClick() {
                DuAdNetwork.reportEvent("game_offer_click", null);
            }
        });
        // mLoadedDuNativeAd is the same object as nativeAd here. It is cleared after registration
        // so a consumed ad is not kept or reused by a later show.
        mLoadedDuNativeAd.registerViewForInteraction(container);
        mLoadedDuNativeAd = null;
        DuAdNetwork.reportEvent("game_offer_show", null);
    }

    /**
     * Builds the popup only when none exists. The top padding equals the top of the visible
     * display frame, which keeps content below the status bar. In portrait the container is 80% of
     * the remaining height, with width = height / 1.7; 1920 with a top of 60 gives 1488 by 875. In
     * landscape the image is 88% of it, so 1080 with a top of 0 gives 950 by 558. The 8-pixel
     * margins are raw pixels.
     */
    private void initPopupWindow(Activity activity) {
        if (mAdPopupWindow == null) {
            mAdPopupWindow = new AdPopupWindow(activity, R.layout.main_scene_interstitial);
            ViewGroup popContentView = (ViewGroup) mAdPopupWindow.getContentView();
            View close = popContentView.findViewById(R.id.close);
            Rect rect = new Rect();
            //取得整个视图部分
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            popContentView.setPadding(0, rect.top, 0, 0);
            int height = mContext.getResources().getDisplayMetrics().heightPixels;
            if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                int adHeight = (int) ((height - rect.top) * 0.8);
                int adWidth = (int) (adHeight / 1.7);
                LinearLayout container = (LinearLayout) popContentView.findViewById(R.id.container);
                container.setLayoutParams(new FrameLayout.LayoutParams(adWidth, adHeight, Gravity.CENTER));
            } else {
                int adHeight = (int) ((height - rect.top) * 0.88);
                int adWidth = (int) (adHeight / 1.7);
                ImageView mainImage = (ImageView) popContentView.findViewById(R.id.image);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(adWidth, adHeight);
                layoutParams.setMargins(8, 8, 8, 8);
                mainImage.setLayoutParams(layoutParams);
            }
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mAdPopupWindow != null) {
                        mAdPopupWindow.dismiss();
                    }
                }
            });
            // On dismiss, the endless button shake is stopped, the listener is told, and the popup
            // field is cleared so the next show builds a fresh window.
            mAdPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (mButtonAnimator != null) {
                        mButtonAnimator.cancel();
                    }
                    if (mAdListener != null) {
                        mAdListener.onAdDismiss();
                    }
                    if (mAdPopupWindow != null) {
                        mAdPopupWindow = null;
                    }
                }
            });
            mAdPopupWindow.setTouchable(true);
            mAdPopupWindow.setFocusable(true);
            //点击外部不消失
            mAdPopupWindow.setOutsideTouchable(false);
            // update applies the touch, focus and outside-touch settings to the popup.
            mAdPopupWindow.update();
        }
    }

    /**
     * 关闭插屏广告
     */
    public void close() {
        // dismiss fires the dismiss listener, which already clears the field. The assignment below
        // also clears a popup that was built but not showing.
        if (mAdPopupWindow != null && mAdPopupWindow.isShowing()) {
            mAdPopupWindow.dismiss();
        }
        mAdPopupWindow = null;
    }

    /**
     * 销毁广告资源
     */
    public void destory() {
        // Dismissing first still sends onAdDismiss, because the listener is cleared only
        // afterwards. A later show sets mContext again, but no callbacks fire until setAdListener
        // is called once more.
        if (mAdPopupWindow != null) {
            mAdPopupWindow.dismiss();
            mAdPopupWindow = null;
        }
        mContext = null;
        mAdListener = null;
    }

    /**
     * onAdShow follows a successful popup show. onAdShowFail covers a null or finishing activity,
     * no available ad, or an exception while showing. onAdDismiss comes from the popup's dismiss
     * listener.
     */
    public interface MainInterstitialAdListener {
        void onAdShow();

        void onAdShowFail();

        void onAdDismiss();
    }
}
