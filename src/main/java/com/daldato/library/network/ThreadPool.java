/*
 * Gives static access to four places to run jobs: a bounded general pool, the thread that called
 * startup() through a Handler, one worker HandlerThread, and a single-thread scheduler for
 * fixed-rate jobs. startup() must run first, on a thread with a Looper, because the other fields
 * stay null until it does; only the scheduler exists from class load. In debug builds each job is
 * wrapped in ShowExceptionRunnable to print exceptions and flag slow jobs.
 */
package com.daldato.library.network;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.daldato.library.dxbase.DXBConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
    private static final int CPU_CORES = Runtime.getRuntime().availableProcessors();

    private static ExecutorService sPool;
    private static Handler sUiHandler;
    private static HandlerThread sHandlerThread;
    private static Handler sWorkerHandler;
    private static ScheduledThreadPoolExecutor scheduledPool = new ScheduledThreadPoolExecutor(1);
    private static boolean mInited = false;

    /**
     * In debug the wrapper swallows exceptions, so the returned Future completes normally;
     * otherwise a thrown exception is kept in the Future.
     */
    public static Future<?> runOnPool(Runnable job) {
        if (DXBConfig.IS_DEBUG) {
            return sPool.submit(new ShowExceptionRunnable(job));
        } else {
            return sPool.submit(job);
        }
    }

    public static void runOnUi(Runnable job) {
        if (DXBConfig.IS_DEBUG) {
            sUiHandler.post(new ShowExceptionRunnable(job));
        } else {
            sUiHandler.post(job);
        }
    }

    public static void runOnWorker(Runnable job) {
        if (DXBConfig.IS_DEBUG) {
            sWorkerHandler.post(new ShowExceptionRunnable(job));
        } else {
            sWorkerHandler.post(job);
        }
    }

    /**
     * The delay is in milliseconds, as Handler.postDelayed takes it.
     */
    public static void postOnWorkerDelayed(Runnable job, int delay) {
        if (DXBConfig.IS_DEBUG) {
            sWorkerHandler.postDelayed(new ShowExceptionRunnable(job), delay);
        } else {
            sWorkerHandler.postDelayed(job, delay);
        }
    }

    public static Looper getWorkerLooper() {
        return sHandlerThread.getLooper();
    }

    public static Handler getWorkerHandler() {
        return sWorkerHandler;
    }

    /**
     * With one scheduler thread, runs of scheduled jobs never overlap; in debug the wrapper
     * catches exceptions, so a failing job keeps repeating, while an unwrapped one stops after its
     * first exception.
     */
    public static ScheduledFuture<?> schedule(Runnable job, long initDelay, long period,
            TimeUnit unit) {
        if (DXBConfig.IS_DEBUG) {
            return scheduledPool.scheduleAtFixedRate(new ShowExceptionRunnable(job), initDelay,
                    period, unit);
        } else {
            return scheduledPool.scheduleAtFixedRate(job, initDelay, period, unit);
        }
    }

    public static void startup() {
        if (mInited) {
            return;
        }

        // 1: thread pool
        ThreadFactory threadFactory = new ThreadFactory() {
            int count = 0;

            @Override
            public final Thread newThread(Runnable r) {
                count++;
                Thread t = new Thread(r, "generic-pool-" + count);
                t.setDaemon(false);
                t.setPriority(3);
                return t;
            }
        };
        // With zero core threads, jobs queue first and extra threads start only when the queue is
        // full: on 4 cores, once 16 threads are busy and 16 jobs wait, the next job goes to the
        // rejection handler.
        int threadCount = CPU_CORES << 2;
        sPool = new ThreadPoolExecutor(0, threadCount, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(threadCount), threadFactory, mRejectedHandler);

        // 2: ui thread handler
        sUiHandler = new Handler();

        // 3: worker thread handler
        sHandlerThread = new HandlerThread("internal");
        sHandlerThread.setPriority(4);
        sHandlerThread.start();
        sWorkerHandler = new Handler(sHandlerThread.getLooper());

        mInited = true;
    }

    /**
     * Only the general pool stops; the worker thread and scheduler keep running, and the init flag
     * stays set.
     */
    public static void shutdown() {
        sPool.shutdown();
    }

    /**
     * Instead of failing, a rejected job blocks the submitting thread until the queue has room.
     */
    private static RejectedExecutionHandler mRejectedHandler = new RejectedExecutionHandler() {
        @Override
        public final void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            try {
                executor.getQueue().put(r);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // The task was not queued, so the caller is told and keeps its interrupt.
                Thread.currentThread().interrupt();
                throw new RejectedExecutionException(e);
            }
        }
    };
}
