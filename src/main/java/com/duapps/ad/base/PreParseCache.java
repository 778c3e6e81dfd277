/*
 * Resolves ad click URLs in the background to learn whether each leads to an app store page.
 * preParse copies the list and hands it to ThreadPool. The pooled task walks each click URL
 * through endsAtStore, which makes HTTP requests without automatic redirects and follows Location
 * headers itself. It then sends one local broadcast per ad. The single instance keeps only the
 * application context, which LocalBroadcastManager needs for each broadcast.
 */
package com.duapps.ad.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.daldato.library.network.ThreadPool;
import com.duapps.ad.entity.AdData;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Follows each ad's click URL, one redirect at a time, and broadcasts locally whether it ends at
 * a store URL ("action_notify_preparse_cache_result": long ad_id, int parse_result_type 1 or 0).
 */
public final class PreParseCache {
    public static final String ACTION_RESULT = "action_notify_preparse_cache_result";
    /**
     * Bounds the redirect walk. The loop runs for i = 0..5, so at most six requests are made, and
     * a store URL counts only if it is reached after five redirects or fewer.
     */
    private static final int MAX_REDIRECT = 5;
    private static PreParseCache sInstance;
    private final Context context;

    private PreParseCache(Context context) {
        this.context = context;
    }

    public static synchronized PreParseCache getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept so the process-wide instance does not hold on to
            // whichever activity first asked for it.
            sInstance = new PreParseCache(context.getApplicationContext());
        }
        return sInstance;
    }

    public void preParse(List<AdData> list) {
        // The copy lets the caller change its list while the pooled task iterates. Results are
        // broadcast in list order, one per ad, including ads whose walk failed.
        final List<AdData> ads = new ArrayList<AdData>(list);
        ThreadPool.runOnPool(new Runnable() {
            @Override
            public void run() {
                for (AdData ad : ads) {
                    Intent intent = new Intent(ACTION_RESULT);
                    intent.putExtra("ad_id", ad.id);
                    // endsAtStore blocks on network I/O, which is why this loop runs on the pool;
                    // any failure or non-store end maps to 0.
                    intent.putExtra("parse_result_type", endsAtStore(ad.clickUrl) ? 1 : 0);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        });
    }

    private static boolean endsAtStore(String url) {
        try {
            // A null click URL skips the loop entirely and yields false.
            for (int i = 0; i <= MAX_REDIRECT && url != null; i++) {
                if (isStoreUrl(url)) {
                    return true;
                }
                // Any other scheme that is not already a store URL cannot be followed with
                // HttpURLConnection, so it counts as not reaching the store.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    return false;
                }
                URL current = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) current.openConnection();
                // Redirects are followed by hand so that each hop's Location can be tested with
                // isStoreUrl before anything fetches it.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    int code = connection.getResponseCode();
                    String location = connection.getHeaderField("Location");
                    // Only a 3xx status with a Location header continues the walk. A 200 page, an
                    // error status or a redirect without a target ends it as not a store.
                    if (code < 300 || code >= 400 || location == null) {
                        return false;
                    }
                    url = location.contains("://") ? location : new URL(current, location).toString();
                } finally {
                    // disconnect runs on every exit from the hop, including the early return false
                    // above.
                    connection.disconnect();
                }
            }
        } catch (IOException e) {
            // MalformedURLException is also an IOException, so a bad Location lands here too; url
            // then names the hop that failed.
            LogHelper.d("PreParseCache", "parse failed: " + url, e);
        }
        return false;
    }

    private static boolean isStoreUrl(String url) {
        return url.startsWith("market://") || "play.google.com".equals(Uri.parse(url).getHost());
    }
}
