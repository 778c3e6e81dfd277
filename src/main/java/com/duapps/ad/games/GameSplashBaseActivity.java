/*
 * Shows a full-screen splash with an ad or a game offer before the game, then leaves by calling
 * the subclass's onEnterGameActivity, GameEvent.onEnterGame and finish. onCreate reads the show
 * type, skip time and load wait from SharedPrefsUtils and posts mJumpToGameRunnable after the load
 * wait. It then calls initAd, which loads either a game offer through the OfferAdManager singleton
 * or a DuNativeAd. Displaying either ad records the display with GameOfferPolicy and reposts the
 * runnable with the skip time, so a shown ad stays up for mSkipTimeSecond counted from display. If
 * nothing is shown before the wait ends, the runnable enters the game with no ad.
 */
package com.duapps.ad.games;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admob.mediation.ClickTracker;
import com.duapps.ad.AdError;
import com.duapps.ad.DuAdListener;
import com.duapps.ad.DuAdMediaView;
import com.duapps.ad.DuNativeAd;
import com.duapps.ad.GameEvent;
import com.duapps.ad.R;
import com.duapps.ad.base.AdConfigManager;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.SharedPrefsUtils;
import com.duapps.ad.base.image.ImageLoader;
import com.duapps.ad.base.image.ImageLoadListener;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.internal.utils.AdSourceUtils;
import com.facebook.ads.AdChoicesView;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;

public abstract class GameSplashBaseActivity extends Activity {
    private static final String TAG = "GameSplashBaseActivity";
    /**
     * Values of mShowType as read from preferences. Type 3 chooses per launch between the offer
     * and the native ad through GameOfferPolicy. A value outside 1 to 3 matches no case in initAd,
     * so nothing loads and only the timer runs.
     */
    private static final int SPLASH_SHOW_RECOMMEND_TYPE = 1;
    private static final int SPLASH_SHOW_AD_TYPE = 2;
    private static final int SPLASH_SHOW_AD_INTERVAL = 3;

    private int mShowType = SPLASH_SHOW_RECOMMEND_TYPE;
    private FrameLayout mSplashAdContainer;
    private View mSkipView;
    private View mDuGameBottomView;
    private Handler mHandler;
    private DuNativeAd mDuNativeAd;
    /**
     * The default of 5 is overwritten in onCreate before any use.
     */
    private int mSkipTimeSecond = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_game_splash);
        initView();
        mShowType = SharedPrefsUtils.getSplashAdType(getApplicationContext());
        mSkipTimeSecond = SharedPrefsUtils.getSplashAdSkipTimeSecond(getApplicationContext());
        int waitSecond = SharedPrefsUtils.getSplashAdLoadWaitTimeSecond(getApplicationContext());
        mHandler = new Handler();
        // The wait is given in seconds, so 3 becomes 3000 ms. If nothing is displayed before then,
        // the game is entered without an ad.
        mHandler.postDelayed(mJumpToGameRunnable, waitSecond * 1000);
        LogHelper.i(TAG, "show type:" + mShowType + ",load time:" + waitSecond +",skip time:"+mSkipTimeSecond);
        // Loading starts only after the handler and the first timer exist, because both show
        // methods cancel and repost mJumpToGameRunnable on mHandler.
        initAd();
    }

    private void initView() {
        mDuGameBottomView = findViewById(R.id.ll_bottom_logo);
        mSplashAdContainer = (FrameLayout) findViewById(R.id.splash_ad_body);
        mSkipView = findViewById(R.id.skip_view);
        // Skipping runs the same steps as the timer, in the same order, and cancels the timer.
        mSkipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.removeCallbacks(mJumpToGameRunnable);
                onEnterGameActivity();
                GameEvent.onEnterGame(GameSplashBaseActivity.this);
                finish();
            }
        });
    }

    public void initAd() {
        switch (mShowType) {
            case SPLASH_SHOW_RECOMMEND_TYPE:
                loadGameOffer();
                break;
            case SPLASH_SHOW_AD_TYPE:
                loadNativeAd();
                break;
            case SPLASH_SHOW_AD_INTERVAL:
                //按照配置的间隔轮询模式显示
                if (GameOfferPolicy.shouldShowGameOffer(getApplicationContext())) {
                    loadGameOffer();
                } else {
                    loadNativeAd();
                }
                break;
        }
    }

    //加载推荐的游戏原生
    private void loadGameOffer() {
        // offerListener is a single public field on a shared singleton, so this assignment
        // replaces any earlier listener. It is cleared after the first callback so that later
        // preloads do not reach this activity.
        OfferAdManager.getInstance().offerListener = new OfferAdManager.OfferListener() {
            @Override
            public void onOfferLoaded() {
                // When no offer is ready, nothing is shown and the original load-wait timer still
                // decides when the game opens.
                NativeAd ad = OfferAdManager.getInstance().getReadyAd();
                if (ad != null) {
                    showGameOffer(ad);
                }
                OfferAdManager.getInstance().offerListener = null;
            }
        };
        OfferAdManager.getInstance().preload();
    }

    //加载原生广告
    private void loadNativeAd() {
        // A placement ID of zero or less skips the native ad entirely, and the splash just waits
        // out the timer.
        int adPlacementId = AdConfigManager.getInstance(this).splashPid;
        if (adPlacementId > 0) {
            mDuNativeAd = new DuNativeAd(this, adPlacementId, 5);
            mDuNativeAd.fill();
            // The listener is attached before load() so the load result has a receiver. An ad with
            // an empty image URL is ignored, because the layout is built around its main image.
            mDuNativeAd.setMobulaAdListener(new DuAdListener() {
                @Override
                public void onAdLoaded(DuNativeAd nativeAd) {
                    if (nativeAd != null && !TextUtils.isEmpty(nativeAd.getImageUrl())) {
                        showNativeAd(nativeAd);
                    }
                }

                @Override
                public void onError(final DuNativeAd nativeAd, final AdError adError) {

                }

                @Override
                public void onClick(final DuNativeAd nativeAd) {

                }
            });
            mDuNativeAd.load();
        }
    }

    /**
     * Replaces the logo view's layout params with RelativeLayout params aligned to the parent
     * bottom, keeping its current size, and resets the translation. The logo therefore rests at
     * the bottom by layout rather than by offset once the slide ends.
     */
    private void setLogoViewButtom() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mDuGameBottomView.getWidth(), mDuGameBottomView.getHeight());
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mDuGameBottomView.setLayoutParams(params);
        mDuGameBottomView.setTranslationY(0);
    }

    /**
     * Slides the bottom logo view down by half of the screen height minus the bottom bar height.
     * The container is hidden during the slide and shown again, with the skip view, when the slide
     * ends. For example, a height of 1920 and a bar of 160 give (1920 - 160) / 2 = 880 pixels. The
     * division is integer division before the float conversion, so 1761 would also give 880.
     */
    private void startLogoTranslateAnim() {
        int height = getResources().getDisplayMetrics().heightPixels;
        int orientation = getResources().getConfiguration().orientation;
        int bottomHeight;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomHeight = getResources().getDimensionPixelOffset(R.dimen.du_game_splash_bottom_height);
        } else {
            bottomHeight = getResources().getDimensionPixelOffset(R.dimen.du_game_splash_bottom_height_land);
        }
        mSplashAdContainer.setVisibility(View.GONE);
        float transY = (height - bottomHeight) / 2;
        LogHelper.i(TAG, "logo view translationY:" + transY);
        ObjectAnimator animator = ObjectAnimator.ofFloat(mDuGameBottomView, "translationY", 0, transY);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mSplashAdContainer.setVisibility(View.VISIBLE);
                mSkipView.setVisibility(View.VISIBLE);
                setLogoViewButtom();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(800);
        animator.start();
        // The container fades from alpha 0 to 1 over the same 800 ms as the logo slide.
        ObjectAnimator adAnimator = ObjectAnimator.ofFloat(mSplashAdContainer, "alpha", 0.0f, 1.0f);
        adAnimator.setDuration(800);
        adAnimator.start();
    }


    /**
     * Picks the layout by ad source. The two AdMob layouts are expected to inflate to the matching
     * native ad view types, which the instanceof checks below rely on. Any other source uses the
     * generic body. The view is inflated with no parent, and the container adds it later.
     */
    private void showNativeAd(final DuNativeAd nativeAd) {
        startLogoTranslateAnim();
        int layoutId = R.layout.layout_splash_ad_body;
        if (AdSourceUtils.isAdmobInstallAd(nativeAd)) {
            layoutId = R.layout.layout_splash_admob_install_ad_body;
        } else if (AdSourceUtils.isAdmobContentAd(nativeAd)) {
            layoutId = R.layout.layout_splash_admob_content_ad_body;
        }
        View adView = LayoutInflater.from(GameSplashBaseActivity.this).inflate(layoutId, null);
        final ImageView blur_bg = (ImageView) adView.findViewById(R.id.blur_bg);
        final ImageView main_image = (ImageView) adView.findViewById(R.id.main_image);
        ImageView adLogoView = (ImageView) adView.findViewById(R.id.iv_ad_logo);
        ImageView iconImage = (ImageView) adView.findViewById(R.id.iv_icon);
        TextView titleText = (TextView) adView.findViewById(R.id.tv_title);
        TextView desText = (TextView) adView.findViewById(R.id.tv_des);
        Button callToAction = (Button) adView.findViewById(R.id.btn_call_to_action);
        // Once the main image loads, the bitmap from createBlurThumb with 10 becomes the
        // background of blur_bg. For Facebook ads the main image is hidden because the media view
        // takes its place. Any exception is only logged, so a bad bitmap leaves the background
        // unset.
        ImageLoader.getInstance().displayImage(nativeAd.getImageUrl(), main_image, new ImageLoadListener() {
            @Override
            public void onLoadingComplete(final View view, final Bitmap bitmap) {
                try {
                    if (AdSourceUtils.isFacebookAd(nativeAd)) {
                        main_image.setVisibility(View.GONE);
                    }
                    Bitmap resultBitmap = ClickTracker.TrackingTask.createBlurThumb(bitmap, 10);
                    blur_bg.setBackgroundDrawable(new BitmapDrawable(getResources(), resultBitmap));
                } catch (Exception e) {
                    LogHelper.d(TAG, "Something wrong happened while icon onLoadingComplete, message: " + e.getMessage());
                }
            }

            @Override
            public void onLoadingFailed(final String url, final int errorCode) {
                Log.i(TAG, "onLoadingFailed url:"+url+"errCode:"+errorCode);
            }
        });
        // An empty icon URL hides the icon instead of leaving an empty slot.
        if (!TextUtils.isEmpty(nativeAd.getIconUrl())) {
            ImageLoader.getInstance().displayImage(nativeAd.getIconUrl(), iconImage);
        }else{
            iconImage.setVisibility(View.GONE);
        }
        titleText.setText(nativeAd.getTitle());
        desText.setText(nativeAd.getShortDesc());
        callToAction.setText(nativeAd.getCallToAction());
        this.mSplashAdContainer.addView(adView);
        // For Facebook ads the media view autoplays and an AdChoicesView is added to the media
        // frame, but only when the original ad object is present. The main image is hidden in both
        // cases.
        if (AdSourceUtils.isFacebookAd(nativeAd)) {
            com.facebook.ads.NativeAd fbNativeAd = (com.facebook.ads.NativeAd) nativeAd.getOrgAdData();
            if (fbNativeAd != null) {
                main_image.setVisibility(View.GONE);
                DuAdMediaView adMediaView = (DuAdMediaView) adView.findViewById(R.id.media_view);
                adMediaView.setVisibility(View.VISIBLE);
                adMediaView.setAutoPlay(true);
                adMediaView.setNativeAd(nativeAd);
                AdChoicesView adChoicesView = new AdChoicesView(getApplicationContext(), fbNativeAd, true);
                FrameLayout fbMediaLayout = (FrameLayout) adView.findViewById(R.id.fl_media_layout);
                fbMediaLayout.addView(adChoicesView);
            }
            main_image.setVisibility(View.GONE);
            nativeAd.registerViewForInteraction(adView);
        } else if (AdSourceUtils.isAdmobInstallAd(nativeAd) && adView instanceof NativeAppInstallAdView) {
            NativeAppInstallAdView adInstallAdView = (NativeAppInstallAdView) adView;
            adInstallAdView.setHeadlineView(titleText);
            adInstallAdView.setIconView(iconImage);
            adInstallAdView.setBodyView(desText);
            adInstallAdView.setImageView(main_image);
            adInstallAdView.setStarRatingView((ViewGroup) adInstallAdView.findViewById(R.id.star_layout));
            adInstallAdView.setCallToActionView(callToAction);
            nativeAd.registerViewForInteraction(adInstallAdView);
        } else if (AdSourceUtils.isAdmobContentAd(nativeAd) && adView instanceof NativeContentAdView) {
            NativeContentAdView adContentAdView = (NativeContentAdView) adView;
            adContentAdView.setHeadlineView(titleText);
            adContentAdView.setLogoView(iconImage);
            adContentAdView.setBodyView(desText);
            adContentAdView.setImageView(main_image);
            adContentAdView.setCallToActionView(callToAction);
            nativeAd.registerViewForInteraction(adContentAdView);
        } else {
            // Only the generic branch shows the ad logo view and registers the whole inflated
            // view.
            adLogoView.setVisibility(View.VISIBLE);
            nativeAd.registerViewForInteraction(adView);
        }
        // The display is recorded with the same policy class that initAd consults for type 3.
        GameOfferPolicy.recordAdShown(getApplicationContext());
        mHandler.removeCallbacks(mJumpToGameRunnable);
        // Restarts the countdown from display. With a skip time of 5 the game opens 5000 ms after
        // this point, however much of the load wait was left.
        mHandler.postDelayed(mJumpToGameRunnable, mSkipTimeSecond * 1000);
    }

    /**
     * Builds a portrait offer from two image views in code, or a landscape offer from the inflated
     * body layout with icon and text. Both size the cover at 90% of the screen height minus the
     * bottom bar, with width = height / 1.7. For example, 1920 and 160 give 1584 by 931, since
     * 931.76 is truncated. The slide animation runs only after the cover loads, so a failed load
     * gives no animation.
     */
    private void showGameOffer(NativeAd nativeAd) {
        int height = getResources().getDisplayMetrics().heightPixels;
        int orientation = getResources().getConfiguration().orientation;
        int bottomHeight;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomHeight = getResources().getDimensionPixelOffset(R.dimen.du_game_splash_bottom_height);
            int adHeight = (int) ((height - bottomHeight) * 0.9);
            int adWidth = (int) (adHeight / 1.7);
            final ImageView mainImage = new ImageView(GameSplashBaseActivity.this);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(adWidth, adHeight, Gravity.CENTER);
            mainImage.setScaleType(ImageView.ScaleType.FIT_XY);
            mainImage.setLayoutParams(layoutParams);
            final ImageView bgImage = new ImageView(GameSplashBaseActivity.this);
            FrameLayout.LayoutParams bgLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            bgImage.setLayoutParams(bgLayoutParams);
            // The blurred copy of the cover becomes the full-size background behind it.
            ImageLoader.getInstance().displayImage(nativeAd.getAdCoverImageUrl(), mainImage, new ImageLoadListener() {
                @Override
                public void onLoadingComplete(final View view, final Bitmap loadedImage) {
                    try {
                        Bitmap bitmap = ClickTracker.TrackingTask.createBlurThumb(loadedImage, 10);
                        bgImage.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                    } catch (Exception e) {
                        LogHelper.d(TAG, "Something wrong happened while icon onLoadingComplete, message: " + e.getMessage());
                    }
                    startLogoTranslateAnim();
                }

                @Override
                public void onLoadingFailed(final String imageUrl, final int errorCode) {

                }
            });
            // The FrameLayout draws its children in the order they are added, so the background
            // goes in first and the cover sits on top.
            mSplashAdContainer.addView(bgImage);
            mSplashAdContainer.addView(mainImage);
            // In portrait only the cover image is passed for interaction, so it is the only view
            // tied to the offer.
            nativeAd.registerViewForInteraction(mainImage);
        } else {
            View adView = LayoutInflater.from(GameSplashBaseActivity.this).inflate(R.layout.layout_splash_ad_body, null);
            final ImageView blur_bg = (ImageView) adView.findViewById(R.id.blur_bg);
            final ImageView main_image = (ImageView) adView.findViewById(R.id.main_image);
            bottomHeight = getResources().getDimensionPixelOffset(R.dimen.du_game_splash_bottom_height_land);
            int adHeight = (int) ((height - bottomHeight) * 0.9);
            int adWidth = (int) (adHeight / 1.7);
            // These params are FrameLayout params, so main_image's parent in the body layout is
            // assumed to be a FrameLayout.
            FrameLayout.LayoutParams mainImgLp = new FrameLayout.LayoutParams(adWidth, adHeight);
            main_image.setLayoutParams(mainImgLp);
            ImageView iconImage = (ImageView) adView.findViewById(R.id.iv_icon);
            TextView titleText = (TextView) adView.findViewById(R.id.tv_title);
            TextView desText = (TextView) adView.findViewById(R.id.tv_des);
            Button callToAction = (Button) adView.findViewById(R.id.btn_call_to_action);
            ImageLoader.getInstance().displayImage(nativeAd.getAdCoverImageUrl(), main_image, new ImageLoadListener() {
                @Override
                public void onLoadingComplete(final View view, final Bitmap loadedImage) {
                    try {
                        Bitmap bitmap = ClickTracker.TrackingTask.createBlurThumb(loadedImage, 10);
                        blur_bg.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                    } catch (Exception e) {
                        LogHelper.d(TAG, "Something wrong happened while icon onLoadingComplete, message: " + e.getMessage());
                    }
                    startLogoTranslateAnim();
                }

                @Override
                public void onLoadingFailed(final String imageUrl, final int errorCode) {

                }
            });
            ImageLoader.getInstance().displayImage(nativeAd.getAdIconUrl(), iconImage);
            titleText.setText(nativeAd.getAdTitle());
            desText.setText(nativeAd.getAdBody());
            callToAction.setText(nativeAd.getAdCallToAction());
            this.mSplashAdContainer.addView(adView);
            nativeAd.registerViewForInteraction(adView);
        }
        // As with native ads, the display is recorded and the countdown restarts at
        // mSkipTimeSecond from now.
        GameOfferPolicy.recordGameOfferShown(getApplicationContext());
        mHandler.removeCallbacks(mJumpToGameRunnable);
        mHandler.postDelayed(mJumpToGameRunnable, mSkipTimeSecond * 1000);
    }

    /**
     * The timer, the skip click and onDestroy all refer to this single instance. removeCallbacks
     * only cancels the runnable when it is passed this same object.
     */
    private Runnable mJumpToGameRunnable = new Runnable() {
        @Override
        public void run() {
            onEnterGameActivity();
            GameEvent.onEnterGame(GameSplashBaseActivity.this);
            finish();
        }
    };

    /**
     * Subclasses define what entering the game does. It runs before GameEvent.onEnterGame and
     * finish, both from the timer and from the skip view.
     */
    public abstract void onEnterGameActivity();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared listener, and the native ad's, so a later load does not call into this
        // activity after it is destroyed.
        OfferAdManager.getInstance().offerListener = null;
        if (mDuNativeAd != null) {
            mDuNativeAd.destory();
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mJumpToGameRunnable);
        }
    }

    /**
     * Left empty so the back key does nothing, and the splash can only be left through the skip
     * view or the timer.
     */
    @Override
    public void onBackPressed() {
    }
}
