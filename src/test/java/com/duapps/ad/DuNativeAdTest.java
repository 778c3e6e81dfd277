/*
 * Loads one native ad per test from a DuNativeAd and records what the listener reports: the source
 * name on success, the AdError on failure and "click" on a click. A stub ad server is started at
 * the configured URL before each test. setConfig swaps the AdConfigManager singleton through
 * reflection so a test can add or blank ids, and tearDown brings back the file-based one. load()
 * polls for up to ten seconds and then requires exactly one result.
 */
package com.duapps.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.duapps.ad.base.AdConfigManager;
import com.duapps.ad.entity.RatedNativeAd;
import com.duapps.ad.internal.utils.AdSourceUtils;
import com.duapps.ad.list.cache.FacebookNativeAd;
import com.duapps.ad.server.AdServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** One native ad from the first source that has one: ad server, Facebook, then AdMob. */
@RunWith(RobolectricTestRunner.class)
public class DuNativeAdTest {
    private Context ctx;
    private final List<Object> results = new ArrayList<Object>();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        AdServerStub.start(AdConfigManager.getInstance(ctx).serverUrl);
    }

    @After
    public void tearDown() throws Exception {
        setConfig(null);
    }

    /** Replaces the settings (null: read res/raw/ad_config.json again). */
    public static void setConfig(JSONObject json) throws Exception {
        // The singleton field and the private JSON constructor are reached by reflection.
        Field f = AdConfigManager.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        Constructor<AdConfigManager> c = AdConfigManager.class.getDeclaredConstructor(JSONObject.class);
        c.setAccessible(true);
        // Null clears the singleton so the next getInstance reads the resource file again.
        f.set(null, json == null ? null : c.newInstance(json));
    }

    public static JSONObject config() throws Exception {
        // The path is relative to the working directory, so tests must run from the module root.
        return new JSONObject(new String(Files.readAllBytes(new File("src/main/res/raw/ad_config.json").toPath()), "UTF-8"));
    }

    private DuNativeAd load(DuNativeAd ad) throws InterruptedException {
        ad.setMobulaAdListener(new DuAdListener() {
            @Override
            public void onAdLoaded(DuNativeAd nativeAd) {
                // Records the short name of the source that filled the ad, such as "dl", "fb" or
                // "admob".
                results.add(nativeAd.getRealSource().getAdSource());
            }

            @Override
            public void onError(DuNativeAd nativeAd, AdError error) {
                results.add(error);
            }

            @Override
            public void onClick(DuNativeAd nativeAd) {
                results.add("click");
            }
        });
        ad.load();
        long end = System.currentTimeMillis() + 10000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Runs main-looper tasks due in the next 10 ms, where listener callbacks are
            // delivered.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        // Exactly one callback, so a load must not report both success and error.
        assertEquals(1, results.size());
        return ad;
    }

    @Test
    public void adServerComesFirstAndTheAdIsHandedOn() throws Exception {
        DuNativeAd ad = load(new DuNativeAd(ctx, AdConfigManager.getInstance(ctx).splashPid, 5));
        // The splash pid is filled by the ad server stub, reported as "dl".
        assertEquals("dl", results.get(0));
        RatedNativeAd rated = (RatedNativeAd) ad.getRealSource();
        // The wrapper passes its getters through to the underlying ad's data.
        assertEquals(rated.adData.title, ad.getTitle());
        assertEquals(rated.adData.imageUrl, ad.getImageUrl());
        View view = new View(ctx);
        ad.registerViewForInteraction(view);
        // A click on the registered view reaches the listener as a second result.
        view.performClick();
        assertEquals("click", results.get(1));
    }

    @Test
    public void facebookWhenTheServerHasNone() throws Exception {
        // The server has nothing for the end-game pid, so Facebook fills it.
        DuNativeAd ad = load(new DuNativeAd(ctx, AdConfigManager.getInstance(ctx).endGamePid, 5));
        assertEquals("fb", results.get(0));
        assertEquals("fb-is-end title", ad.getTitle());
        assertTrue(AdSourceUtils.isFacebookAd(ad));
        // An ad not yet loaded has no title; comparing it does not fail.
        FacebookNativeAd untitled = new FacebookNativeAd(new com.facebook.ads.NativeAd(ctx, "fb-is-end"), ctx, 0, 0);
        // The comparison must cope with the unloaded ad's missing title, and it returns false.
        assertFalse(untitled.equals(ad.getRealSource()));
    }

    @Test
    public void adMobWhenNeitherServerNorFacebookHasOne() throws Exception {
        JSONObject json = config();
        // Adds an AdMob unit for pid 108, which has no server or Facebook ad.
        json.getJSONObject("admobIds").put("108", "admob-native-108");
        setConfig(json);
        DuNativeAd ad = load(new DuNativeAd(ctx, 108, 5));
        assertEquals("admob", results.get(0));
        assertEquals("admob-native-108 headline", ad.getTitle());
        assertTrue(AdSourceUtils.isAdmobInstallAd(ad));
    }

    @Test
    public void givenPlacementsOnlyAndErrorWhenNoneHasAnAd() throws Exception {
        // The offer-wall pid has server ads, but this constructor asks only the given placement.
        int pid = AdConfigManager.getInstance(ctx).offerWallPid;
        // The placement list holds one empty id, with count 1 and the tag "offerwall".
        load(new DuNativeAd(ctx, pid, Collections.singletonList(""), 1, "offerwall"));
        // The very constant instance, not just an equal error.
        assertSame(AdError.NO_FILL, results.get(0));
    }
}
