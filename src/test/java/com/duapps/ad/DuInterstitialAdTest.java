/*
 * Tests interstitials both through GameAdManager and GameEvent, which show a ready ad and then
 * fetch the next, and through DuInterstitialAd used directly, where the placement id decides the
 * ad source. interstitial() builds an ad whose listener records each callback as a string in
 * events. runUntil polls the main looper until enough events have arrived. tearDown drops any ad
 * configuration a test replaced, so the next test rereads the default file.
 */
package com.duapps.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.duapps.ad.base.AdConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game's interstitial shows a ready ad, else fetches one (Admob, then Facebook). */
@RunWith(RobolectricTestRunner.class)
public class DuInterstitialAdTest {
    private Activity activity;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume so ads can be shown over it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        DuNativeAdTest.setConfig(null);
    }

    private DuInterstitialAd interstitial(int pid) {
        DuInterstitialAd ad = new DuInterstitialAd(activity, pid);
        ad.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onAdClicked() {
                events.add("clicked");
            }

            @Override
            public void onAdDismissed() {
                events.add("dismissed");
            }

            @Override
            public void onInterstitialPresent() {
                events.add("present");
            }

            @Override
            public void onInterstitialFailed(int errorCode) {
                events.add("failed " + errorCode);
            }

            @Override
            public void onInterstitialLoaded() {
                events.add("loaded");
            }
        });
        return ad;
    }

    /** Runs the main looper until n events came (Facebook loads start on a worker thread). */
    private void runUntil(int n) throws InterruptedException {
        // Ten-second cap, so a missing callback fails the assertion instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(10);
            // Callbacks are posted to the main looper, which runs them only when idled.
            shadowOf(Looper.getMainLooper()).idle();
        } while (events.size() < n && System.currentTimeMillis() < end);
    }

    @Test
    public void startGameShowsTheReadyAdAndItsDismissalFetchesTheNext() {
        GameAdManager.getInstance().init(activity);
        // Clears the init logs so only this test's interstitial messages are compared.
        ShadowLog.clear();
        GameEvent.onStartGameShowAd(activity);
        shadowOf(Looper.getMainLooper()).idle();
        GameEvent.onStartGameShowAd(activity);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> said = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameEvent")) {
            if (item.msg.startsWith("interstitial")) {
                said.add(item.msg);
            }
        }
        // The first call finds nothing ready and loads; the second shows that ad, and its
        // dismissal loads the next.
        assertEquals(Arrays.asList("interstitial ad loaded success", "interstitial show success",
                "interstitial ad loaded success"), said);
        boolean shownAdmob = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobulaCore")) {
            // A "show" report naming the admobis source shows the displayed ad came from AdMob.
            shownAdmob |= item.msg.contains("\"key\":\"show\"") && item.msg.contains("admobis");
        }
        assertTrue(shownAdmob);
    }

    @Test
    public void facebookWhenThePidHasNoAdmobUnit() throws Exception {
        // The exit-scene pid has no AdMob unit in the default configuration, so loads go to
        // Facebook.
        DuInterstitialAd ad = interstitial(AdConfigManager.getInstance(activity).exitScenePid);
        ad.load();
        runUntil(1);
        ad.load();
        // The second load shows the ready ad, and present and dismissed follow.
        runUntil(3);
        assertEquals(Arrays.asList("loaded", "present", "dismissed"), events);
    }

    @Test
    public void aFailedLoadIsTheListenersFailure() throws Exception {
        JSONObject json = DuNativeAdTest.config();
        // An empty Facebook id for pid 109 makes the load fail.
        json.getJSONObject("facebookIds").put("109", new JSONArray().put(""));
        DuNativeAdTest.setConfig(json);
        interstitial(109).load();
        runUntil(1);
        // The only callback is a failure, carrying code 1001.
        assertEquals(Arrays.asList("failed 1001"), events);
    }
}
