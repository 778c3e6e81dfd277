package com.duapps.ad.base;

import android.content.Context;

import com.duapps.ad.entity.AdData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the ads it is given (openType 2) in memory for this process, by ad id.
 */
public final class AdDataStore {
    private static AdDataStore sInstance;
    final Map<Long, AdData> ads = new LinkedHashMap<Long, AdData>();

    private AdDataStore() {
    }

    public static synchronized AdDataStore getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdDataStore();
        }
        return sInstance;
    }

    public void save(List<AdData> list) {
        synchronized (ads) {
            for (AdData ad : list) {
                ads.put(ad.id, ad);
            }
        }
    }
}
