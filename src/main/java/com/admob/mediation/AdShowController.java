/*
 * Chooses, on each interstitial show request, between the ad and a game offer by cycling a
 * process-wide static counter through a stored pair of counts: interNum ad shows, then offerNum
 * offer shows.
 */
package com.admob.mediation;

import android.content.Context;

import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.SharedPrefsUtils;

public class AdShowController {
    private static int showCount = 0;
    public enum ShowType{
        NO_SHOW, SHOW_AD, SHOW_GAME_OFFER;
    }
    public static ShowType getShowType(Context context) {

        int[] config = SharedPrefsUtils.getInterstitialAdWithOffer(context);
        if (config != null && config.length > 1) {
            int interNum = config[0];
            int offerNum = config[1];
            // A zero or negative offer count means the ad is always shown, and the counter does
            // not advance.
            if (offerNum <= 0) {
                LogHelper.d("no config interval, isSplashAdIntervalLimit", "false");
                return ShowType.SHOW_AD;
            }
            LogHelper.i("isSplashAdIntervalLimit", "showCount:" + showCount + ",interNum:" + interNum + ",offerNUm:" + offerNum);
            // With interNum 2 and offerNum 1 the cycle is 3: counts 0 and 1 give the ad, and count
            // 2 gives the offer.
            if (showCount % (offerNum + interNum) > interNum - 1) {
                showCount ++;
                LogHelper.d("isSplashAdIntervalLimit", "true");
                return ShowType.SHOW_GAME_OFFER;
            }
            showCount ++;

        }
        LogHelper.d("isSplashAdIntervalLimit", "false");
        return ShowType.SHOW_AD;
    }
}
