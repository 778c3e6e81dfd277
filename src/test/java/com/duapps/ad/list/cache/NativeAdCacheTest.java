/*
 * Drives NativeAdCache through ChannelWaiter against the local AdServerStub and checks the single
 * result handed to the listener. One test checks that installed apps are left out, and another
 * that the cache cap limits the list. An empty answer must come back as NO_FILL with a "dln"
 * report, and a missing network as NETWORK_ERROR. Every test goes through load, which shares the
 * results list with the listener and expects exactly one callback.
 */
package com.duapps.ad.list.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.duapps.ad.AdError;
import com.duapps.ad.base.AdConfigManager;
import com.duapps.ad.entity.RatedNativeAd;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.list.AdListArrivalListener;
import com.duapps.ad.server.AdServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** A list of server ads through NativeAdCache and ChannelWaiter, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdCacheTest {
    private Context ctx;
    /**
     * Collects every callback. A success adds the ad list and a failure adds the AdError itself,
     * so a result is told apart by its type.
     */
    private final List<Object> results = new ArrayList<Object>();
    private final AdListArrivalListener listener = new AdListArrivalListener() {
        @Override
        public void onAdLoaded(List<NativeAd> ads) {
            results.add(ads);
        }

        @Override
        public void onAdError(AdError error) {
            results.add(error);
        }
    };

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // start returns at once when the server already runs, so each test may call it.
        AdServerStub.start(AdConfigManager.getInstance(ctx).serverUrl);
    }

    /**
     * Builds a cache with the given sid, wait time and cap, and loads it through ChannelWaiter. It
     * then polls for up to 10 s of real time. Each round sleeps 10 ms, so work on other threads
     * can progress, and advances the main looper by 10 ms, so posted tasks run. A second callback,
     * or none at all, fails the size check.
     */
    private Object load(int sid, long waitTime, int maxCache) throws InterruptedException {
        ChannelWaiter.load(new NativeAdCache(ctx, sid, waitTime, maxCache), listener);
        long end = System.currentTimeMillis() + 10000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(1, results.size());
        return results.get(0);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void loadListGivesServerAdsExceptInstalledApps() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.wordhunt";
        // Shadow PackageManager now reports this package as installed, so the loaded list must
        // leave its ad out.
        shadowOf(ctx.getPackageManager()).installPackage(installed);

        // sid 105 with cap 10. Only the two packages that are not installed are expected to
        // remain.
        List<NativeAd> ads = (List<NativeAd>) load(105, 20000, 10);
        Set<String> pkgs = new HashSet<String>();
        for (NativeAd ad : ads) {
            pkgs.add(((RatedNativeAd) ad).adData.pkgName);
        }
        Set<String> expected = new HashSet<String>();
        expected.add("com.example.tankwar");
        expected.add("com.example.cookfast");
        assertEquals(expected, pkgs);
    }

    @Test
    public void cacheKeepsNoMoreThanItsCap() throws Exception {
        // The same sid offers at least two ads, as the previous test shows. With cap 1 only one
        // may come back.
        assertEquals(1, ((List<?>) load(105, 20000, 1)).size());
    }

    @Test
    public void emptyPageIsNoFillAndReported() throws Exception {
        ShadowLog.clear();
        // No ad in the data is expected to use sid 999, so the server answers with an empty page.
        // The identical NO_FILL constant is required, not just an equal error.
        assertSame(AdError.NO_FILL, load(999, 20000, 10));
        // The MobulaCore stub logs each report under its own tag. After the clear, the first entry
        // must be the one whose content carries the key "dln".
        assertTrue(ShadowLog.getLogsForTag("MobulaCore").get(0).msg.contains("\"key\":\"dln\""));
    }

    @Test
    public void noNetworkIsNetworkError() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the cache must fail with NETWORK_ERROR. Without the shadow change
        // the server would be reached.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertSame(AdError.NETWORK_ERROR, load(105, 20000, 10));
    }
}
