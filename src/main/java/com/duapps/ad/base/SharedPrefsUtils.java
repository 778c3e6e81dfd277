/*
 * Reads and writes per-app ad values in a private SharedPreferences file. Each getter falls back
 * to the matching AdConfigManager field when its key has never been written.
 */
package com.duapps.ad.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Ads values kept in the SharedPreferences file "du_ad_prefs"; the settings file gives the defaults.
 */
public final class SharedPrefsUtils {
    private static final String PREFS_NAME = "du_ad_prefs";

    private SharedPrefsUtils() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isPLayForNoAds(Context ctx) {
        return prefs(ctx).getBoolean("play_for_no_ads", false);
    }

    public static void setPlayForNoAds(Context ctx, boolean value) {
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // value, so an immediate read sees it.
        prefs(ctx).edit().putBoolean("play_for_no_ads", value).apply();
    }

    public static int getSplashAdType(Context ctx) {
        // AdConfigManager is consulted on every call, even when a stored value wins, because the
        // default is evaluated before getInt runs.
        return prefs(ctx).getInt("splash_ad_type", AdConfigManager.getInstance(ctx).splashType);
    }

    public static int getSplashAdSkipTimeSecond(Context ctx) {
        return prefs(ctx).getInt("splash_skip_second", AdConfigManager.getInstance(ctx).splashSkipSecond);
    }

    public static int getSplashAdLoadWaitTimeSecond(Context ctx) {
        return prefs(ctx).getInt("splash_wait_second", AdConfigManager.getInstance(ctx).splashWaitSecond);
    }

    /** [0] interstitials, [1] offers of one AdShowController round. */
    public static int[] getInterstitialAdWithOffer(Context ctx) {
        // The settings array must hold at least two entries. Each position is overridden on its
        // own, so a stored interstitial count can pair with the default offer count.
        int[] defaults = AdConfigManager.getInstance(ctx).interstitialAdWithOffer;
        SharedPreferences sp = prefs(ctx);
        return new int[]{sp.getInt("interstitial_count", defaults[0]), sp.getInt("offer_count", defaults[1])};
    }
}
