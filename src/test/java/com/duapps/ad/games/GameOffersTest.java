/*
 * Runs the game-facing splash, main-scene popup, more-games list and game-offer policy against
 * AdServerStub, and checks both the views and the MobulaCore report logs. setUp clears the
 * singletons of OfferAdManager and MainSceneInterstitial so that no state carries over from
 * earlier tests. waitFor alternates looper turns with real sleeps, so network replies and
 * main-thread timers both move forward. The splash tests cover the native ad and its click, the
 * timed and skipped moves to UnityPlayerActivity, and a late ad. The policy tests show a game
 * offer once every gameOfferInterval ads.
 */
package com.duapps.ad.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.duapps.ad.DuNativeAdTest;
import com.duapps.ad.GameEvent;
import com.duapps.ad.R;
import com.duapps.ad.base.AdConfigManager;
import com.duapps.ad.server.AdServerStub;
import com.ice.bc.ballrace.SplashActivity;
import com.ice.bc.ballrace.UnityPlayerActivity;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The splash, the main-scene popup, more games and the game-offer interval. */
@RunWith(RobolectricTestRunner.class)
public class GameOffersTest {
    private Application app;
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Sets each sInstance to null by reflection, so getInstance builds a fresh object with no
        // cached offer or listener.
        for (Class<?> c : new Class<?>[]{OfferAdManager.class, MainSceneInterstitial.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        AdServerStub.start(AdConfigManager.getInstance(app).serverUrl);
    }

    /**
     * Tries up to 1000 times, about 10 s of looper time and 10 s of real time, then asserts the
     * condition so that a timeout fails right here.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // The fake clock moves about as fast as the real one, so timers fire in their order.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /**
     * Passes once the group has at least count children, so extra children don't make the wait
     * fail.
     */
    static Callable<Boolean> hasChildren(final ViewGroup group, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return group.getChildCount() >= count;
            }
        };
    }

    /**
     * Joins every MobulaCore message with newlines so a report key can be found in any of them.
     */
    private static String reports() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobulaCore")) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    /**
     * Consumes the next started activity, so later getNextStartedActivity calls only see
     * activities started after it.
     */
    private void assertGameStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(reports().contains("\"key\":\"enter_game\""));
    }

    @Test
    public void splashShowsNativeAdThenTimerStartsGame() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A child in the ad body means the native ad has been rendered.
        waitFor(hasChildren((ViewGroup) splash.findViewById(R.id.splash_ad_body), 1));
        assertFalse(splash.isFinishing());
        assertNotNull(((ImageView) splash.findViewById(R.id.iv_ad_logo)).getDrawable());
        splash.findViewById(R.id.btn_call_to_action).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains("/click?id="));
        // Moving the clock 3 s fires the splash timer that finishes the activity and starts the
        // game.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        assertGameStarted();
    }

    @Test
    public void splashSkipStartsGame() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(hasChildren((ViewGroup) splash.findViewById(R.id.splash_ad_body), 1));
        // Cleared so that the next started activity checked is the one the skip produces.
        shadowOf(app).clearNextStartedActivities();
        splash.findViewById(R.id.skip_view).performClick();
        assertTrue(splash.isFinishing());
        assertGameStarted();
        // The pending timer of the shown ad no longer starts the game a second time.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Ten more seconds of looper time start nothing, so the game starts only once.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void splashAdArrivingAfterTheGameStartedStartsNothing() throws Exception {
        // splashWaitSecond 0 makes the splash stop waiting at once, so the first looper idle
        // starts the game; finally puts the default config back for the other tests.
        DuNativeAdTest.setConfig(DuNativeAdTest.config().put("splashWaitSecond", 0));
        try {
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
            ShadowLooper.idleMainLooper();
            assertGameStarted();
            splash.destroy();
            // The server's ad comes after the game started.
            for (int i = 0; i < 100; i++) {
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            DuNativeAdTest.setConfig(null);
        }
    }

    @Test
    public void splashOfTypeThreeShowsGameOfferAfterIntervalOfAds() throws Exception {
        // splash_ad_type 3 is the splash mode that can swap the native ad for a game offer.
        app.getSharedPreferences("du_ad_prefs", 0).edit().putInt("splash_ad_type", 3).commit();
        int interval = AdConfigManager.getInstance(app).gameOfferInterval;
        // Trace with an interval of 3: launches 1 to 3 show native ads, launch 4 shows the game
        // offer, and launch 5 a native ad again. Only launch interval + 1 is an offer.
        for (int launch = 1; launch <= interval + 2; launch++) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            ViewGroup body = (ViewGroup) splash.findViewById(R.id.splash_ad_body);
            waitFor(hasChildren(body, 1));
            // An offer layout has no call-to-action button, which is how the loop tells it apart
            // from a native ad.
            boolean offer = body.findViewById(R.id.btn_call_to_action) == null;
            assertEquals("launch " + launch, launch == interval + 1, offer);
            if (offer) {
                shadowOf(app).clearNextStartedActivities();
                // Child 1 of the body is the tappable offer, and its click opens a URL containing
                // /click?id=1.
                body.getChildAt(1).performClick();
                assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains("/click?id=1"));
            }
        }
    }

    @Test
    public void gameOfferComesEveryIntervalOfAds() {
        int interval = AdConfigManager.getInstance(app).gameOfferInterval;
        // Trace with an interval of 3: the check is false before each of the three recorded ads
        // and true after the third; recordGameOfferShown makes it false again.
        for (int i = 0; i < interval; i++) {
            assertFalse(GameOfferPolicy.shouldShowGameOffer(app));
            GameOfferPolicy.recordAdShown(app);
        }
        assertTrue(GameOfferPolicy.shouldShowGameOffer(app));
        GameOfferPolicy.recordGameOfferShown(app);
        assertFalse(GameOfferPolicy.shouldShowGameOffer(app));
    }

    @Test
    public void mainScenePopupFailsWithoutOfferThenShowsOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MainSceneInterstitial popup = MainSceneInterstitial.getInstance();
        popup.setAdListener(new MainSceneInterstitial.MainInterstitialAdListener() {
            public void onAdShow() { calls.add("show"); }
            public void onAdShowFail() { calls.add("fail"); }
            public void onAdDismiss() { calls.add("dismiss"); }
        });
        // No offer is loaded yet, so this show only reports onAdShowFail.
        popup.show(activity);
        ShadowLooper.idleMainLooper();
        assertEquals("[fail]", calls.toString());
        // Waits until OfferAdManager holds a ready ad from the server; the second show then opens
        // it in a PopupWindow.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return OfferAdManager.getInstance().getReadyAd() != null;
            }
        });
        popup.show(activity);
        ShadowLooper.idleMainLooper();
        PopupWindow window = shadowOf(app).getLatestPopupWindow();
        assertTrue(window.isShowing());
        // Tapping the container logs game_offer_click; the close button then dismisses, adding
        // show and dismiss after the earlier fail.
        window.getContentView().findViewById(R.id.container).performClick();
        assertTrue(reports().contains("\"key\":\"game_offer_click\""));
        window.getContentView().findViewById(R.id.close).performClick();
        assertEquals("[fail, show, dismiss]", calls.toString());
    }

    @Test
    public void moreGamesListsOffersAndATapOpensOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric only records started activities, so the test builds MoreGamesActivity itself
        // from the captured intent.
        GameEvent.onEnterMoreGames(activity);
        Intent intent = shadowOf(app).getNextStartedActivity();
        MoreGamesActivity games = Robolectric.buildActivity(MoreGamesActivity.class, intent).setup().get();
        ViewGroup list = (ViewGroup) games.findViewById(R.id.ad_list);
        // Waits for two list rows; tapping row 1 should open the offer whose click URL contains
        // id=12.
        waitFor(hasChildren(list, 2));
        list.getChildAt(1).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains("/click?id=12"));
    }
}
