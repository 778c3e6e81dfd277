/*
 * Builds and holds a game's ad slots from the settings in AdConfigManager: two interstitials, a
 * simple offer wall and a lazily created exit popup. init must run before the public fields are
 * read. A pid of 0 leaves a slot null, so callers check for null. The exit popup is one instance
 * reused by every showExitAd call, with its context and listener swapped each time.
 */
package com.duapps.ad;

import android.app.Activity;
import android.content.Intent;

import com.duapps.ad.base.AdConfigManager;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.listad.SimpleOfferWall;
import com.duapps.ad.offerwall.ui.OfferWallActivity;
import com.duapps.ad.tracker.AdViewHelper;

import java.util.List;

/**
 * Holds the game's ads: the start-game and end-game interstitials, the simple offer wall and the
 * exit popup, built from the settings' pids.
 */
public class GameAdManager {
    private static final String TAG = "GameAdManager";
    /**
     * Number of ads asked for by the simple offer wall.
     */
    private static final int SIMPLE_OFFER_WALL_ADS = 5;
    /**
     * Created on the first getInstance and kept for the process.
     */
    private static GameAdManager sInstance;

    public DuInterstitialAd startGameInterstitialAd;
    public DuInterstitialAd endGameInterstitialAd;
    public SimpleOfferWall simpleOfferWallAd;
    private ExitSceneAd mExitSceneAd;

    public static synchronized GameAdManager getInstance() {
        if (sInstance == null) {
            sInstance = new GameAdManager();
        }
        return sInstance;
    }

    public void init(Activity activity) {
        AdConfigManager config = AdConfigManager.getInstance(activity);
        // A pid of 0 means the settings have no such slot; AdConfigManager reads missing pids as
        // 0.
        startGameInterstitialAd = config.startGamePid == 0 ? null : new DuInterstitialAd(activity, config.startGamePid);
        endGameInterstitialAd = config.endGamePid == 0 ? null : new DuInterstitialAd(activity, config.endGamePid);
        simpleOfferWallAd = config.simpleOfferWallPid == 0 ? null : new SimpleOfferWall(activity,
                config.simpleOfferWallPid, SIMPLE_OFFER_WALL_ADS, new SimpleOfferWall.Listener() {
            @Override
            public void onAdLoaded(List<NativeAd> ads) {
                // The field is read when the ads arrive, after the constructor has returned and
                // the field is set, and the ads are shown right away.
                simpleOfferWallAd.show(ads);
            }

            @Override
            public void onAdError(AdError error) {
                LogHelper.d(TAG, "simple offer wall error: " + error.getErrorMessage());
            }

            @Override
            public void onAdShow() {
            }

            @Override
            public void onAdLoad() {
            }

            @Override
            public void onAdDismissed() {
            }
        });
        // Preloads the exit popup's ads, so the first exit can show one.
        getExitSceneAd(activity).load();
    }

    public void showExitAd(final Activity activity, ExitSceneAd.ExitSceneAdListener listener) {
        if (listener == null) {
            // With no listener from the game, Exit finishes it and More games opens the more-games screen.
            listener = new ExitSceneAd.ExitSceneAdListener() {
                @Override
                public void onEnterMoreGames() {
                    GameEvent.onEnterMoreGames(activity);
                }

                @Override
                public void onExit() {
                    activity.finish();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onAdClicked() {
                }

                @Override
                public void onAdDismissed() {
                }

                @Override
                public void onAdPresent() {
                }

                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFail(int adError) {
                }
            };
        }
        ExitSceneAd exitSceneAd = getExitSceneAd(activity);
        // The popup may have been built with the activity given to init, so the current one is set
        // before show.
        exitSceneAd.updateContext(activity);
        exitSceneAd.setAdListener(listener);
        exitSceneAd.show();
    }

    private ExitSceneAd getExitSceneAd(Activity activity) {
        // Built with whichever activity first reaches here, which is the one passed to init when
        // init ran first.
        if (mExitSceneAd == null) {
            mExitSceneAd = new ExitSceneAd(activity, AdConfigManager.getInstance(activity).exitScenePid);
        }
        return mExitSceneAd;
    }

    public static void enterOfferWall(Activity activity, int pointsBase) {
        // Hands pointsBase to AdViewHelper and enables it before the offer wall screen opens.
        AdViewHelper.setPoints(pointsBase);
        AdViewHelper.setEnabled(true);
        activity.startActivity(new Intent(activity, OfferWallActivity.class));
    }
}
