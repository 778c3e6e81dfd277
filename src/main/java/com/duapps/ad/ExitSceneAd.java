/*
 * Shows an exit-confirmation popup built around a cached native ad. The constructor binds to the
 * shared cache pool for the pid and asks it to fill. load() reports ads that are already cached,
 * or starts a list request whose results arrive through mAdListArrivalListener; that listener
 * keeps only ads with a cover image and preloads those images. show() builds the popup once and
 * prefers a game-offer ad when the policy allows, otherwise it takes the oldest cached ad; it
 * binds that ad to the popup and reloads once the cache runs empty. Buttons dismiss the popup,
 * notify the listener and report events keyed by pid.
 */
package com.duapps.ad;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.admob.mediation.ClickTracker.TrackingTask;
import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.image.ImageLoader;
import com.duapps.ad.base.image.ImageLoadListener;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.games.GameOfferPolicy;
import com.duapps.ad.games.OfferAdManager;
import com.duapps.ad.interstitial.AdPopupWindow;
import com.duapps.ad.list.AdListArrivalListener;
import com.duapps.ad.list.cache.DuNativeAdsCache;
import com.duapps.ad.list.cache.INativeListRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 退出场景广告接入类
 * 1)App启动后调用load方法预加载广告，广告展示一次后即从缓存中移除
 * 2)退出场景弹出框显示的时候，调用show方法，获取广告数据展示，可通过updateContext更新为当前显示的Activity
 */
public class ExitSceneAd {

    private static final String TAG = "ExitSceneAd";
    //缓存池
    private static int CACHE_SIZE = 5;
    /**
     * Shared pool, fetched in the constructor with the application context; destory() releases
     * this pid's entry.
     */
    private DuNativeAdsCache mCachePool;
    private INativeListRequest mNativeListRequest;
    private Activity mContext;

    //广告缓存
    private List<NativeAd> mNativeAdCaches = new ArrayList<>();
    /**
     * -1 means no caller image was set, so setDefaultImage falls back to R.drawable.ad_image_bg.
     */
    private int mDefaultImageResouceId = -1;
    private int mPid;
    /**
     * True from the moment load() issues a request until the arrival listener gets a result or a
     * final error, so repeated load() calls don't stack requests.
     */
    private boolean mIsLoading = false;
    /**
     * Allows one retry after a timeout; load() sets it back to true and the first timeout clears
     * it.
     */
    private boolean mCanRetryLoad = true;
    private ExitSceneAdListener mAdListener;
    private AdPopupWindow mAdPopupWindow;
    private View mCloseBtnView;
    private View mExitBtnView;
    private View mCancelBtnView;
    private View mEnterMoreGamesView;
    private ObjectAnimator mShakeAnimator;
    /**
     * Set in show() when the ad came from OfferAdManager, so that show is counted as a game offer
     * and not through recordAdShown.
     */
    private boolean mIsGameOffer = false;

    /**
     * Ad picked for the popup being shown; registerView clears it after binding, so each show()
     * picks again.
     */
    private NativeAd mLoadedDuNativeAd;

    public ExitSceneAd(final Activity context, final int pid) {
        // Uses the default cache size of 5.
        this(context, pid, CACHE_SIZE);
    }


    /**
     * 构造方法
     *
     * @param context   显示广告的Activity
     * @param pid       广告位id
     * @param cacheSize 广告最大缓存数量
     */
    public ExitSceneAd(final Activity context, final int pid, int cacheSize) {
        this.mContext = context;
        mPid = pid;
        // getInstance returns a shared cache, so it is given the application context and not the
        // Activity.
        mCachePool = DuNativeAdsCache.getInstance(mContext.getApplicationContext());
        mNativeListRequest = mCachePool.getCachePool(pid, cacheSize);

        // The listener is attached before fill() is issued.
        mNativeListRequest.setListener(this.mAdListArrivalListener);

        fill();
    }

    public void fill() {
        // Does nothing when no request was obtained from the pool.
        if (mNativeListRequest != null) {
            mNativeListRequest.fillList();
        }
    }

    /**
     * Drops null entries and any ad whose isValid() is false. It goes through the iterator so it
     * can remove while walking the list, and it locks the list against the arrival callback adding
     * to it.
     */
    private void removeInvalidAd() {
        synchronized (mNativeAdCaches) {
            for (Iterator<NativeAd> iterator = mNativeAdCaches.iterator(); iterator.hasNext(); ) {
                NativeAd ad = iterator.next();
                if (ad == null || !ad.isValid()) {
                    LogHelper.d(TAG, "ad is inValid, remove ad");
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 加载广告
     */
    public void load() {
        // If any valid ad remains, the listener hears onAdLoaded at once and no request is made.
        // Otherwise one request starts, unless another is still in flight.
        LogHelper.d(TAG, "laod ad");
        removeInvalidAd();
        if (!mNativeAdCaches.isEmpty()) {
            if (mAdListener != null) {
                mAdListener.onAdLoaded();
            }
        } else {
            if (mIsLoading) {
                LogHelper.d(TAG, "ad is loading");
                return;
            }
            mNativeAdCaches.clear();
            mIsLoading = true;
            // Each new request gets a fresh chance at the single timeout retry.
            mCanRetryLoad = true;
            mNativeListRequest.loadList();
        }
    }

    AdListArrivalListener mAdListArrivalListener = new AdListArrivalListener() {
        @Override
        public final void onAdLoaded(List<NativeAd> list) {
            LogHelper.d(TAG, "onAdLoaded");
            mIsLoading = false;
            for (NativeAd ad : list) {
                //广告图片不能为空，否则广告展示不合适
                if (ad != null && !TextUtils.isEmpty(ad.getAdCoverImageUrl())) {
                    synchronized (mNativeAdCaches) {
                        mNativeAdCaches.add(ad);
                    }
                    LogHelper.d(TAG, "preload ad image url:" + ad.getAdCoverImageUrl());
                    ImageLoader.getInstance().preloadImage(ad.getAdCoverImageUrl());
                }
            }
            // The request's own cache is emptied once its ads have been copied into
            // mNativeAdCaches.
            mNativeListRequest.clearCache();
            if (mAdListener != null) {
                if (!mNativeAdCaches.isEmpty()) {
                    mAdListener.onAdLoaded();
                } else {
                    mAdListener.onAdFail(1001);
                }
            }
        }

        @Override
        public final void onAdError(AdError adError) {
            LogHelper.d(TAG, "onAdError error info:" + adError.getErrorMessage());
            // Only a timeout is retried, and only once per load(). mIsLoading stays true during
            // the retry, so load() calls in that window still return early. If the second attempt
            // also times out, mCanRetryLoad is already false, so the error goes to the listener.
            if (adError == AdError.TIME_OUT_ERROR && mCanRetryLoad) {
                LogHelper.d(TAG, "TIME_OUT_ERROR to retry");
                mNativeListRequest.loadList();
                mCanRetryLoad = false;
                return;
            } else {
                mIsLoading = false;
                LogHelper.d(TAG, adError.getErrorMessage());
                if (mAdListener != null) {
                    mAdListener.onAdFail(adError.getErrorCode());
                }
            }
        }
    };

    /**
     * Takes the oldest valid ad, at index 0, and removes it, so each cached ad is shown at most
     * once. Returns null when nothing valid is left.
     */
    private NativeAd getCacheNativeAd() {
        NativeAd nativeAd = null;
        removeInvalidAd();
        synchronized (mNativeAdCaches) {
            if (!mNativeAdCaches.isEmpty()) {
                nativeAd = mNativeAdCaches.remove(0);
            }
        }
        return nativeAd;
    }

    /**
     * 更新弹出框所用的Activity
     *
     * @param context 当前显示的Activity
     */
    public void updateContext(Activity context) {
        // Used the next time the popup is built. A popup that already exists stays attached to the
        // Activity it was created with.
        mContext = context;
    }

    /**
     * 展示退出场景弹出框及广告
     */
    public boolean show() {
        // A null or finishing Activity can't host the popup, so any existing popup is dropped and
        // false is returned.
        if (mContext != null && !mContext.isFinishing()) {
            try {
                initPopupWindow();
                //先检查限量游戏
                mIsGameOffer = false;
                // A game-offer ad takes precedence when the policy allows one. If consumeAd()
                // returns null, the cached ad path below is used instead.
                if (GameOfferPolicy.shouldShowGameOffer(mContext)) {
                    LogHelper.d(TAG, "limit ad show");
                    NativeAd nativeAd = OfferAdManager.getInstance().consumeAd();
                    if (nativeAd != null) {
                        LogHelper.d(TAG, "get game offer success");
                        mIsGameOffer = true;
                        mLoadedDuNativeAd = nativeAd;
                        GameOfferPolicy.recordGameOfferShown(mContext);
                    }
                }
                if (mLoadedDuNativeAd == null) {
                    mLoadedDuNativeAd = getCacheNativeAd();
                }

                if (mLoadedDuNativeAd != null) {
                    registerView(mLoadedDuNativeAd);
                    // Game offers were already recorded through recordGameOfferShown, so only
                    // regular ads are counted here.
                    if (!mIsGameOffer) {
                        GameOfferPolicy.recordAdShown(mContext);
                    }
                }
                // The popup is shown even when no ad was found, so the exit buttons still work.
                mAdPopupWindow.show();
                if (mAdListener != null) {
                    mAdListener.onAdPresent();
                }
                //show完成后，广告缓存为空时预加载
                if (mNativeAdCaches.isEmpty()) {
                    // Refills the cache for the next show.
                    LogHelper.d(TAG, "ad cache is empty ,preload ad");
                    load();
                }
            } catch (Exception e) {
                // Any failure while building or showing is reported as code 1001, the same code
                // used when a load yields no usable ad.
                LogHelper.d(TAG, "show ad with exception! e.getMessage : " + e.getMessage());
                if (mAdListener != null) {
                    mAdListener.onAdFail(1001);
                }
                return false;
            }
        } else {
            close();
            return false;
        }

        return true;
    }

    public void setDefaultImageResourceId(int id) {
        // Passing -1 brings back the built-in background.
        mDefaultImageResouceId = id;
    }

    /**
     * Binds the ad to the popup's views. The image callback sizes the image and reveals the media
     * area, and the media layout is registered so the ad tracks interaction with it. Does nothing
     * if the Activity is gone or the ad is null.
     */
    private void registerView(final NativeAd ad) {

        if (mContext != null && !mContext.isFinishing() && ad != null) {
            LogHelper.d(TAG, "registerView...ad.getImageUrl() : " + ad.getAdCoverImageUrl());
            ViewGroup viewGroup = (ViewGroup) mAdPopupWindow.getContentView();
            final ImageView imageView = (ImageView) viewGroup.findViewById(R.id.image);
            final ViewGroup mediaLayout = (ViewGroup) viewGroup.findViewById(R.id.media_layout);
            ImageView adLogoView = (ImageView) viewGroup.findViewById(R.id.ad_corner_image);
            adLogoView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            // The default background shows while the cover image is still loading.
            setDefaultImage(imageView);
            ImageLoader.getInstance().displayImage(ad.getAdCoverImageUrl(), imageView, new ImageLoadListener() {
                @Override
                public final void onLoadingFailed(String url, int errorCode) {
                    LogHelper.d(TAG, "onLoadingFailed, download image fail");
                    // Without an image the whole media area is hidden, leaving only the buttons.
                    if (mediaLayout != null) {
                        mediaLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public final void onLoadingComplete(View view, Bitmap loadedImage) {
                    //根据图片Bitmap信息，确定Imageview大小
                    // The image view's own resources, since destory() may have cleared mContext.
                    int widthPixels = imageView.getResources().getDisplayMetrics().widthPixels;
                    ViewGroup.LayoutParams layoutParams;

                    //横屏 显示方式
                    if (imageView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        // Landscape: a wide image takes a third of the screen width and a tall one
                        // takes width/3.6; the height follows the aspect ratio. For example,
                        // widthPixels 1920 and a 1200x600 image give ratio 2, width 640 and height
                        // 320.
                        float ratio = (float) loadedImage.getWidth() / loadedImage.getHeight();
                        int fillViewWidth;
                        if (ratio > 1f) {
                            //横图
                            fillViewWidth = (int) (widthPixels / 3.0f);
                        } else {
                            fillViewWidth = (int) (widthPixels / 3.6f);
                        }
                        float adImageWidth = fillViewWidth;
                        int adImageHeight = (int) (adImageWidth / ratio);
                        layoutParams = new FrameLayout.LayoutParams(
                                (int) adImageWidth,
                                adImageHeight);
                        ((FrameLayout.LayoutParams) layoutParams).setMargins(8, 8, 8, 8);
                        imageView.setLayoutParams(layoutParams);
                    } else {
                        //竖屏显示方式
                        int fillViewWidth = (int) (widthPixels * 0.68);
                        float ratio = (float) loadedImage.getWidth() / loadedImage.getHeight();
                        if (ratio > 1f) {
                            //横图
                            fillViewWidth = (int) (widthPixels * 0.8);
                        }
                        float adImageWidth = fillViewWidth;
                        int adImageHeight = (int) (adImageWidth / ratio);

                        layoutParams = new FrameLayout.LayoutParams(
                                (int) adImageWidth,
                                adImageHeight);
                        ((FrameLayout.LayoutParams) layoutParams).setMargins(8, 8, 8, 8);
                        imageView.setLayoutParams(layoutParams);
                    }
                    if (mediaLayout != null) {
                        // The media area becomes visible only once an image has arrived.
                        mediaLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            ad.setImpressionType("exit_scene");
            // The whole media layout, not just the image, is registered, so clicks anywhere in it
            // count for the ad.
            ad.registerViewForInteraction(mediaLayout);
            // Only clicks are forwarded to the listener; load and error callbacks for this ad are
            // ignored.
            ad.setMobulaAdListener(new DuAdDataCallBack() {
                @Override
                public void onAdError(AdError adError) {
                }

                @Override
                public void onAdLoaded(NativeAd adInfo) {
                }

                @Override
                public void onAdClick() {
                    if (mAdListener != null) {
                        mAdListener.onAdClicked();
                    }
                }
            });
            mLoadedDuNativeAd = null;
        }
    }

    /**
     * If the resource id can't be resolved, the exception is swallowed and the background stays as
     * it was.
     */
    private void setDefaultImage(ImageView imageView) {
        try {
            if (mDefaultImageResouceId == -1) {
                imageView.setBackgroundResource(R.drawable.ad_image_bg);
            } else {
                imageView.setBackgroundResource(mDefaultImageResouceId);
            }
        } catch (Exception e) {

        }
    }

    /**
     * 初始化popupwindow
     */
    private void initPopupWindow() {
        // Built only when no popup exists. onDismiss, close() and destory() clear the reference,
        // so the next show() rebuilds it with the current mContext.
        if (mAdPopupWindow == null) {
            mAdPopupWindow = new AdPopupWindow(mContext, R.layout.exit_scene_ad);
            ViewGroup contentView = (ViewGroup) mAdPopupWindow.getContentView();
            mCloseBtnView = contentView.findViewById(R.id.exit_close);
            mExitBtnView = contentView.findViewById(R.id.exit);
            mCancelBtnView = contentView.findViewById(R.id.cancel);
            mEnterMoreGamesView = contentView.findViewById(R.id.more_games);

            Rect frame = new Rect();
            mContext.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            // The top of the visible frame is the status bar height, used as top padding so the
            // content starts below the bar.
            int statusBarHeight = frame.top;
            contentView.setPadding(0, statusBarHeight, 0, 0);
            View adContentView = contentView.findViewById(R.id.media_layout);
            // When called from show(), the ad is picked only after this runs, so a fresh popup
            // normally starts with the media area hidden until registerView's image load reveals
            // it.
            if (mLoadedDuNativeAd == null) {
                adContentView.setVisibility(View.GONE);
            } else {
                adContentView.setVisibility(View.VISIBLE);
            }

            initButton();
            // Every way of closing, whether a button, close() or destory(), passes through here.
            // It stops the shake animation, fires onAdDismissed and drops the popup so it is
            // rebuilt next time.
            mAdPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public final void onDismiss() {
                    if (mShakeAnimator != null) {
                        mShakeAnimator.cancel();
                    }
                    if (mAdListener != null) {
                        mAdListener.onAdDismissed();
                    }
                    if (mAdPopupWindow != null) {
                        mAdPopupWindow = null;
                    }
                }
            });
            mAdPopupWindow.setTouchable(true);
            mAdPopupWindow.setFocusable(true);
            mAdPopupWindow.setOutsideTouchable(false);
            mAdPopupWindow.update();
        }
    }

    /**
     * Each button dismisses first, which fires onAdDismissed, then calls its own listener method,
     * then reports the same event name through TrackingTask and DuAdNetwork with the pid. The
     * close button has no callback of its own beyond the dismissal.
     */
    private void initButton() {
        mCloseBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (mAdPopupWindow != null) {
                    mAdPopupWindow.dismiss();
                }
                TrackingTask.reportKeyedSid(mContext, "game_exit_close", mPid);
                reportIPLEvent("game_exit_close");
            }
        });

        //强制退出
        mExitBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (mAdPopupWindow != null) {
                    mAdPopupWindow.dismiss();
                }
                if (mAdListener != null) {
                    mAdListener.onExit();
                }
                TrackingTask.reportKeyedSid(mContext, "game_exit_yes", mPid);
                reportIPLEvent("game_exit_yes");
            }
        });

        //取消退出
        mCancelBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (mAdPopupWindow != null) {
                    mAdPopupWindow.dismiss();
                }
                if (mAdListener != null) {
                    mAdListener.onCancel();
                }
                TrackingTask.reportKeyedSid(mContext, "game_exit_cancel", mPid);
                reportIPLEvent("game_exit_cancel");
            }
        });

        //进入更多游戏
        mEnterMoreGamesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (mAdPopupWindow != null) {
                    mAdPopupWindow.dismiss();
                }
                if (mAdListener != null) {
                    mAdListener.onEnterMoreGames();
                }
                TrackingTask.reportKeyedSid(mContext, "game_exit_more_games", mPid);
                reportIPLEvent("game_exit_more_games");
            }
        });
        // Makes the more-games button shake until the popup is dismissed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mShakeAnimator = TrackingTask.createShakeAnimator(mEnterMoreGamesView, 0.5f);
            // A new animator is created for each new popup and repeats until onDismiss cancels it.
            mShakeAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            mShakeAnimator.start();
        }
    }


    /**
     * 关闭广告弹出框
     */
    public void close() {
        // Dismisses only a popup that is showing, but always clears the reference.
        if (mAdPopupWindow != null && mAdPopupWindow.isShowing()) {
            mAdPopupWindow.dismiss();
        }
        mAdPopupWindow = null;
    }

    /**
     * 销毁缓存广告并关闭弹出框
     */
    public void destory() {
        // After this mContext is null, so a later show() returns false.
        mCachePool.destroy(mPid);
        if (mAdPopupWindow != null) {
            mAdPopupWindow.dismiss();
            mAdPopupWindow = null;
        }
        mContext = null;
    }

    /**
     * 设置广告监听器
     *
     * @param listener 广告事件监听器
     */
    public void setAdListener(ExitSceneAdListener listener) {
        mAdListener = listener;
    }

    /**
     * Sends the event with the pid under the key "sid".
     */
    private void reportIPLEvent(String event) {
        Bundle extras = new Bundle();
        extras.putInt("sid", mPid);
        DuAdNetwork.reportEvent(event, extras);
    }

    /**
     * onAdLoaded and onAdFail come from load results, or from a failure inside show(). onAdPresent
     * follows a successful show, onAdDismissed follows every dismissal, onAdClicked follows an ad
     * click, and the other three follow their buttons.
     */
    public interface ExitSceneAdListener {

        void onEnterMoreGames();

        void onExit();

        void onCancel();

        void onAdClicked();

        void onAdDismissed();

        void onAdPresent();

        void onAdLoaded();

        void onAdFail(int adError);
    }
}
