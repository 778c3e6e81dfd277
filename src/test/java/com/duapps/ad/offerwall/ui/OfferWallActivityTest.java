/*
 * Opens the offer wall the way the game does and checks what it shows. Rows, points, the Facebook
 * fill and the status line for end of list, no network and timeout are each covered. Every test
 * starts the local AdServerStub in setUp and goes through enterOfferWall. Tests that override the
 * ad configuration with setConfig restore it in a finally block. tearDown drops the AdTracker
 * singleton.
 */
package com.duapps.ad.offerwall.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duapps.ad.DuNativeAdTest;
import com.duapps.ad.GameEvent;
import com.duapps.ad.GameEventTest;
import com.duapps.ad.R;
import com.duapps.ad.base.AdConfigManager;
import com.duapps.ad.server.AdServerStub;
import com.duapps.ad.tracker.AdTracker;
import com.ice.bc.ballrace.UnityPlayerActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/** The offer wall screen, its paging and its failures. */
@RunWith(RobolectricTestRunner.class)
public class OfferWallActivityTest {
    private Application app;
    private String serverUrl;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        serverUrl = AdConfigManager.getInstance(app).serverUrl;
        AdServerStub.start(serverUrl);
    }

    @After
    public void tearDown() throws Exception {
        // Later tests get a tracker without the install rewarded here.
        GameEventTest.resetSingletons(AdTracker.class);
    }

    /**
     * Starts the Unity activity and calls onEnterOfferWall on it. It then builds the wall from the
     * intent that call started, so the wall gets the same extras as when the game opens it.
     */
    private OfferWallActivity enterOfferWall() {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        GameEvent.onEnterOfferWall(game, 10);
        return Robolectric.buildActivity(OfferWallActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
    }

    /**
     * Returns an empty string while the status view is not VISIBLE, so tests can compare "" for no
     * message shown.
     */
    private static String status(Activity wall) {
        TextView status = (TextView) wall.findViewById(R.id.status);
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    @Test
    public void pagesShowPointsAndTheFillUntilNoMore() throws Exception {
        OfferWallActivity wall = enterOfferWall();
        ViewGroup list = (ViewGroup) wall.findViewById(R.id.ad_list);
        // At most 1000 rounds, each advancing fake time and sleeping real time by 10 ms. That
        // allows about 10 s of real time for the server page and the fill to arrive.
        for (int i = 0; i < 1000 && list.getChildCount() < 4; i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Three ads of the server with points, then the Facebook fill without.
        assertEquals(4, list.getChildCount());
        TextView points = (TextView) list.getChildAt(0).findViewById(R.id.point);
        assertEquals(View.VISIBLE, points.getVisibility());
        // The first row is a server ad, so its point count must be shown and be at least 1.
        assertTrue(Integer.parseInt(points.getText().toString()) >= 1);
        // The fourth row is the fill ad and has no points.
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.point).getVisibility());
        assertEquals("", status(wall));

        // Checked right after the click without idling the looper, so the no-more message is
        // expected at once when the first page already held everything.
        wall.findViewById(R.id.more).performClick();
        assertEquals(wall.getString(R.string.offer_wall_no_more), status(wall));

        // The game gets the points of a tapped offer when its app is installed, once.
        list.getChildAt(0).performClick();
        // Tapping the first row opens its click URL. AdServerStub builds it as host plus
        // "/click?id=" plus the ad id, so this must be the ad with id 8.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("/click?id=8"));
        // The install broadcast is sent twice for the tapped offer's package, to prove the reward
        // is granted only once.
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.spacedef")));
            ShadowLooper.idleMainLooper();
        }
        // The Unity log must hold exactly one OnOfferReward line, with the same number the first
        // row displayed.
        assertEquals("AdManager.OnOfferReward(" + points.getText() + ")\n", GameEventTest.logs("Unity"));
    }

    @Test
    public void noNetworkShowsAsFailure() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The fill fails too, and no timeout is reported for the same request later.
        DuNativeAdTest.setConfig(DuNativeAdTest.config().put("placementIds", new JSONArray("[\"\", \"\"]")));
        try {
            OfferWallActivity wall = enterOfferWall();
            // One second is enough for the failed request to set the no-network message.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(wall.getString(R.string.offer_wall_no_network), status(wall));
            // Ten more seconds pass the ten-second wait. The message must not be replaced by a
            // timeout for that same request.
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            assertEquals(wall.getString(R.string.offer_wall_no_network), status(wall));
        } finally {
            DuNativeAdTest.setConfig(null);
        }
    }

    @Test
    public void silentServerShowsTimeoutAfterTenSeconds() throws Exception {
        // Connections wait in the backlog and get no answer.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Points serverUrl at the silent socket, whose backlog of 50 holds connections without
        // answering them.
        DuNativeAdTest.setConfig(DuNativeAdTest.config().put("serverUrl", "http://127.0.0.1:" + silent.getLocalPort()));
        try {
            OfferWallActivity wall = enterOfferWall();
            // At nine seconds the wall must still show loading.
            ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
            assertEquals(wall.getString(R.string.offer_wall_loading), status(wall));
            // One more second reaches ten seconds, when the timeout message must appear.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(wall.getString(R.string.offer_wall_timeout), status(wall));
            // A later load is not dropped as if the timed-out one still ran.
            wall.findViewById(R.id.more).performClick();
            assertEquals(wall.getString(R.string.offer_wall_loading), status(wall));
        } finally {
            // Closed and reset even after a failed assertion, so later tests get the normal server
            // and configuration.
            silent.close();
            DuNativeAdTest.setConfig(null);
        }
    }
}
