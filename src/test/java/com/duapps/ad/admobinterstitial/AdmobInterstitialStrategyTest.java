/*
 * Checks that the Admob interstitial strategy runs one load batch at a time, steps through its id
 * list in turn, and reports each outcome through the data callback. The callback adds error codes
 * and loaded ads to results in the order they arrive. The test then moves a cached ad's createTime
 * back past 30 minutes by reflection, so the ad no longer counts as valid and the next batches
 * load a new one.
 */
package com.duapps.ad.admobinterstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.entity.strategy.NativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Admob interstitial cache: one batch at a time, ids in rotation, 30-minute validity. */
@RunWith(RobolectricTestRunner.class)
public class AdmobInterstitialStrategyTest {
    /**
     * Holds Integer error codes and NativeAd objects in arrival order, so each index tells which
     * refresh produced which outcome.
     */
    private final List<Object> results = new ArrayList<Object>();

    private void refreshAndRun(AdmobInterstitialStrategy strategy) {
        strategy.refresh(true);
        // Idling the main looper runs the posted load work and its callbacks; without it, results
        // would still be empty when the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batchesRotateIdsAndLoadOnlyMissingValidAds() throws Exception {
        AdmobInterstitialStrategy strategy = new AdmobInterstitialStrategy(RuntimeEnvironment.getApplication(), 103, 0,
                Arrays.asList("", "admob-is-start"), "admob-is-start");
        strategy.setDataCallback(new DuAdDataCallBack() {
            @Override
            public void onAdError(AdError error) {
                results.add(error.getErrorCode());
            }

            @Override
            public void onAdLoaded(NativeAd ad) {
                results.add(ad);
            }

            @Override
            public void onAdClick() {
            }
        });
        // Starts a batch without idling, so the refresh inside refreshAndRun arrives while that
        // batch is still pending.
        strategy.refresh(true);
        refreshAndRun(strategy); // the batch still runs: no second load
        assertEquals(Arrays.<Object>asList(3), results); // id 1 of 2 is empty: no fill

        refreshAndRun(strategy);
        refreshAndRun(strategy); // the cache is full
        assertEquals(2, results.size());
        // Index 1 holds the ad loaded from the second id, the first load that succeeded.
        AdmobInterstitialWrapper first = (AdmobInterstitialWrapper) results.get(1);

        Field created = AdmobInterstitialWrapper.class.getDeclaredField("createTime");
        created.setAccessible(true);
        // 1800001 ms is 30 minutes (1,800,000 ms) plus one, just outside the validity window;
        // setAccessible lets the test write the field directly.
        created.setLong(first, System.currentTimeMillis() - 1800001L);
        assertEquals(0, strategy.getValidCount());
        refreshAndRun(strategy); // ids go on: index 2 is the first, empty id again
        refreshAndRun(strategy);
        // Trace: the first refresh after expiry wraps to the empty id and records another error at
        // index 2; the next uses the Admob id and adds a fresh ad at index 3.
        assertEquals(4, results.size());
        // pollAd returns the fresh ad and removes it, so the second poll is null and the expired
        // ad is never handed out.
        assertSame(results.get(3), strategy.pollAd());
        assertNull(strategy.pollAd());
    }
}
