/*
 * Checks two things. DuNativeAdsCache gives out one pool object per pid until that pid is
 * destroyed. An ExitSceneAd whose ad server accepts connections but never answers reports nothing
 * after one wait and exactly one failure after a second one.
 */
package com.duapps.ad.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;

import com.duapps.ad.DuNativeAdTest;
import com.duapps.ad.ExitSceneAd;
import com.duapps.ad.list.cache.DuNativeAdsCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Lists for a pid: one manager per pid, and a wait that runs out (ExitSceneAd retries it once). */
@RunWith(RobolectricTestRunner.class)
public class DuNativeAdsManagerTest {
    /**
     * Error codes passed to onAdFail, in arrival order; its size counts how many failures reached
     * the listener.
     */
    private final List<Integer> fails = new ArrayList<Integer>();
    private ServerSocket silentServer;

    @After
    public void tearDown() throws Exception {
        // Clears the configuration the timeout test installed with setConfig. After runs even when
        // an assertion failed, so the override cannot leak into later tests.
        DuNativeAdTest.setConfig(null);
        // Only the timeout test opens the socket, so the field is still null after the pool test.
        if (silentServer != null) {
            silentServer.close();
        }
    }

    @Test
    public void onePoolPerPidUntilDestroyed() {
        Context ctx = Robolectric.buildActivity(Activity.class).get().getApplicationContext();
        DuNativeAdsCache cache = DuNativeAdsCache.getInstance(ctx);
        // Asking twice with the same pid and cap must return the very same object, and another pid
        // must get a different one.
        assertSame(cache.getCachePool(301, 5), cache.getCachePool(301, 5));
        assertNotSame(cache.getCachePool(301, 5), cache.getCachePool(302, 5));
        Object before = cache.getCachePool(301, 5);
        // After destroy the next request for pid 301 has to build a fresh pool rather than return
        // the old one.
        cache.destroy(301);
        assertNotSame(before, cache.getCachePool(301, 5));
    }

    @Test
    public void exitSceneAdRetriesATimeOutOnceThenFails() throws Exception {
        // An ad server that takes requests and never answers.
        silentServer = new ServerSocket(0);
        JSONObject json = DuNativeAdTest.config();
        // Port 0 lets the system pick a free port. The socket accepts connections into its
        // backlog, but nothing ever reads or replies.
        json.put("serverUrl", "http://127.0.0.1:" + silentServer.getLocalPort());
        DuNativeAdTest.setConfig(json);

        ExitSceneAd exitAd = new ExitSceneAd(Robolectric.buildActivity(Activity.class).setup().get(), 303);
        exitAd.setAdListener(new ExitSceneAd.ExitSceneAdListener() {
            public void onEnterMoreGames() {
            }

            public void onExit() {
            }

            public void onCancel() {
            }

            public void onAdClicked() {
            }

            public void onAdDismissed() {
            }

            public void onAdPresent() {
            }

            public void onAdLoaded() {
            }

            public void onAdFail(int adError) {
                fails.add(adError);
            }
        });
        exitAd.load();
        // 10100 ms of fake time is just past one wait of ten seconds. No failure may be reported
        // yet, because the first timeout is retried.
        ShadowLooper.idleMainLooper(10100, TimeUnit.MILLISECONDS);
        assertEquals(0, fails.size());
        // A second 10100 ms window, 20200 ms in total, lets the retried request run out too. This
        // time the failure reaches the listener.
        ShadowLooper.idleMainLooper(10100, TimeUnit.MILLISECONDS);
        assertEquals(1, fails.size());
        assertEquals(3000, (int) fails.get(0));
    }
}
