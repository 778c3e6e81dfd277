/*
 * Hosts the Unity player view and wires the ads the game asks for through the static instance: a
 * banner that tries AdMob first and falls back to Facebook, an interstitial and a rewarded video
 * that each reload after closing, and a receiver that forwards offer-wall install points to Unity.
 * Methods called from Unity post their work with runOnUiThread, and mBannerWanted, written only on
 * the UI thread, decides whether a banner load that finishes late is shown. onDestroy closes both
 * banners, destroys the rewarded video and unregisters the receiver.
 */
package com.ice.bc.ballrace;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.admob.mediation.AdmobBannerAd;
import com.admob.mediation.FacebookBannerAd;
import com.admob.mediation.InterstitialAdManager;
import com.admob.mediation.RewardedVideoAdManager;
import com.duapps.ad.GameAdManager;
import com.duapps.ad.base.AdConfigManager;
import com.duapps.ad.games.OfferAdManager;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.unity3d.player.UnityPlayer;

/**
 * The game's main activity: hosts the Unity view and the ads that com.ice.bc.ad.AdManager asks for.
 * Unity calls from its own thread, so the ad calls run on the UI thread.
 */
public class UnityPlayerActivity extends Activity {
    /**
     * The Unity object and methods that UnitySendMessage targets; rewards are passed to them as
     * strings.
     */
    public static final String UNITY_OBJECT = "AdManager";
    public static final String UNITY_REWARD_METHOD = "OnVideoReward";
    public static final String UNITY_OFFER_REWARD_METHOD = "OnOfferReward";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so
     * destroying an older instance does not clear a newer one.
     */
    private static UnityPlayerActivity sInstance;
    protected UnityPlayer mUnityPlayer;
    private AdmobBannerAd mAdmobBannerAd;
    private FacebookBannerAd mFacebookBannerAd;
    private InterstitialAdManager mInterstitialAdManager;
    // Whether the game still wants a banner when a load ends.
    private boolean mBannerWanted;
    // The offer-wall install reward that AdTracker sends to this app only.
    private final BroadcastReceiver mOfferRewardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only result_code 200 is forwarded; the points default to 0 when the extra is absent.
            if (intent.getIntExtra("result_code", 0) == 200) {
                UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_OFFER_REWARD_METHOD, String.valueOf(intent.getIntExtra("point", 0)));
            }
        }
    };

    public static UnityPlayerActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        mUnityPlayer = new UnityPlayer(this);
        UnityPlayer.currentActivity = this;
        setContentView(mUnityPlayer);

        AdConfigManager config = AdConfigManager.getInstance(this);
        mAdmobBannerAd = new AdmobBannerAd(this, AdSize.BANNER, config.admobBannerId);
        mAdmobBannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // A banner hidden before its load finished stays hidden, since closeBannerAd
                // cleared the flag.
                if (mBannerWanted) {
                    mAdmobBannerAd.showAd();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The Facebook banner is loaded only after AdMob fails and only while a banner is
                // still wanted; its own onError does nothing, so there is no further fallback.
                if (mBannerWanted) {
                    mFacebookBannerAd.loadAd();
                }
            }
        });
        mFacebookBannerAd = new FacebookBannerAd(this, com.facebook.ads.AdSize.BANNER_HEIGHT_50, config.fbBannerId);
        mFacebookBannerAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (mBannerWanted) {
                    mFacebookBannerAd.showAd();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        mInterstitialAdManager = new InterstitialAdManager(this, config.admobInterstitialId, new AdListener() {
            @Override
            public void onAdClosed() {
                // Starts loading the next interstitial as soon as one is closed, so later calls to
                // showInterstitialAd have an ad in progress.
                mInterstitialAdManager.laodAd();
            }
        });
        mInterstitialAdManager.laodAd();

        RewardedVideoAdManager.init(this, config.admobRewardedId, new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
            }

            @Override
            public void onRewardedVideoAdOpened() {
            }

            @Override
            public void onRewardedVideoStarted() {
            }

            @Override
            public void onRewardedVideoAdClosed() {
                RewardedVideoAdManager.loadAd();
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                // The amount goes to Unity as a decimal string, so an amount of 5 is sent as "5".
                UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_REWARD_METHOD, String.valueOf(rewardItem.getAmount()));
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
            }
        });
        RewardedVideoAdManager.loadAd();

        // The game-offer popup of showInterstitialAd takes its ad from here.
        OfferAdManager.getInstance().preload();
        GameAdManager.getInstance().init(this);
        IntentFilter filter = new IntentFilter("com.duapps.ad.ad_installed");
        // API 33 added the not-exported flag, which limits the receiver to broadcasts from this
        // app; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mOfferRewardReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mOfferRewardReceiver, filter);
        }
    }

    public void loadBannerAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is set before the load so the AdMob listener shows the banner when it
                // arrives.
                mBannerWanted = true;
                mAdmobBannerAd.loadAd();
            }
        });
    }

    public void closeBannerAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mBannerWanted = false;
                // Both banners are closed, since either one may be showing after the fallback.
                mAdmobBannerAd.closeAd();
                mFacebookBannerAd.closeAd();
            }
        });
    }

    public void showInterstitialAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInterstitialAdManager.show();
            }
        });
    }

    public boolean hasLoadRewardedVideoAd() {
        // Read directly on the calling thread, unlike the methods that post to the UI thread.
        return RewardedVideoAdManager.isLoaded();
    }

    public void showRewardedVideoAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // In install-reward mode the reward waits for an app installed after a click.
                RewardedVideoAdManager.show(true);
            }
        });
    }

    public void shareFaceBook() {
        // Sends this app's store page address as plain text to whichever app handles ACTION_SEND.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards the activity lifecycle to the rewarded video manager; onPause and onDestroy do
        // the same.
        RewardedVideoAdManager.resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        RewardedVideoAdManager.pause(this);
    }

    @Override
    protected void onDestroy() {
        // Cleared first so a banner load that ends during or after teardown is not shown.
        mBannerWanted = false;
        mAdmobBannerAd.closeAd();
        mFacebookBannerAd.closeAd();
        RewardedVideoAdManager.destroy(this);
        unregisterReceiver(mOfferRewardReceiver);
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}
