/*
 * Runs the offer-wall ad manager against AdServerStub and listens for the local broadcast that
 * reports each click URL pre-parse result by ad id. waitUntil polls the arrival count and the
 * parsed map while turning the main looper. The first test checks that market redirects parse with
 * result 1, and that a broken ad is reported with result 0 and removed from nativeAds. The second
 * checks that AdDataStore keeps a saved ad by its id.
 */
package com.duapps.ad.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.duapps.ad.entity.AdData;
import com.duapps.ad.entity.RatedNativeAd;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.offerwall.ads.AdsListener;
import com.duapps.ad.offerwall.ads.DownloadAdsManager;
import com.duapps.ad.server.AdServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Click URLs pre-parsed for the offer wall; failures dropped; AdDataStore keeps ads. */
@RunWith(RobolectricTestRunner.class)
public class PreParseCacheTest {
    private Context ctx;
    private String server;
    /**
     * Maps ad_id to parse_result_type for each broadcast; -1 stands for a missing extra, and a
     * later broadcast for the same id overwrites the earlier one.
     */
    private final Map<Long, Integer> parsed = new HashMap<Long, Integer>();
    private int arrivals;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The stub listens on the configured server URL, so the manager's ad requests and click
        // URLs both reach it.
        server = AdConfigManager.getInstance(ctx).serverUrl;
        AdServerStub.start(server);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                parsed.put(intent.getLongExtra("ad_id", -1), intent.getIntExtra("parse_result_type", -1));
            }
        }, new IntentFilter("action_notify_preparse_cache_result"));
    }

    /**
     * Waits up to 10 s for at least one arrival and parsedCount results; with 0 it only waits for
     * the first arrival. It returns quietly on timeout and leaves the failure to the assertions
     * that follow.
     */
    private void waitUntil(int parsedCount) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while ((arrivals == 0 || parsed.size() < parsedCount) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // The real sleep gives background network work time to run, and the 10 ms looper turn
            // runs callbacks posted to the main thread.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void offerWallKeepsStoreAdsAndDropsFailures() throws Exception {
        DownloadAdsManager manager = new DownloadAdsManager(106, ctx, new AdsListener() {
            @Override
            public void onAdsError() {
            }

            @Override
            public void onAdsArrival() {
                arrivals++;
            }
        });
        manager.requestAds(1);
        waitUntil(0);
        // The first page from the stub yields three valid ads.
        assertEquals(3, manager.getValidAds().size());
        waitUntil(2);
        // ads 8 and 9 (creativeType 2) redirect to market://
        assertEquals(Integer.valueOf(1), parsed.get(8L));
        assertEquals(Integer.valueOf(1), parsed.get(9L));
        assertEquals(3, manager.nativeAds.size());

        AdData broken = new AdData();
        broken.id = 99;
        broken.pkgName = "com.example.broken";
        broken.title = "b";
        broken.creativeType = 2;
        broken.clickUrl = server + "/click?id=99";
        manager.nativeAds.add(new RatedNativeAd(ctx, broken, null, "offerwall"));
        // The test relies on this call to start pre-parsing the added ad, because it then waits
        // for a third result.
        manager.getValidAds();
        waitUntil(3);
        // Result 0 marks the failed parse of id 99, and the size returning to 3 shows the failed
        // ad was dropped from nativeAds.
        assertEquals(Integer.valueOf(0), parsed.get(99L));
        assertEquals(3, manager.nativeAds.size());
    }

    @Test
    public void dataStoreKeepsSavedAds() {
        AdData ad = new AdData();
        ad.id = 6;
        ad.openType = 2;
        List<AdData> ads = new ArrayList<AdData>();
        ads.add(ad);
        AdDataStore.getInstance(ctx).save(ads);
        // save keeps the same AdData instance, keyed by its id as a Long.
        assertSame(ad, AdDataStore.getInstance(ctx).ads.get(6L));
    }
}
