/*
 * Fetches ad images by URL, decodes them into bitmaps and keeps them in an LRU memory cache keyed
 * by URL. displayImage and preloadImage both go through load. load answers from the cache when it
 * can; otherwise it performs a GET through NetworkManager, decodes the body and caches the bitmap.
 * Network results and failures are posted to the main looper, and displayImage wraps the caller's
 * listener so the bitmap is set on the view first.
 */
package com.duapps.ad.base.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import com.daldato.library.network.INetworkCallback;
import com.daldato.library.network.NetworkManager;
import com.duapps.ad.base.DuAdNetwork;

/**
 * Loads ad images through NetworkManager and keeps the last few bitmaps in memory.
 */
public final class ImageLoader {
    private static ImageLoader sInstance;
    /**
     * The budget is 8 MiB of bitmap bytes, not eight entries, because sizeOf charges each bitmap
     * its getByteCount. For example, a 512x512 ARGB_8888 bitmap costs 1 MiB, so eight of them fill
     * the cache.
     */
    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Moves listener calls from the network callback onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoader();
        }
        return sInstance;
    }

    public void displayImage(String url, ImageView view) {
        displayImage(url, view, null);
    }

    /** Shows the image on the view, then tells the listener (which may be null). */
    public void displayImage(final String url, final ImageView view, final ImageLoadListener listener) {
        load(url, new ImageLoadListener() {
            @Override
            public void onLoadingComplete(android.view.View v, Bitmap bitmap) {
                // load always passes a null view here, so the caller's own view, which may itself
                // be null, is the one set and passed on.
                if (view != null) {
                    view.setImageBitmap(bitmap);
                }
                if (listener != null) {
                    listener.onLoadingComplete(view, bitmap);
                }
            }

            @Override
            public void onLoadingFailed(String u, int errorCode) {
                if (listener != null) {
                    listener.onLoadingFailed(u, errorCode);
                }
            }
        });
    }

    /** Fetches the image into the memory cache for a later displayImage. */
    public void preloadImage(String url) {
        load(url, null);
    }

    private void load(final String url, final ImageLoadListener result) {
        // A null or empty URL fails at once with REASON_GENERIC, still delivered through the main
        // handler.
        if (TextUtils.isEmpty(url)) {
            deliverFailure(url, NetworkManager.REASON_GENERIC, result);
            return;
        }
        Bitmap cached = cache.get(url);
        // A cache hit returns the bitmap on the calling thread without posting; preloadImage's
        // null listener simply stops here.
        if (cached != null) {
            if (result != null) {
                result.onLoadingComplete(null, cached);
            }
            return;
        }
        NetworkManager.getNetworkManager(DuAdNetwork.getContext()).performGet(url, new INetworkCallback() {
            @Override
            public void onSuccess(byte[] body) {
                // A null body and bytes that BitmapFactory cannot decode both end as
                // REASON_GENERIC.
                final Bitmap bitmap = body == null ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
                if (bitmap == null) {
                    deliverFailure(url, NetworkManager.REASON_GENERIC, result);
                    return;
                }
                // The bitmap is cached even when nobody is listening, which is how preloadImage
                // warms later displayImage calls.
                cache.put(url, bitmap);
                if (result != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            result.onLoadingComplete(null, bitmap);
                        }
                    });
                }
            }

            @Override
            public void onFailed(int reason) {
                deliverFailure(url, reason, result);
            }
        }, 0, -1, NetworkManager.FLAG_NO_CACHE);
    }

    private void deliverFailure(final String url, final int code, final ImageLoadListener result) {
        // Without a listener, failures are dropped silently.
        if (result == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                result.onLoadingFailed(url, code);
            }
        });
    }
}
