/*
 * Tests the Facebook interstitial strategy, which loads on a worker thread, so runUntil sleeps in
 * real time and drains the main looper until enough callbacks are recorded. The first test checks
 * that only one batch runs at a time, that the empty first id gives error 1001 before the next id
 * fills, and that no load happens while an ad is cached. The second checks that an ad already
 * handed out still gets its displayed and dismissed events after another ad loads.
 */
package com.duapps.ad.fbinterstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.interstitial.InterstitialListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Facebook interstitial cache: loads on its worker thread, one batch at a time, ids in rotation. */
@RunWith(RobolectricTestRunner.class)
public class FbInterstitialStrategyTest {
    private final List<Object> results = new ArrayList<Object>();

    /**
     * The do-while always gives at least one sleep and looper turn and gives up after 3 s, so
     * waiting for more results than expected proves no extra load came.
     */
    private void runUntil(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (results.size() < n && System.currentTimeMillis() < end);
    }

    private final DuAdDataCallBack recorder = new DuAdDataCallBack() {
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
    };

    @Test
    public void batchesRotateIdsAndFillOnlyTheEmptyCache() throws Exception {
        FbInterstitialStrategy strategy = new FbInterstitialStrategy(RuntimeEnvironment.getApplication(), 104, 0,
                Arrays.asList("", "fb-is-end"), "104");
        strategy.setDataCallback(recorder);
        strategy.refresh(true);
        strategy.refresh(true); // the batch still runs: no second load
        // Waiting for two results while expecting one gives the second refresh the full 3 s to
        // show it loads nothing.
        runUntil(2);
        assertEquals(Arrays.<Object>asList(1001), results); // id 1 of 2 is empty: no fill

        strategy.refresh(true);
        runUntil(2);
        strategy.refresh(true); // the cache is full
        runUntil(3);
        assertEquals(2, results.size());
        assertEquals(1, strategy.getCachedCount());
        // getAd hands out the cached ad once; the cache is empty afterwards.
        assertSame(results.get(1), strategy.getAd());
        assertNull(strategy.getAd());
    }

    @Test
    public void shownAdHearsItsEventsAfterTheNextLoads() throws Exception {
        FbInterstitialStrategy strategy = new FbInterstitialStrategy(RuntimeEnvironment.getApplication(), 104, 0,
                Arrays.asList("fb-is-end"), "104");
        strategy.setDataCallback(recorder);
        strategy.refresh(true);
        runUntil(1);
        FbInterstitialWrapper shown = (FbInterstitialWrapper) strategy.getAd();
        shown.listener = new InterstitialListener() {
            @Override
            public void onDismissed() {
                results.add("dismissed");
            }

            @Override
            public void onDisplayed() {
                results.add("displayed");
            }
        };
        strategy.refresh(true);
        runUntil(2);
        // Showing the wrapped ad should add displayed and then dismissed, two more results.
        shown.registerViewForInteraction(null);
        runUntil(4);
        // Indices 0 and 1 hold the shown ad and the ad loaded next, so the events start at index
        // 2.
        assertEquals(Arrays.<Object>asList("displayed", "dismissed"), results.subList(2, results.size()));
    }
}
