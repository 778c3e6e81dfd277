/*
 * A thin wrapper over android.util.Log, so every log call in the library goes through one place
 * and keeps Log's tag, message and throwable arguments.
 */
package com.duapps.ad.base;

import android.util.Log;

/**
 * Log helper of the ads library: hands on to android.util.Log.
 */
public final class LogHelper {
    private LogHelper() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
