package com.daldato.library.dxbase;

/**
 * Build switches of the daldato libraries.
 */
public class DXBConfig {
    /** Debug build: ThreadPool wraps jobs in ShowExceptionRunnable. */
    public static boolean IS_DEBUG = false;
}
