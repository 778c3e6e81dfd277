/*
 * Drives a RatedNativeAd click through a registered view, then simulates installs with
 * ACTION_PACKAGE_ADDED broadcasts. A receiver for the ad_installed action records each reward
 * intent. The first test checks the click callback, the click report log, the opened market
 * intent, a 40-point reward paid once, and that AdFilter then drops the rewarded package. The
 * second checks that without trackReward nothing is broadcast and the ad still passes the filter.
 */
package com.duapps.ad.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.duapps.ad.AdError;
import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.base.AdFilter;
import com.duapps.ad.entity.strategy.NativeAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A click on a server ad, then the install reward through the package-added receiver. */
@RunWith(RobolectricTestRunner.class)
public class RatedNativeAdTest {
    private Application app;
    private final List<Intent> installed = new ArrayList<Intent>();
    private int clicks;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                installed.add(intent);
            }
        }, new IntentFilter("com.duapps.ad.ad_installed"), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Builds an ad for pid 106 worth 40 points with a market click URL, clicks it through a view,
     * and returns the AdData so tests can read its package and URL.
     */
    private AdData click(String pkg, boolean trackReward) {
        AdData ad = new AdData();
        ad.sid = 106;
        ad.pkgName = pkg;
        ad.title = "t";
        ad.points = 40;
        ad.trackReward = trackReward;
        ad.clickUrl = "market://details?id=" + pkg;
        RatedNativeAd rated = new RatedNativeAd(app, ad, new DuAdDataCallBack() {
            @Override
            public void onAdError(AdError error) {
            }

            @Override
            public void onAdLoaded(NativeAd nativeAd) {
            }

            @Override
            public void onAdClick() {
                clicks++;
            }
        }, "offerwall");
        View view = new View(app);
        rated.registerViewForInteraction(view);
        view.performClick();
        return ad;
    }

    private void install(String pkg) {
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        // Sending only queues the broadcast; idling the main looper delivers it to the
        // package-added handling and to the ad_installed receiver before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clickReportsOpensAndInstallRewardsOnce() {
        ShadowLog.clear();
        AdData ad = click("com.example.reward1", true);
        assertEquals(1, clicks);
        // After ShadowLog.clear, the click report is the first MobulaCore entry, matched by its
        // JSON key.
        assertTrue(ShadowLog.getLogsForTag("MobulaCore").get(0).msg.contains("\"key\":\"click\""));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse(ad.clickUrl), open.getData());
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-Activity
        // context.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        install(ad.pkgName);
        install(ad.pkgName);
        assertEquals(2, installed.size());
        assertEquals(200, installed.get(0).getIntExtra("result_code", 0));
        assertEquals(40, installed.get(0).getIntExtra("point", 0));
        // A second install of the same package still broadcasts, now with 201 and 0 points; the -1
        // default makes sure a point extra of 0 is actually present.
        assertEquals(201, installed.get(1).getIntExtra("result_code", 0));
        assertEquals(0, installed.get(1).getIntExtra("point", -1));
        // a rewarded package is filtered out of later ad pages
        assertTrue(AdFilter.filter(app, Collections.singletonList(ad)).isEmpty());
    }

    @Test
    public void untrackedClickEarnsNothing() {
        AdData ad = click("com.example.reward2", false);
        install(ad.pkgName);
        assertTrue(installed.isEmpty());
        // With trackReward false, the install earns nothing and the ad survives filtering.
        assertEquals(1, AdFilter.filter(app, Collections.singletonList(ad)).size());
    }
}
