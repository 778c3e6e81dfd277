/*
 * Checks ClickTracker.TrackingTask and DuAdNetwork.reportEvent through the MobulaCore log: each of
 * fourteen report calls must write one "du_ad " line whose JSON key names the event, in call
 * order. It also checks that a video click allows one install, and that the blur thumbnail is
 * scaled down and softened.
 */
package com.admob.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.admob.mediation.ClickTracker.TrackingTask;
import com.duapps.ad.base.DuAdNetwork;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Every report reaches MobulaCore as one JSON event; the video click-install rule. */
@RunWith(RobolectricTestRunner.class)
public class ClickTrackerTest {

    @Test
    public void eachReportIsOneJsonEvent() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Cleared so earlier lines under the tag do not shift the indexes.
        ShadowLog.clear();
        Bundle extras = new Bundle();
        extras.putInt("level", 3);
        DuAdNetwork.reportEvent("game_start", extras);
        // A null extras bundle still yields one event.
        DuAdNetwork.reportEvent("game_exit", null);
        TrackingTask.reportKeyedSid(ctx, "game_exit_yes", 102);
        TrackingTask.reportShowWithTypeStr(ctx, "admobis", 103, null);
        TrackingTask.reportCloseEvent(ctx, "fbis", 103);
        TrackingTask.reportAmiseEvent(ctx, 103, 200, 15L);
        TrackingTask.reportAdmobIs(ctx, 103);
        TrackingTask.reportClick(ctx, "fbis", 104);
        TrackingTask.reportKeyedEvent(ctx, "amisgr", "OK", 103);
        TrackingTask.reportFacebookShow(ctx, 101, "offerwall");
        TrackingTask.reportFacebookClick(ctx, 101, "offerwall");
        TrackingTask.reportDln(ctx, 105);
        TrackingTask.reportNe(ctx, 105);
        TrackingTask.reportCloseSid(ctx, 105);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MobulaCore");
        assertEquals(14, logs.size());
        String[] keys = {"game_start", "game_exit", "game_exit_yes", "show", "close", "amise", "click", "click",
                "amisgr", "show", "click", "dln", "ne", "close"};
        for (int i = 0; i < keys.length; i++) {
            assertTrue(logs.get(i).msg.startsWith("du_ad {"));
            // substring(6) drops the six characters of "du_ad " so the rest parses as a JSON
            // object.
            assertEquals(keys[i], new JSONObject(logs.get(i).msg.substring(6)).getString("key"));
        }
        // The Bundle extra from the first call appears as a field of its JSON.
        assertEquals(3, new JSONObject(logs.get(0).msg.substring(6)).getInt("level"));
        JSONObject amise = new JSONObject(logs.get(5).msg.substring(6));
        assertEquals(200, amise.getInt("code"));
        assertEquals(103, amise.getInt("sid"));
        // Index 7 is reportClick, whose type argument "fbis" is sent as the source.
        assertEquals("fbis", new JSONObject(logs.get(7).msg.substring(6)).getString("source"));
    }

    @Test
    public void installAfterVideoClickIsRewardedOnce() {
        ClickTracker tracker = ClickTracker.getInstance();
        // Before any click no install counts; after trackingClick one does, and the same call then
        // returns false, so one click pays for one install.
        assertFalse(tracker.checkInstallTask("com.example.a"));
        tracker.trackingClick();
        assertTrue(tracker.checkInstallTask("com.example.a"));
        assertFalse(tracker.checkInstallTask("com.example.a"));
    }

    @Test
    public void blurThumbIsAQuarterSizeWithSoftEdges() {
        Bitmap src = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                src.setPixel(x, y, x < 20 ? Color.BLACK : Color.WHITE);
            }
        }
        Bitmap thumb = TrackingTask.createBlurThumb(src, 2);
        // Each side goes from 40 to 10 pixels.
        assertEquals(10, thumb.getWidth());
        assertEquals(10, thumb.getHeight());
        // The black-white border at x 20 of the source lands at x 5 of the thumbnail, so x 4
        // beside it is a mix while x 0, far from it, stays pure black.
        int edge = Color.red(thumb.getPixel(4, 5));
        assertTrue(edge > 0 && edge < 255);
        assertEquals(Color.BLACK, thumb.getPixel(0, 5));
    }
}
