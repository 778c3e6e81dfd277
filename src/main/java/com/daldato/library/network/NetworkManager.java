package com.daldato.library.network;

import android.content.Context;

import java.util.Map;

/**
 * Base for the network layer: one shared instance comes from getNetworkManager, and every shorter
 * performGet/performPost overload fills in defaults and delegates to the abstract full-argument
 * version.
 */
public abstract class NetworkManager {

    /**
     * Normal operation. No special steps will be taken.
     */
    public static final int FLAG_NORMAL = 0x00;
    /**
     * Flags are single bits and may be OR-ed together, e.g. FLAG_NO_CACHE | FLAG_SYNC_OPERATION
     * gives 0x24.
     */
    public static final int FLAG_SHOW_PROGRESS = 0x02;
    /**
     * Disallow reading or writing local disk cache, the network response will not be saved to local
     * disk cache if disk cache is enabled.
     */
    public static final int FLAG_NO_CACHE = 0x04;
    public static final int FLAG_NO_TRANSFER = 0x08;
    /**
     * Force the body of the request to be compressed.
     */
    public static final int FLAG_FORCE_COMPRESS = 0x10;
    /**
     * Blocking this task until it is done.
     */
    public static final int FLAG_SYNC_OPERATION = 0x20;
    /**
     * Scheduling this task with higher priority.
     */
    public static final int FLAG_HIGH_PRIORITY = 0x40;

    /**
     * Every failure reason is negative and only REASON_SUCCESS is positive, so the values must
     * stay distinct.
     */
    public static final int REASON_COULD_NOT_WRITE_EXTERNAL_STORAGE = -7;
    public static final int REASON_DISK_CACHE_TIMEOUT = -6;
    public static final int REASON_GENERIC = -2;
    public static final int REASON_INSUFFICIENT_STORAGE = -8;
    public static final int REASON_NETWORK_PROBLEM = -9;
    /**
     * Success.
     */
    public static final int REASON_SUCCESS = 1;
    public static final int REASON_TOO_MANY_REDIRECT = -5;
    public static final int REASON_TOO_MANY_RETRY = -4;
    public static final int REASON_UNKNOWN = -1;
    public static final int REASON_WITHOUT_ACTIVE_NETWORK = -3;

    private static NetworkManager instance;

    /**
     * Synchronized so concurrent first calls build one instance; only the first caller's context
     * is used and later contexts are ignored.
     */
    public static synchronized NetworkManager getNetworkManager(Context context) {
        if (instance == null) {
            instance = new NetworkManagerImpl(context);
        }
        return instance;
    }

    /**
     * The context is not kept here; a subclass that needs it must store it itself.
     */
    protected NetworkManager(Context context) {
    }

    /**
     * Perform a "GET" request to the URL specified with default settings.
     */
    public void performGet(String url, INetworkCallback callback) {
        // Defaults are rangeStart 0, rangeEnd -1 and FLAG_NORMAL, the same as the shortest
        // performPost.
        performGet(url, callback, 0, -1, 0);
    }

    /**
     * Perform a "GET" request to the URL specified with a range specified.
     */
    public void performGet(String url, INetworkCallback callback, long rangeStart, long rangeEnd) {
        performGet(url, callback, rangeStart, rangeEnd, 0);
    }

    /**
     * Perform a "GET" request to the URL specified with a range and flags specified.
     */
    public void performGet(String url, INetworkCallback callback, long rangeStart, long rangeEnd,
            int flags) {
        performGet(url, callback, rangeStart, rangeEnd, flags, DEFAULT_REDIRECT,
                DEFAULT_RETRY);
    }

    /**
     * Perform a "GET" request to the URL specified with a range and flags specified.
     * @param maxRedirect max redirections to take without reporting
     * <code>REASON_TOO_MANY_REDIRECT</code>
     * @param maxRetry max retry to take without reporting
     * <code>REASON_TOO_MANY_RETRY</code>
     */
    public abstract void performGet(String url, INetworkCallback callback, long rangeStart,
            long rangeEnd, int flags, int maxRedirect, int maxRetry);

    public void performPost(String url, Map<String, String> data,
            INetworkCallback callback) {
        performPost(url, data, callback, 0, -1, 0);
    }

    public void performPost(String url, Map<String, String> data,
            INetworkCallback callback, long rangeStart, long rangeEnd) {
        performPost(url, data, callback, rangeStart, rangeEnd, 0);
    }

    public void performPost(String url, Map<String, String> data,
            INetworkCallback callback, long rangeStart, long rangeEnd, int flags) {
        performPost(url, data, callback, rangeStart, rangeEnd, flags, DEFAULT_REDIRECT,
                DEFAULT_RETRY);
    }

    public abstract void performPost(String url, Map<String, String> data,
            INetworkCallback callback, long rangeStart, long rangeEnd, int flags, int maxRedirect,
            int maxRetry);

    public abstract INetworkPolicy getPolicy();

    public abstract INetworkPolicy setPolicy(final INetworkPolicy policy);

    public abstract DiskLruCache waitForService(String service);

    /**
     * Used by every overload that takes no limits, so changing them changes all such requests.
     */
    public static final int DEFAULT_REDIRECT = 5;
    public static final int DEFAULT_RETRY = 3;
}
