/*
 * Wraps a Runnable so an Exception it throws is printed instead of reaching the caller. When
 * duration checking is on, it also times the run and, past two seconds, logs the job and prints a
 * stack trace captured when the wrapper was built.
 */
package com.daldato.library.network;

import com.daldato.library.dxbase.DXBLOG;

public class ShowExceptionRunnable implements Runnable {
    private Runnable mOrigin;

    private boolean mCheckDuration = false;
    /**
     * Created in the constructor, so its trace shows where the wrapper was built, not where it
     * runs; stays null when checking is off.
     */
    private Exception mStackTrace;

    public ShowExceptionRunnable(Runnable job) {
        mOrigin = job;
        mCheckDuration = true;
        mStackTrace = new Exception("Stack trace of " + mOrigin);
    }

    public ShowExceptionRunnable(Runnable job, boolean checkDuration) {
        mOrigin = job;
        mCheckDuration = checkDuration;

        if (mCheckDuration) {
            mStackTrace = new Exception("Stack trace of " + mOrigin);
        }
    }

    @Override
    public void run() {
        long checkPoint = 0;
        if (mCheckDuration) {
            checkPoint = System.currentTimeMillis();
        }

        try {
            mOrigin.run();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCheckDuration) {
                long diff = System.currentTimeMillis() - checkPoint;
                // Strictly greater, so a job of exactly 2000 ms is not logged.
                if (diff > MIN_JOB_DURATION_TO_LOG) {
                    DXBLOG.logE(
                            "Job: " + mOrigin + " takes too long to complete: " + diff
                                    + "ms, originally created at: ");
                    mStackTrace.printStackTrace();
                }
            }
        }
    }

    private static final long MIN_JOB_DURATION_TO_LOG = 2000;
}
