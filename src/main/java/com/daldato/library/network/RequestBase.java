package com.daldato.library.network;

import com.daldato.library.securestorage.utils.HexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One request of NetworkManager: a GET unless a subclass says otherwise. Runs once; delivers the
 * body or a NetworkManager.REASON_* code to the callback.
 */
class RequestBase implements Runnable {
    static final String CACHE_SERVICE = "http_cache";

    // Both hold the method; RequestPost sets both.
    String requestMethod = "GET";
    String mRequestMethod = "GET";

    final NetworkManager mManager;
    final String mUrl;
    final INetworkCallback mCallback;
    final long mRangeStart;
    final long mRangeEnd;
    final int mFlags;
    final int mMaxRedirect;
    final int mMaxRetry;
    final INetworkPolicy mPolicy;
    // body of the last successful fetch()
    private byte[] mBody;

    public RequestBase(NetworkManager manager, String url, INetworkCallback callback, long rangeStart,
            long rangeEnd, int flags, int maxRedirect, int maxRetry, INetworkPolicy policy) {
        mManager = manager;
        mUrl = url;
        mCallback = callback;
        mRangeStart = rangeStart;
        mRangeEnd = rangeEnd;
        mFlags = flags;
        mMaxRedirect = maxRedirect;
        mMaxRetry = maxRetry;
        mPolicy = policy;
    }

    /** Called before connect() to set up the connection. */
    public void beforeConnect(HttpURLConnection connection) {
    }

    /** Called after connect(), before the response is read, e.g. to write a body. */
    public void afterConnect(HttpURLConnection connection) {
    }

    /** Adds what besides method, URL and range tells this request apart in the cache. */
    protected void onUpdateHashKey(MessageDigest md) {
    }

    @Override
    public void run() {
        boolean useCache = (mFlags & NetworkManager.FLAG_NO_CACHE) == 0;
        DiskLruCache cache = null;
        String key = null;
        if (useCache) {
            cache = mManager.waitForService(CACHE_SERVICE);
            key = hashKey();
            byte[] cached = cache.get(key);
            if (cached != null) {
                mCallback.onSuccess(cached);
                return;
            }
        }
        if (!((NetworkManagerImpl) mManager).hasActiveNetwork()) {
            mCallback.onFailed(NetworkManager.REASON_WITHOUT_ACTIVE_NETWORK);
            return;
        }

        byte[] body = null;
        int reason;
        try {
            reason = fetch();
            body = mBody;
        } catch (MalformedURLException e) {
            reason = NetworkManager.REASON_GENERIC;
        } catch (RuntimeException e) {
            reason = NetworkManager.REASON_UNKNOWN;
        }
        if (reason == NetworkManager.REASON_SUCCESS) {
            if (useCache) {
                cache.put(key, body);
            }
            mCallback.onSuccess(body);
        } else {
            mCallback.onFailed(reason);
        }
    }

    private int fetch() throws MalformedURLException {
        URL url = new URL(mUrl);
        int redirects = 0;
        int failures = 0;
        while (true) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(mPolicy.getConnectTimeout());
                connection.setReadTimeout(mPolicy.getReadTimeout());
                connection.setRequestMethod(mRequestMethod);
                if (mRangeStart > 0 || mRangeEnd >= 0) {
                    connection.setRequestProperty("Range", "bytes=" + mRangeStart + "-"
                            + (mRangeEnd >= 0 ? String.valueOf(mRangeEnd) : ""));
                }
                beforeConnect(connection);
                connection.connect();
                afterConnect(connection);
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                    if (++redirects > mMaxRedirect) {
                        return NetworkManager.REASON_TOO_MANY_REDIRECT;
                    }
                    url = new URL(url, connection.getHeaderField("Location"));
                    continue;
                }
                if (code >= 200 && code < 300) {
                    InputStream in = connection.getInputStream();
                    try {
                        mBody = DiskLruCache.readFully(in);
                    } finally {
                        in.close();
                    }
                    return NetworkManager.REASON_SUCCESS;
                }
                if (code < 500) {
                    return NetworkManager.REASON_NETWORK_PROBLEM;
                }
                // 5xx: retried like an I/O error
            } catch (MalformedURLException e) {
                throw e;
            } catch (IOException e) {
                // retried below
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (++failures > mMaxRetry) {
                return NetworkManager.REASON_TOO_MANY_RETRY;
            }
        }
    }

    private String hashKey() {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update((requestMethod + " " + mUrl + " " + mRangeStart + "-" + mRangeEnd).getBytes());
            onUpdateHashKey(md);
            return HexUtils.byteArrayToHexString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
