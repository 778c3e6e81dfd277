/*
 * Checks the per-pid id lookups of AdConfigManager and shows that SharedPrefsUtils getters fall
 * back to settings values until a pref is written.
 */
package com.duapps.ad.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Settings file: per-pid ids with their "none" values, and the prefs that default to it. */
@RunWith(RobolectricTestRunner.class)
public class AdConfigManagerTest {

    @Test
    public void idsOfAPidAndTheirAbsence() {
        AdConfigManager config = AdConfigManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(Collections.singletonList("fb-is-end"), config.getFacebookIds(104));
        // A pid without Facebook ids yields an empty list, not null.
        assertTrue(config.getFacebookIds(105).isEmpty());
        assertEquals("admob-is-start", config.getAdmobId(103));
        // A pid without an Admob id yields the empty string.
        assertEquals("", config.getAdmobId(102));
    }

    @Test
    public void prefsDefaultToSettingsUntilSet() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(5, SharedPrefsUtils.getSplashAdLoadWaitTimeSecond(ctx));
        assertArrayEquals(new int[]{2, 1}, SharedPrefsUtils.getInterstitialAdWithOffer(ctx));
        // commit() writes synchronously, so the next read sees offer_count 4; only the second
        // element changes and the first stays at its settings default of 2.
        ctx.getSharedPreferences("du_ad_prefs", Context.MODE_PRIVATE).edit().putInt("offer_count", 4).commit();
        assertArrayEquals(new int[]{2, 4}, SharedPrefsUtils.getInterstitialAdWithOffer(ctx));
    }
}
