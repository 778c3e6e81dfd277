package com.duapps.ad.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.duapps.ad.base.AdConfigManager;

/**
 * Shows a game offer in place of an ad once the settings' gameOfferInterval of ads has been
 * shown since the last offer; the count lives in SharedPreferences.
 */
public final class GameOfferPolicy {
    private static final String PREFS = "du_ad_prefs";
    private static final String KEY_ADS_SINCE_OFFER = "game_offer_ads_since_offer";

    public static boolean shouldShowGameOffer(Context context) {
        int interval = AdConfigManager.getInstance(context).gameOfferInterval;
        return interval > 0 && prefs(context).getInt(KEY_ADS_SINCE_OFFER, 0) >= interval;
    }

    public static void recordGameOfferShown(Context context) {
        prefs(context).edit().putInt(KEY_ADS_SINCE_OFFER, 0).apply();
    }

    public static void recordAdShown(Context context) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(KEY_ADS_SINCE_OFFER, prefs.getInt(KEY_ADS_SINCE_OFFER, 0) + 1).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
