/*
 * Exercises the ImageLoader singleton against AdServerStub. Displaying an image sets it on the
 * view and then calls the listener, a missing image reports a failure, and a preloaded image is
 * served from the memory cache. The listener adds each result to results as a pair, and
 * waitForResult turns the main looper until the first entry appears.
 */
package com.duapps.ad.base.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.duapps.ad.base.AdConfigManager;
import com.duapps.ad.server.AdServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Images from the ad server shown on a view, failures told, preloads kept. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
    private Context ctx;
    private String server;
    private final List<Object> results = new ArrayList<Object>();
    /**
     * Each callback adds two entries, so one result gives size 2, and index 0 tells success (a
     * View) from failure (a URL string).
     */
    private final ImageLoadListener listener = new ImageLoadListener() {
        @Override
        public void onLoadingComplete(View view, Bitmap bitmap) {
            results.add(view);
            results.add(bitmap);
        }

        @Override
        public void onLoadingFailed(String url, int errorCode) {
            results.add(url);
            results.add(errorCode);
        }
    };

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        server = AdConfigManager.getInstance(ctx).serverUrl;
        AdServerStub.start(server);
    }

    /**
     * Returns at the first entry or after 10 s; the sleep gives the download thread time, and
     * idleMainLooper runs whatever it posts to the main thread.
     */
    private void waitForResult() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void displayImageShowsBitmapThenTellsListener() throws Exception {
        ImageView view = new ImageView(ctx);
        ImageLoader.getInstance().displayImage(server + "/img/icon2.png", view, listener);
        waitForResult();
        assertSame(view, results.get(0));
        // The listener receives the same Bitmap instance that the view's drawable now holds.
        assertSame(results.get(1), ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void missingImageReachesOnLoadingFailed() throws Exception {
        String url = server + "/img/none.png";
        ImageLoader.getInstance().displayImage(url, new ImageView(ctx), listener);
        waitForResult();
        assertEquals(url, results.get(0));
        // Only the sign of the error code is checked; any negative value counts as failure.
        assertTrue((Integer) results.get(1) < 0);
    }

    @Test
    public void preloadedImageIsShownFromMemory() throws Exception {
        String url = server + "/img/image3.png";
        ImageLoader loader = ImageLoader.getInstance();
        loader.preloadImage(url);
        long end = System.currentTimeMillis() + 10000;
        // This loop never idles the looper, so the preload has to fill loader.cache without the
        // main thread.
        while (loader.cache.get(url) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        ImageView view = new ImageView(ctx);
        loader.displayImage(url, view, listener);
        // served at once, without a request or a looper turn
        assertEquals(2, results.size());
        assertNotNull(view.getDrawable());
    }
}
