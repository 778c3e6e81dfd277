/*
 * Gives the game static hooks to call at fixed points in play; each hook reports a named event
 * through DuAdNetwork, and some also drive ads held by the GameAdManager singleton. Game start and
 * game end load interstitials, but only when the no-ads flag is off. onPayForNoAds writes that
 * flag to SharedPrefsUtils, and those two hooks read it back. Exit goes to GameAdManager's
 * exit-scene ad, the simple offer wall is loaded with a point base, and more games opens
 * MoreGamesActivity.
 */
package com.duapps.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.duapps.ad.base.DuAdNetwork;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.SharedPrefsUtils;
import com.duapps.ad.games.MoreGamesActivity;

/**
 * 游戏相关逻辑的点位事件
 */
public class GameEvent {
    private static final String TAG = "GameEvent";

    /**
     * 游戏中的进入游戏事件
     *
     * @param activity 调用的activity
     */
    public static void onEnterGame(Activity activity) {
        LogHelper.i(TAG, "onEnterGame");
        // The event carries no extras.
        DuAdNetwork.reportEvent("enter_game", null);
    }

    /**
     * 游戏中的开始游戏事件（比如：进入匹配阶段或者对局阶段都可以）
     *
     * @param activity 调用的activity
     */
    public static void onStartGame(Activity activity) {
        LogHelper.i(TAG, "onStartGame");
        DuAdNetwork.reportEvent("game_start", null);
    }

    /**
     * 游戏中的开始游戏事件，非付费用户同时加载插屏广告
     *
     * @param activity 调用的activity
     */
    public static void onStartGameShowAd(Activity activity) {
        LogHelper.i(TAG, "onStartGame");
        //是否付费用户
        if (!SharedPrefsUtils.isPLayForNoAds(activity.getApplicationContext())) {
            LogHelper.i(TAG, "no pay for ad, try to show ad");
            final GameAdManager instance = GameAdManager.getInstance();
            // Nothing is loaded when the manager holds no start-game interstitial.
            if (instance.startGameInterstitialAd != null) {
                instance.startGameInterstitialAd.updateContext(activity);
                // The listener is replaced on every call and rebinds to this Activity. After each
                // dismissal it loads the next interstitial, so one is ready for the following
                // start.
                instance.startGameInterstitialAd.setInterstitialListener(new InterstitialListener() {
                    @Override
                    public void onAdClicked() {
                        LogHelper.i(TAG, "interstitial ad onAdClicked");
                    }

                    @Override
                    public void onAdDismissed() {
                        if (instance.startGameInterstitialAd != null) {
                            instance.startGameInterstitialAd.load();
                        }
                    }

                    @Override
                    public void onInterstitialPresent() {
                        LogHelper.i(TAG, "interstitial show success");
                    }

                    @Override
                    public void onInterstitialFailed(int errorCode) {

                    }

                    @Override
                    public void onInterstitialLoaded() {
                        LogHelper.i(TAG, "interstitial ad loaded success");
                    }
                });
                instance.startGameInterstitialAd.load();
            }
        }
        // Sent whether or not an ad was attempted.
        DuAdNetwork.reportEvent("game_start", null);
    }

    /**
     * 游戏中的游戏结束事件（比如：对局结算阶段）
     *
     * @param activity 调用的activity
     * @param success  true为胜利，false为失败
     */
    public static void onGameEnd(Activity activity, boolean success) {
        LogHelper.i(TAG, "onGameEnd");
        //是否付费用户
        if (!SharedPrefsUtils.isPLayForNoAds(activity.getApplicationContext())) {
            LogHelper.i(TAG, "no pay for ad, try to show ad");
            final GameAdManager instance = GameAdManager.getInstance();
            if (instance.endGameInterstitialAd != null) {
                instance.endGameInterstitialAd.updateContext(activity);
                instance.endGameInterstitialAd.setInterstitialListener(new InterstitialListener() {
                    @Override
                    public void onAdClicked() {
                        LogHelper.i(TAG, "interstitial ad onAdClicked");
                    }

                    @Override
                    public void onAdDismissed() {
                        //广告消失后，加载下一次的插屏广告
                        if (instance.endGameInterstitialAd != null) {
                            instance.endGameInterstitialAd.load();
                        }
                    }

                    @Override
                    public void onInterstitialPresent() {
                        LogHelper.i(TAG, "interstitial show success");
                    }

                    @Override
                    public void onInterstitialFailed(int errorCode) {

                    }

                    @Override
                    public void onInterstitialLoaded() {
                        LogHelper.i(TAG, "interstitial ad loaded success");
                    }
                });
                // Loads the interstitial through the listener just set, so its dismissal triggers
                // the next load.
                instance.endGameInterstitialAd.load();
            }
        }

        Bundle extras = new Bundle();
        // The result is sent as the string "1" or "0", not as a boolean.
        if (success) {
            extras.putString("success", "1");
        } else {
            extras.putString("success", "0");
        }
        DuAdNetwork.reportEvent("game_end", extras);
    }

    /**
     * 退出游戏事件，点击返回键的逻辑
     *
     * @param activity 调用的activity
     */
    public static void onExitGame(Activity activity) {
        LogHelper.i(TAG, "onExitGame");
        // With no listener, GameAdManager's default one finishes the game or opens more games.
        GameAdManager.getInstance().showExitAd(activity, null);
    }

    /**
     * 退出游戏事件，点击返回键的逻辑
     *
     * @param activity 调用的activity
     * @param listener 退出场景广告监听器
     */
    public static void onExitGame(Activity activity, ExitSceneAd.ExitSceneAdListener listener) {
        LogHelper.i(TAG, "onExitGame");
        // The caller's listener receives the exit popup's button and ad events.
        GameAdManager.getInstance().showExitAd(activity, listener);
    }

    /**
     * 从游戏进入offerwall页面
     *
     * @param activity  调用的activity
     * @param pionsBase offerwall奖励的基础积分
     */
    public static void onEnterOfferWall(Activity activity, int pionsBase) {
        LogHelper.i(TAG, "onEnterOfferWall");
        // The offer wall is opened first and the click event is reported afterwards.
        GameAdManager.enterOfferWall(activity, pionsBase);
        DuAdNetwork.reportEvent("offer_wall_click", null);
    }

    /**
     * 从游戏进入简易offerwall页面
     *
     * @param activity  调用的activity
     * @param pionsBase offerwall奖励的基础积分
     */
    public static void onEnterSimpleOfferWall(Activity activity, int pionsBase) {
        LogHelper.i(TAG, "onEnterSimpleOfferWall");
        GameAdManager instance = GameAdManager.getInstance();
        // The point base and Activity are set before load(), so the load uses both; nothing
        // happens if the manager holds no simple offer wall.
        if (instance.simpleOfferWallAd != null) {
            instance.simpleOfferWallAd.setPointBase(pionsBase);
            instance.simpleOfferWallAd.updateContext(activity);
            instance.simpleOfferWallAd.load();
        }
    }

    /**
     * 从游戏进入更多游戏页面（游戏中心）
     *
     * @param activity 调用的activity
     */
    public static void onEnterMoreGames(Activity activity) {
        LogHelper.i(TAG, "onEnterMoreGames");
        // Opens the game center directly; no event is reported.
        activity.startActivity(new Intent(activity, MoreGamesActivity.class));
    }

    /**
     * 游戏中内购成功的回调
     *
     * @param price         商品价格
     * @param amount_micros 以微单位表示的金额
     * @param currency_code 货币代码
     */
    public static void onIAPSuccess(String price, String amount_micros, String currency_code) {
        LogHelper.i(TAG, "onIAPSuccess");
        Bundle extras = new Bundle();
        // The three values are passed through as given, without parsing.
        extras.putString("price", price);
        extras.putString("amount_micros", amount_micros);
        extras.putString("currency_code", currency_code);

        DuAdNetwork.reportEvent("google_iap", extras);
    }

    /**
     * 从游戏中进入内置设置界面
     *
     * @param activity 调用的activity
     */
    public static void onEnterSetting(Activity activity) {
        LogHelper.i(TAG, "onEnterSetting");
        DuAdNetwork.reportEvent("enter_setting", null);
    }

    /**
     * 游戏中展示视频广告卡片
     */
    public static void onShowVideoAdCard() {
        LogHelper.i(TAG, "onShowVideoAdCard");
        DuAdNetwork.reportEvent("show_video_card", null);
    }

    /**
     * 游戏中展示幸运视频广告卡片
     */
    public static void onShowLucklyVideoAdCard() {
        LogHelper.i(TAG, "onShowVideoAdCard");
        // Reports the same "show_video_card" event as onShowVideoAdCard.
        DuAdNetwork.reportEvent("show_video_card", null);
    }


    /**
     * 从游戏中告知DU广告付费用户属性
     *
     * @param isPLayForNoAds true为付费用户，不显示广告
     */
    public static void onPayForNoAds(Activity activity, boolean isPLayForNoAds) {
        LogHelper.i(TAG, "onPayForNoAds is pay:" + isPLayForNoAds);
        // The value is stored through the Activity, and the start and end hooks read it back with
        // the application context.
        SharedPrefsUtils.setPlayForNoAds(activity, isPLayForNoAds);
    }
}
