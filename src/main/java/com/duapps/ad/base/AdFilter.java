package com.duapps.ad.base;

import android.content.Context;

import com.duapps.ad.entity.AdData;
import com.duapps.ad.tracker.AdTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * The one ad filter: drops invalid ads and ads whose install reward was already given.
 */
public final class AdFilter {
    private AdFilter() {
    }

    public static List<AdData> filter(Context context, List<AdData> ads) {
        AdTracker tracker = AdTracker.getInstance(context);
        List<AdData> kept = new ArrayList<AdData>();
        for (AdData ad : ads) {
            if (ad != null && ad.isValid() && !tracker.isRewarded(ad.pkgName)) {
                kept.add(ad);
            }
        }
        return kept;
    }
}
