/*
 * Builds UnityPlayerActivity under Robolectric with one AdConfigManager field overridden, drives
 * it through the Unity-facing AdManager calls and checks banner popups and rewarded-video rewards.
 * Work that the activity posts with runOnUiThread runs only when idle() drains the main looper, so
 * each check follows an idle. Rewards are counted from the Unity log lines that name
 * OnVideoReward.
 */
package com.admob.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.PopupWindow;

import com.duapps.ad.base.AdConfigManager;
import com.ice.bc.ad.AdManager;
import com.ice.bc.ballrace.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;

/** Banner fallback and the install-reward rules of the rewarded video. */
@RunWith(RobolectricTestRunner.class)
public class MediationRulesTest {
    private ActivityController<UnityPlayerActivity> controller;
    private String fieldName;
    private Object fieldValue;

    // Overrides one setting for the activity built next; tearDown puts it back.
    private UnityPlayerActivity startWith(String name, Object value) throws Exception {
        AdConfigManager config = AdConfigManager.getInstance(RuntimeEnvironment.getApplication());
        // getField finds public fields only; the old value is kept for tearDown.
        Field f = AdConfigManager.class.getField(name);
        f.setAccessible(true);
        fieldName = name;
        fieldValue = f.get(config);
        f.set(config, value);
        // Built after the override because onCreate reads the configuration to create its ads.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // The activity is paused, stopped and destroyed before the setting is restored, so its
        // teardown still sees the overridden value.
        controller.pause().stop().destroy();
        Field f = AdConfigManager.class.getField(fieldName);
        f.setAccessible(true);
        f.set(AdConfigManager.getInstance(RuntimeEnvironment.getApplication()), fieldValue);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int rewards() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            n += item.msg.contains("OnVideoReward") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void facebookBannerShowsWhenAdmobFails() throws Exception {
        startWith("admobBannerId", "");
        AdManager.ShowBanner();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup holds Facebook's AdView, which the activity loads only from the AdMob
        // onAdFailedToLoad callback.
        assertTrue(popup.getContentView() instanceof com.facebook.ads.AdView);
        assertTrue(popup.isShowing());
    }

    @Test
    public void bannerHiddenBeforeItLoadsStaysHidden() throws Exception {
        startWith("admobBannerId", "admob-banner");
        // Show and hide are both posted before idle runs, so the flag is already cleared when the
        // banner load ends and no popup is made.
        AdManager.ShowBanner();
        AdManager.HideBanner();
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void destroyedBannersLeaveNoPopup() throws Exception {
        UnityPlayerActivity activity = startWith("admobBannerId", "admob-banner");
        // Banners built directly, outside the activity's flag, to check that destroy alone
        // dismisses a showing popup.
        AdmobBannerAd admob = new AdmobBannerAd(activity, com.google.android.gms.ads.AdSize.BANNER, "admob-banner");
        admob.showAd();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        admob.destroy();
        assertFalse(popup.isShowing());
        FacebookBannerAd facebook = new FacebookBannerAd(activity, com.facebook.ads.AdSize.BANNER_HEIGHT_50, "fb-banner");
        facebook.showAd();
        idle();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        facebook.destroy();
        assertFalse(popup.isShowing());
    }

    private void clickVideoAndInstall(String pkg, long hoursLater) {
        // Shows the video, reports a click that left the app, moves the clock by the given hours
        // and broadcasts the install of pkg.
        AdManager.ShowAdVideo();
        idle();
        // The SDK tells its listener of a click that leaves the app.
        new RewardedVideoAdManager.RewardedVideoEventForwarder().onRewardedVideoAdLeftApplication();
        // ShadowSystemClock moves the clock that ClickTracker reads only when the test's Config
        // instruments its package.
        ShadowSystemClock.advanceBy(Duration.ofHours(hoursLater));
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        idle();
    }

    // Instrumented so that ClickTracker's clock is the one the test advances.
    @Test
    @Config(instrumentedPackages = "com.admob.mediation")
    public void installRewardWaitsForOneInstallWithinAnHour() throws Exception {
        // With reward mode on, watching the video alone earns nothing.
        startWith("videoInstallRewardMode", true);
        idle();
        AdManager.ShowAdVideo();
        idle();
        assertEquals(0, rewards());

        clickVideoAndInstall("com.example.a", 0);
        assertEquals(1, rewards());
        // A second install after the same click earns nothing more.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.b")));
        idle();
        assertEquals(1, rewards());

        // An install two hours after its click is not rewarded.
        clickVideoAndInstall("com.example.c", 2);
        assertEquals(1, rewards());
    }

    @Test
    public void installRewardWithoutListenerIsDropped() throws Exception {
        startWith("videoInstallRewardMode", true);
        // Replaces the activity's listener with none; the click and install then give no reward
        // and raise no exception.
        RewardedVideoAdManager.init(controller.get(), "", null);
        RewardedVideoAdManager.show(true);
        clickVideoAndInstall("com.example.d", 0);
        assertEquals(0, rewards());
    }
}
