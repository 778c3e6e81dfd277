package com.duapps.ad.stats;

import com.duapps.ad.entity.AdData;

/**
 * A click on a server ad, as AdTracker records it.
 */
public class AdStatsEvent {
    public AdData ad;
    public String adType;

    public AdStatsEvent(AdData ad, String adType) {
        this.ad = ad;
        this.adType = adType;
    }
}
