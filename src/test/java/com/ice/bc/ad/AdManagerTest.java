/*
 * Calls each static AdManager method the way Unity calls it and checks its visible effect. The
 * effects checked are started intents, popup windows, ClickHandler state, Unity log lines, Mobula
 * reports, Umeng preferences and memory checks. setUp resets the static rotation count and offer
 * singleton, starts AdServerStub and brings a UnityPlayerActivity through setup. tearDown takes
 * that activity down again. Looper idling and real sleeps are mixed, because some work finishes on
 * the main looper and some on other threads.
 */
package com.ice.bc.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.PopupWindow;

import com.admob.mediation.AdShowController;
import com.admob.mediation.click.ClickHandler;
import com.duapps.ad.base.AdConfigManager;
import com.duapps.ad.games.OfferAdManager;
import com.duapps.ad.interstitial.AdPopupWindow;
import com.duapps.ad.server.AdServerStub;
import com.ice.bc.ballrace.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** Each feature of the Unity bridge, called as Unity calls it: static AdManager methods. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * Kept so tearDown can drive the same activity through pause, stop and destroy.
     */
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;

    // The rotation count and the offer singleton outlive Robolectric's per-test application.
    @Before
    public void setUp() throws Exception {
        // Zeroing showCount makes the interstitial rotation start from its first slot. Otherwise
        // the order would depend on tests that ran earlier.
        Field count = AdShowController.class.getDeclaredField("showCount");
        count.setAccessible(true);
        count.setInt(null, 0);
        // Clearing sInstance makes getInstance build a new OfferAdManager in this test's
        // application instead of reusing one from an earlier test.
        Field offers = OfferAdManager.class.getDeclaredField("sInstance");
        offers.setAccessible(true);
        offers.set(null, null);
        AdServerStub.start(AdConfigManager.getInstance(RuntimeEnvironment.getApplication()).serverUrl);
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Ends the activity lifecycle begun in setUp so it does not stay current for the next
        // test.
        controller.pause().stop().destroy();
    }

    /**
     * Each call takes the next started intent off the queue. The assertions must follow the same
     * order as the AdManager calls.
     */
    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String unityLog() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void storeLinkAndApplicationPagesOpen() {
        // The static methods take no activity, so this pins that setup made this activity Unity's
        // current one.
        assertEquals(activity, UnityPlayer.currentActivity);
        AdManager.OpenStore("1", "com.example.a");
        assertEquals("market://details?id=com.example.a", next().getDataString());
        AdManager.ShowRate();
        assertEquals("market://details?id=com.ice.bc.ballrace", next().getDataString());
        AdManager.OpenLink("http://127.0.0.1/page");
        assertEquals("http://127.0.0.1/page", next().getDataString());
        AdManager.ShowMoreGame();
        assertEquals(Intent.ACTION_VIEW, next().getAction());
        // For an installed package the app's own launch activity is opened. For a missing package,
        // checked next, the store page is opened instead.
        AdManager.OpenApplication("2", "com.ice.bc.ballrace");
        assertEquals("com.ice.bc.ballrace.SplashActivity", next().getComponent().getClassName());
        AdManager.OpenApplication("3", "com.example.missing");
        assertEquals("market://details?id=com.example.missing", next().getDataString());
    }

    @Test
    public void bannerShowsAtBottomAndHides() {
        AdManager.ShowBanner();
        // Runs the tasks posted to the main looper; the popup is checked only afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertTrue(popup.getContentView() instanceof com.google.android.gms.ads.AdView);
        AdManager.HideBanner();
        assertFalse(popup.isShowing());
    }

    @Test
    public void interstitialRotatesWithGameOffer() {
        // The fake clock runs slower than the real one, so the offer request ends before its wait.
        for (int i = 0; i < 500 && OfferAdManager.getInstance().getReadyAd() == null; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            sleep();
        }
        // Settings [2, 1]: two AdMob interstitials, then the game-offer popup.
        for (int i = 0; i < 2; i++) {
            // Cleared before each call, so the assertion proves that this very call showed an
            // AdMob interstitial.
            ClickHandler.getInstance().currentShowAd = null;
            AdManager.ShowAdInt();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ClickHandler.Mode.INTERSITIAL, ClickHandler.getInstance().currentShowAd);
        }
        ShadowLog.clear();
        // showCount was reset to 0, so calls one and two went to AdMob and this third call must
        // show the game-offer popup.
        AdManager.ShowAdInt();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof AdPopupWindow);
        assertTrue(popup.isShowing());
    }

    @Test
    public void rewardedVideoRewardsTheGame() {
        assertTrue(AdManager.IsAdVideoEnable());
        AdManager.ShowAdVideo();
        // Right after ShowAdVideo no video is available until the close has run on the main
        // looper.
        assertFalse(AdManager.IsAdVideoEnable());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unityLog().contains("OnVideoReward(1)"));
        // The next video is loaded after the close.
        assertTrue(AdManager.IsAdVideoEnable());
    }

    @Test
    public void eventsReachIplAndUmeng() {
        // Counts the reports already logged, so only the one added by ReportEvent is checked.
        int reports = ShadowLog.getLogsForTag("MobulaCore").size();
        AdManager.ReportEvent("level_end", "win", "3");
        assertEquals(reports + 1, ShadowLog.getLogsForTag("MobulaCore").size());
        // The MobulaCore stub logs the report type, a space, then the content, so this prefix
        // means the event went out with type ipl_ua.
        assertTrue(ShadowLog.getLogsForTag("MobulaCore").get(reports).msg.startsWith("ipl_ua "));

        // Umeng's agent starts on the first event and records its activation time.
        SharedPreferences umeng = activity.getSharedPreferences("umeng_general_config", Context.MODE_PRIVATE);
        // A fresh application has no Umeng activation time yet.
        assertFalse(umeng.contains("first_activate_time"));
        AdManager.UmEvent("level_end", "3");
        // Polls only with real sleeps, up to 100 rounds of 20 ms, about two seconds, without
        // idling the looper.
        for (int i = 0; i < 100 && !umeng.contains("first_activate_time"); i++) {
            sleep();
        }
        assertTrue(umeng.contains("first_activate_time"));
    }

    @Test
    public void facebookShareAndLowMemory() {
        AdManager.OpenFacebook();
        Intent share = next();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.ice.bc.ballrace"));

        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 2000 MB of available memory must not count as low, while 300 MB, set next, must.
        info.availMem = 2000L * 1000000;
        shadowOf(am).setMemoryInfo(info);
        assertFalse(AdManager.IsLow());
        info.availMem = 300L * 1000000;
        shadowOf(am).setMemoryInfo(info);
        assertTrue(AdManager.IsLow());
    }

    /**
     * Wraps InterruptedException in an unchecked exception, so the test methods need not declare
     * it.
     */
    static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
