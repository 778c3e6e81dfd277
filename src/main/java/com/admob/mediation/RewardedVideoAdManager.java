/*
 * Holds one process-wide rewarded video ad in static fields, so init must run before the other
 * methods, which otherwise do nothing. Events from the SDK pass through an inner forwarder that
 * logs them and relays them to the caller's listener. When install-reward mode is on and a show
 * asked for it, the SDK's reward is held back. Leaving the app hands the click to ClickTracker,
 * and a package-install receiver grants a default reward once ClickTracker accepts the installed
 * package.
 */
package com.admob.mediation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.admob.mediation.click.ClickHandler;
import com.duapps.ad.base.LogHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class RewardedVideoAdManager {

    private static final String TAG = "RewardedVideoAdManager";
    private static RewardedVideoAd sRewardedVideoAd;
    private static RewardedVideoAdListener sOutListener;
    private static String sAdmobUnitId;
    /**
     * Read once from Configurations in init; it also gates the receiver when a broadcast arrives.
     */
    private static boolean isInstallRewardMode = false;
    /**
     * Set only by show(boolean); plain show() leaves it as it was, so a true value carries over to
     * later shows.
     */
    private static boolean sEnableInstallReward = false;
    /**
     * Non-null exactly while the receiver is registered.
     */
    private static InstallRewardReceiver sInstallReceiver;

    /**
     * Calling init again replaces the unit id, listener and forwarder, but the receiver is
     * registered at most once.
     */
    public static void init(Context context, String adUnitId, RewardedVideoAdListener adListener) {

        sAdmobUnitId = adUnitId;
        sRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        sOutListener = adListener;
        sRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoEventForwarder());
        isInstallRewardMode = Configurations.isVideoInstallRewardMode();
        if (isInstallRewardMode) {
            registerInstallReceiver(context);
        }
    }

    public static void loadAd(AdRequest adRequest) {
        if (sRewardedVideoAd != null) {
            sRewardedVideoAd.loadAd(sAdmobUnitId, adRequest);
        }
    }

    /**
     * load video using default AdRequest.Builder().build()
     */
    public static void loadAd() {
        loadAd(new AdRequest.Builder().build());
    }

    /**
     * Returns false before init.
     */
    public static boolean isLoaded() {
        return sRewardedVideoAd != null && sRewardedVideoAd.isLoaded();
    }

    /**
     * video show
     */
    public static void show() {
        if (sRewardedVideoAd != null && sRewardedVideoAd.isLoaded()) {
            sRewardedVideoAd.show();
        }
    }

    /**
     * show video with installReward
     * @param enableInstallReward whether the reward waits for an app install
     */
    public static void show(boolean enableInstallReward) {
        sEnableInstallReward = enableInstallReward;
        show();
    }


    public static void resume(Context context) {
        if (sRewardedVideoAd != null) {
            sRewardedVideoAd.resume(context);
        }
    }

    public static void pause(Context context) {
        if (sRewardedVideoAd != null) {
            sRewardedVideoAd.pause(context);
        }
    }

    /**
     * The receiver is unregistered only when the ad instance exists.
     */
    public static void destroy(Context context) {
        if (sRewardedVideoAd != null) {
            sRewardedVideoAd.destroy(context);
            unRegisterInstallReceiver(context);
        }
    }

    /**
     * Registered on the application context so it outlives the given context; the package scheme
     * is needed because ACTION_PACKAGE_ADDED intents carry a package URI as their data.
     */
    private static void registerInstallReceiver(Context context) {
        if (sInstallReceiver == null) {
            sInstallReceiver = new InstallRewardReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            context.getApplicationContext().registerReceiver(sInstallReceiver, filter);
        }
    }

    private static void unRegisterInstallReceiver(Context context) {
        if (sInstallReceiver != null) {
            // Unregistered on the same application context it was registered on.
            context.getApplicationContext().unregisterReceiver(sInstallReceiver);
            sInstallReceiver = null;
        }
    }

    static final class InstallRewardReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive( Context context, Intent intent) {
            // sEnableInstallReward is not checked here, so any install during install-reward mode
            // is offered to ClickTracker.
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && isInstallRewardMode) {
                // For the data package:com.example.app this gives com.example.app.
                String pkgName = intent.getData().getSchemeSpecificPart();
                Log.i(TAG, "onReceive install pkgName:" + pkgName);

                // The reward is sent only when checkInstallTask returns true and a listener
                // exists.
                boolean isReward = ClickTracker.getInstance().checkInstallTask(pkgName);

                if (isReward && sOutListener != null) {
                    //install complete and rewarded
                    sOutListener.onRewarded(new DefaultRewardItem());
                }
            }
        }
    }

    //default RewardItem
   static final class DefaultRewardItem implements RewardItem {

        /**
         * Install rewards carry this item: an empty type and an amount of 1.
         */
        @Override
        public final String getType() {
            return "";
        }

        @Override
        public final int getAmount() {
            return 1;
        }
    }

    /**
     * Every callback is logged and relayed only when a caller listener is set.
     */
    static final class RewardedVideoEventForwarder implements RewardedVideoAdListener {

        @Override
        public final void onRewardedVideoAdLoaded() {
            LogHelper.i(TAG, "onRewardedVideoAdLoaded");
            if (sOutListener != null) {
                sOutListener.onRewardedVideoAdLoaded();
            }
        }

        @Override
        public final void onRewardedVideoAdOpened() {
            LogHelper.i(TAG, "onRewardedVideoAdOpened");
            ClickHandler clickHandler = ClickHandler.getInstance();
            LogHelper.i("PCHandler", "onRewardedVideoAdOpened");
            // Opening marks video as the ad ClickHandler currently shows, before the caller hears
            // of it.
            clickHandler.currentShowAd = ClickHandler.Mode.VIDEO;
            if (sOutListener != null) {
                sOutListener.onRewardedVideoAdOpened();
            }
        }

        @Override
        public final void onRewardedVideoStarted() {
            LogHelper.i(TAG, "onRewardedVideoStarted");
            if (sOutListener != null) {
                sOutListener.onRewardedVideoStarted();
            }
        }

        @Override
        public final void onRewardedVideoAdClosed() {
            LogHelper.i(TAG, "onRewardedVideoAdClosed");
            if (sOutListener != null) {
                sOutListener.onRewardedVideoAdClosed();
            }
        }

        @Override
        public final void onRewarded(RewardItem rewardItem) {
            LogHelper.i(TAG, "onRewarded");
            // The SDK reward is relayed unless both flags are true; with both true it is dropped
            // and the install receiver grants the reward instead.
            if (!(sEnableInstallReward && isInstallRewardMode)) {
                if (sOutListener != null) {
                    sOutListener.onRewarded(rewardItem);
                }
            } else {
                // wait install complete
                LogHelper.i(TAG, "wait install to rewarded");
            }

        }

        @Override
        public final void onRewardedVideoAdLeftApplication() {
            LogHelper.i(TAG, "onRewardedVideoAdLeftApplication");
            if (sOutListener != null) {
                sOutListener.onRewardedVideoAdLeftApplication();
            }
            // The caller is told first; then, only with both flags true, the click is handed to
            // ClickTracker for the later install check.
            if (sEnableInstallReward && isInstallRewardMode) {
                ClickTracker.getInstance().trackingClick();
            }

        }

        @Override
        public final void onRewardedVideoAdFailedToLoad(int errorCode) {
            LogHelper.i(TAG, "onRewardedVideoAdFailedToLoad errorCode:" + errorCode);
            if (sOutListener != null) {
                sOutListener.onRewardedVideoAdFailedToLoad(errorCode);
            }
        }
    }


}
