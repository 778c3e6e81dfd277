package com.daldato.library.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * HttpURLConnection network manager: requests run on ThreadPool (ThreadPool.startup() first), or on
 * the calling thread with FLAG_SYNC_OPERATION.
 */
public class NetworkManagerImpl extends NetworkManager {
    private static final long CACHE_SIZE = 10 * 1024 * 1024;

    private final Context mContext;
    private final Map<String, DiskLruCache> mCaches = new HashMap<String, DiskLruCache>();
    private volatile INetworkPolicy mPolicy = new INetworkPolicy() {
        @Override
        public int getConnectTimeout() {
            return 15000;
        }

        @Override
        public int getReadTimeout() {
            return 15000;
        }
    };

    public NetworkManagerImpl(Context context) {
        super(context);
        mContext = context.getApplicationContext();
    }

    @Override
    public void performGet(String url, INetworkCallback callback, long rangeStart, long rangeEnd,
            int flags, int maxRedirect, int maxRetry) {
        execute(new RequestBase(this, url, callback, rangeStart, rangeEnd, flags, maxRedirect,
                maxRetry, mPolicy));
    }

    @Override
    public void performPost(String url, Map<String, String> data, INetworkCallback callback,
            long rangeStart, long rangeEnd, int flags, int maxRedirect, int maxRetry) {
        execute(new RequestPost(this, url, data, callback, rangeStart, rangeEnd, flags, maxRedirect,
                maxRetry, mPolicy));
    }

    private void execute(RequestBase request) {
        if ((request.mFlags & FLAG_SYNC_OPERATION) != 0) {
            request.run();
        } else {
            ThreadPool.runOnPool(request);
        }
    }

    @Override
    public INetworkPolicy getPolicy() {
        return mPolicy;
    }

    /** Applies to later requests; returns the policy it replaces. */
    @Override
    public INetworkPolicy setPolicy(INetworkPolicy policy) {
        INetworkPolicy old = mPolicy;
        mPolicy = policy;
        return old;
    }

    /** The disk cache named service, in the app's cache directory; made on first use. */
    @Override
    public synchronized DiskLruCache waitForService(String service) {
        DiskLruCache cache = mCaches.get(service);
        if (cache == null) {
            cache = new DiskLruCache(new File(mContext.getCacheDir(), service), CACHE_SIZE);
            mCaches.put(service, cache);
        }
        return cache;
    }

    @SuppressWarnings("deprecation")
    boolean hasActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
