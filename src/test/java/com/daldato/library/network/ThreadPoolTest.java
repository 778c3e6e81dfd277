/*
 * Checks that ThreadPool runs pool, worker, delayed, repeating and UI jobs after startup, both
 * plainly and with the debug wrapping that DXBConfig.IS_DEBUG turns on. Each job counts down a
 * latch the test waits on, and UI jobs also need the main looper idled. IS_DEBUG is static, so
 * tearDown resets it to keep it from leaking into later tests. In debug mode a thrown exception is
 * printed to standard error without stopping a repeating job. A job running over about two seconds
 * gets a warning under the "DXB" tag.
 */
package com.daldato.library.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.daldato.library.dxbase.DXBConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadPoolTest {

    @Before
    public void setUp() {
        // The pools must be started before anything is posted.
        ThreadPool.startup();
    }

    @After
    public void tearDown() {
        DXBConfig.IS_DEBUG = false;
    }

    private static Runnable countDown(final CountDownLatch latch) {
        return new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        };
    }

    private void runAllKinds() throws Exception {
        CountDownLatch pool = new CountDownLatch(1), worker = new CountDownLatch(1);
        CountDownLatch delayed = new CountDownLatch(1), repeated = new CountDownLatch(3);
        ThreadPool.runOnPool(countDown(pool));
        ThreadPool.runOnWorker(countDown(worker));
        ThreadPool.postOnWorkerDelayed(countDown(delayed), 50);
        // The worker delay runs on the shadowed clock, which moves only when told; sleeping 50 ms
        // here makes the delayed job due.
        SystemClock.sleep(50); // Robolectric's clock: moves on only when told
        // Initial delay 0 and a 10 ms period; three runs are awaited before cancelling.
        ScheduledFuture<?> f = ThreadPool.schedule(countDown(repeated), 0, 10, TimeUnit.MILLISECONDS);
        for (CountDownLatch latch : new CountDownLatch[] {pool, worker, delayed, repeated}) {
            assertTrue(latch.await(5, TimeUnit.SECONDS));
        }
        // false lets a run already in progress finish.
        f.cancel(false);

        CountDownLatch ui = new CountDownLatch(1);
        ThreadPool.runOnUi(countDown(ui));
        // runOnUi posts to the main looper, which under Robolectric runs queued work only when
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ui.getCount());
    }

    @Test
    public void jobsRunAfterStartup() throws Exception {
        runAllKinds();
    }

    @Test
    public void debugWrappedJobsRunToo() throws Exception {
        DXBConfig.IS_DEBUG = true;
        runAllKinds();
    }

    @Test
    public void debugPrintsExceptionAndKeepsScheduledJobRunning() throws Exception {
        DXBConfig.IS_DEBUG = true;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard error with autoflush, so printed text is in the buffer when read.
        System.setErr(new PrintStream(printed, true));
        final CountDownLatch runs = new CountDownLatch(3);
        ScheduledFuture<?> f;
        try {
            f = ThreadPool.schedule(new Runnable() {
                @Override
                public void run() {
                    runs.countDown();
                    // Throws on every run; the latch reaching zero after three runs shows the
                    // schedule carries on after exceptions.
                    throw new IllegalStateException("job failed");
                }
            }, 0, 10, TimeUnit.MILLISECONDS);
            assertTrue(runs.await(5, TimeUnit.SECONDS));
            f.cancel(false);
        } finally {
            // Restores the real stream even if the wait fails.
            System.setErr(err);
        }
        assertTrue(printed.toString().contains("IllegalStateException: job failed"));
    }

    @Test
    public void debugLogsSlowJob() throws Exception {
        DXBConfig.IS_DEBUG = true;
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                try {
                    // 2100 ms is past the threshold at which the debug wrapper logs a slow job.
                    Thread.sleep(2100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }).get(10, TimeUnit.SECONDS);
        assertEquals(1, ShadowLog.getLogsForTag("DXB").size());
        assertTrue(ShadowLog.getLogsForTag("DXB").get(0).msg.contains("takes too long to complete"));
    }
}
