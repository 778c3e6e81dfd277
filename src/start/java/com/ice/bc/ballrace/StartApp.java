/*
 * Runs the app as a Robolectric test: main starts JUnit on this class, and the test launches the
 * splash from a launcher intent against a local ad-server stub, waits for the splash to start its
 * next activity, builds that activity from the same intent and prints the visible view tree of
 * each screen. The stub is stopped in finally even when the test fails.
 */
package com.ice.bc.ballrace;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.duapps.ad.base.AdConfigManager;
import com.duapps.ad.server.AdServerStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** The start: runs the app under Robolectric, from the launcher's splash to the game screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // Set before JUnit runs, so Robolectric uses android jars that are not preinstrumented.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        // The exit code is 0 only when every test passed, 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdServerStub.start(AdConfigManager.getInstance(app).serverUrl);
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, SplashActivity.class.getName());
            Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            Intent next = null;
            // Real time for the ad server and image threads, looper time for the splash's timers.
            for (int i = 0; i < 300 && next == null; i++) {
                // At most 300 rounds of 50 ms real sleep plus 100 ms of looper time: about 15 s of
                // real time and 30 s of looper time before giving up.
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                next = shadowOf(splash).getNextStartedActivity();
            }
            // Printed before the check, so the splash screen shows up in the output even when it
            // started nothing.
            print("Splash", splash);
            if (next == null) {
                throw new AssertionError("the splash started no activity");
            }
            Activity game = Robolectric.buildActivity(UnityPlayerActivity.class, next).setup().get();
            // Twenty rounds give about 1 s of real time and 2 s of looper time for the game
            // screen's work to run before printing.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            print("Game (" + next.getComponent().getShortClassName() + ")", game);
        } finally {
            AdServerStub.stop();
        }
    }

    private static void print(String title, Activity activity) {
        System.out.println("== " + title);
        printView(activity.findViewById(android.R.id.content), "");
    }

    private static void printView(View v, String indent) {
        // An invisible or gone view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + v.getClass().getSimpleName();
        if (v.getId() != View.NO_ID) {
            try {
                line += " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                line += " #" + v.getId();
            }
        }
        if (v instanceof TextView) {
            line += " \"" + ((TextView) v).getText() + "\"";
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printView(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
