package com.alvarex.iplclient.utils;

/**
 * Switches of the install-report client.
 */
public class Flag {
    /** Log each report to logcat. */
    public static final boolean DEBUG_LOG = false;
    /** Reporting environment handed to MobulaCore.setEnvironment (0: production). */
    public static final int ENV = 0;
}
