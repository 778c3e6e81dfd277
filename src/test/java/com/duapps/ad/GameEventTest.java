/*
 * Drives GameEvent entry points from a real UnityPlayerActivity and checks the results through the
 * shadow log, popup windows and started activities. setUp nulls the static sInstance of the ad
 * singletons so loads cut short in an earlier test do not carry over, restarts the ad server stub
 * and builds the activity. waitFor alternates idling the main looper and sleeping until a
 * condition holds, and fails after about a thousand rounds. logs, logged and count read messages
 * under a tag. The interstitial, exit-popup and offer-wall tests depend on this polling, because
 * their loads and image fetches report back through the main looper.
 */
package com.duapps.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.duapps.ad.base.AdConfigManager;
import com.duapps.ad.base.image.ImageLoader;
import com.duapps.ad.games.MoreGamesActivity;
import com.duapps.ad.games.OfferAdManager;
import com.duapps.ad.list.cache.DuNativeAdsCache;
import com.duapps.ad.server.AdServerStub;
import com.ice.bc.ballrace.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** GameEvent calls from the game's activity. */
@RunWith(RobolectricTestRunner.class)
public class GameEventTest {
    private UnityPlayerActivity activity;
    /**
     * Order of ExitSceneAd listener callbacks, compared as one string.
     */
    private final List<String> calls = new ArrayList<String>();

    /** Singletons whose loads were cut off when an earlier test ended start afresh. */
    public static void resetSingletons(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            // Each class must declare a static field named sInstance; getDeclaredField throws
            // otherwise.
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        resetSingletons(GameAdManager.class, DuNativeAdsCache.class, OfferAdManager.class);
        AdServerStub.start(AdConfigManager.getInstance(RuntimeEnvironment.getApplication()).serverUrl);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // The fake clock moves about as fast as the real one, so timers fire in their order.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Checked once more, so a timeout ends as an assertion failure.
        assertTrue(done.call());
    }

    public static String logs(String tag) {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    static Callable<Boolean> logged(final String tag, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return logs(tag).contains(text);
            }
        };
    }

    @Test
    public void eventsAreReportedWithTheirExtras() {
        GameEvent.onEnterGame(activity);
        GameEvent.onStartGame(activity);
        GameEvent.onEnterSetting(activity);
        GameEvent.onShowVideoAdCard();
        GameEvent.onShowLucklyVideoAdCard();
        GameEvent.onIAPSuccess("0.99", "990000", "USD");
        GameEvent.onGameEnd(activity, true);
        String reports = logs("MobulaCore");
        // Each of the first four events must appear as a "key" field in some report.
        for (String key : new String[]{"enter_game", "game_start", "enter_setting", "show_video_card"}) {
            assertTrue(key, reports.contains("\"key\":\"" + key + "\""));
        }
        // The IAP report carries the amount in micros and the currency code as given.
        assertTrue(reports.contains("\"key\":\"google_iap\"") && reports.contains("\"amount_micros\":\"990000\"")
                && reports.contains("\"currency_code\":\"USD\""));
        // true is reported as "1".
        assertTrue(reports.contains("\"key\":\"game_end\"") && reports.contains("\"success\":\"1\""));
    }

    static int count(String tag, String text) {
        // The text is a regular expression; the -1 limit keeps trailing empty parts, so n matches
        // give n + 1 parts, e.g. "a x b x" split on "x" gives 3 parts, 2 matches.
        return logs(tag).split(text, -1).length - 1;
    }

    @Test
    public void interstitialsShowWhenReadyAndLoadTheNext() throws Exception {
        GameEvent.onStartGameShowAd(activity);
        waitFor(logged("GameEvent", "interstitial ad loaded success"));
        // Loads so far; the next wait needs at least one more, from the reload after dismissal.
        final int loaded = count("GameEvent", "loaded success");
        GameEvent.onStartGameShowAd(activity);
        // Shown, dismissed, then the next one is loaded.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count("GameEvent", "show success") == 1 && count("GameEvent", "loaded success") > loaded;
            }
        });
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        final int loadedBeforeEnd = count("GameEvent", "loaded success");
        // The first game end must load another interstitial, and the second must show it, making
        // two shows in all.
        GameEvent.onGameEnd(activity, false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count("GameEvent", "loaded success") > loadedBeforeEnd;
            }
        });
        GameEvent.onGameEnd(activity, false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count("GameEvent", "show success") == 2;
            }
        });
    }

    @Test
    public void paidPlayerLoadsNoInterstitial() throws Exception {
        // Paying for no ads stops any interstitial from being tried at start or end.
        GameEvent.onPayForNoAds(activity, true);
        GameEvent.onStartGameShowAd(activity);
        GameEvent.onGameEnd(activity, false);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(logs("GameEvent").contains("try to show ad"));
        // A game end with false is reported as success "0".
        assertTrue(logs("MobulaCore").contains("\"success\":\"0\""));
    }

    private final ExitSceneAd.ExitSceneAdListener recorder = new ExitSceneAd.ExitSceneAdListener() {
        public void onEnterMoreGames() { calls.add("more"); }
        public void onExit() { calls.add("exit"); }
        public void onCancel() { calls.add("cancel"); }
        public void onAdClicked() { calls.add("click"); }
        public void onAdDismissed() { calls.add("dismissed"); }
        public void onAdPresent() { calls.add("present"); }
        public void onAdLoaded() { calls.add("loaded"); }
        public void onAdFail(int adError) { calls.add("fail"); }
    };

    @Test
    public void exitPopupShowsCachedAdAndExitTellsTheListener() throws Exception {
        // Nothing in this test starts the exit ad's load, so it waits for the one begun during
        // setUp before opening the popup.
        waitFor(logged("ExitSceneAd", "onAdLoaded"));
        GameEvent.onExitGame(activity, recorder);
        final PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The media area becomes visible once the ad's content is bound to the popup.
                return popup.getContentView().findViewById(R.id.media_layout).getVisibility() == View.VISIBLE;
            }
        });
        assertNotNull(((ImageView) popup.getContentView().findViewById(R.id.ad_corner_image)).getDrawable());
        // Exit closes the popup and tells the listener after present and dismissed.
        popup.getContentView().findViewById(R.id.exit).performClick();
        assertFalse(popup.isShowing());
        assertEquals("[present, dismissed, exit]", calls.toString());
        assertTrue(logs("MobulaCore").contains("\"key\":\"game_exit_yes\""));
        // The game's one-argument form: Cancel keeps playing, More games opens, Exit finishes.
        GameEvent.onExitGame(activity);
        clickInLatestPopup(R.id.cancel);
        assertFalse(activity.isFinishing());
        GameEvent.onExitGame(activity);
        clickInLatestPopup(R.id.more_games);
        assertEquals(MoreGamesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        GameEvent.onExitGame(activity);
        clickInLatestPopup(R.id.exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitPopupDestroyedWhileItsImageLoads() throws Exception {
        ExitSceneAd exitAd = new ExitSceneAd(activity, AdConfigManager.getInstance(activity).exitScenePid);
        exitAd.setAdListener(recorder);
        exitAd.load();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return calls.contains("loaded");
            }
        });
        // Nulling the image loader singleton drops what it held in memory, so show has to fetch
        // the image.
        resetSingletons(ImageLoader.class); // the cover image is not in memory yet
        exitAd.show();
        final ImageView image = (ImageView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.image);
        // Destroyed while the fetch is in flight; the wait then requires the image to be set on
        // the view anyway.
        exitAd.destory();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });
    }

    private static void clickInLatestPopup(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void simpleOfferWallListsAdsWithPointsAndCloses() throws Exception {
        GameEvent.onEnterSimpleOfferWall(activity, 10);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return p != null && p.isShowing();
            }
        });
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View row = popup.getContentView().findViewById(R.id.point);
        // The points shown for the listed ad must be at least one.
        assertTrue(Integer.parseInt(((TextView) row).getText().toString()) >= 1);
        popup.getContentView().findViewById(R.id.close).performClick();
        // The close takes effect through the main looper, so it is idled before checking.
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isShowing());
    }
}
