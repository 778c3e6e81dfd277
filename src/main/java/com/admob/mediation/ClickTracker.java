package com.admob.mediation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;

import com.baidu.mobula.reportsdk.MobulaCore;
import com.duapps.ad.base.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remembers a click on a rewarded video ad so that an install within an hour earns the reward;
 * TrackingTask holds the ads library's reports and two view helpers.
 */
public final class ClickTracker {
    private static final long INSTALL_WINDOW_MS = 3600 * 1000;
    private static ClickTracker sInstance;
    private long clickTime = -1;

    public static synchronized ClickTracker getInstance() {
        if (sInstance == null) {
            sInstance = new ClickTracker();
        }
        return sInstance;
    }

    /** Records the time of a click on a video ad. */
    public synchronized void trackingClick() {
        clickTime = SystemClock.elapsedRealtime();
    }

    /** True once for an install within an hour of the last recorded click. */
    public synchronized boolean checkInstallTask(String pkgName) {
        long t = clickTime;
        clickTime = -1;
        return t >= 0 && SystemClock.elapsedRealtime() - t <= INSTALL_WINDOW_MS;
    }

    public static class TrackingTask {
        private static final String STYPE = "du_ad";

        public static void reportKeyedSid(Context ctx, String key, int sid) {
            report(ctx, key, "sid", sid);
        }

        public static void reportShowWithTypeStr(Context ctx, String source, int sid, String impressionType) {
            report(ctx, "show", "sid", sid, "source", source, "type", impressionType);
        }

        public static void reportCloseEvent(Context ctx, String source, int sid) {
            report(ctx, "close", "sid", sid, "source", source);
        }

        /** Result of an interstitial load: code (200 = loaded) and its time in ms. */
        public static void reportAmiseEvent(Context ctx, int sid, int code, long elapsedMs) {
            report(ctx, "amise", "sid", sid, "code", code, "time", elapsedMs);
        }

        public static void reportAdmobIs(Context ctx, int sid) {
            reportClick(ctx, "admobis", sid);
        }

        public static void reportClick(Context ctx, String source, int sid) {
            report(ctx, "click", "sid", sid, "source", source);
        }

        public static void reportKeyedEvent(Context ctx, String key, String value, int sid) {
            report(ctx, key, "sid", sid, "value", value);
        }

        public static void reportFacebookShow(Context ctx, int position, String impressionType) {
            report(ctx, "show", "sid", position, "source", "fb", "type", impressionType);
        }

        public static void reportFacebookClick(Context ctx, int position, String impressionType) {
            report(ctx, "click", "sid", position, "source", "fb", "type", impressionType);
        }

        /** No ad left after filtering. */
        public static void reportDln(Context ctx, int sid) {
            report(ctx, "dln", "sid", sid);
        }

        /** No network. */
        public static void reportNe(Context ctx, int pid) {
            report(ctx, "ne", "sid", pid);
        }

        public static void reportCloseSid(Context ctx, int pid) {
            report(ctx, "close", "sid", pid);
        }

        /** Sends {"key": key, name: value, ...} as one event; null values are left out. */
        private static void report(Context ctx, String key, Object... pairs) {
            try {
                JSONObject json = new JSONObject();
                json.put("key", key);
                for (int i = 0; i + 1 < pairs.length; i += 2) {
                    if (pairs[i] != null && pairs[i + 1] != null) {
                        json.put((String) pairs[i], pairs[i + 1]);
                    }
                }
                MobulaCore.getInstance(ctx.getApplicationContext()).reportEvent(STYPE, json.toString(), 0);
            } catch (JSONException e) {
                LogHelper.e("ClickTracker", "report " + key, e);
            }
        }

        /** Turns the view back and forth; factor scales the angle and the sideways move. */
        public static ObjectAnimator createShakeAnimator(View view, float factor) {
            PropertyValuesHolder rotate = PropertyValuesHolder.ofFloat(View.ROTATION,
                    0f, -10f * factor, 10f * factor, -10f * factor, 10f * factor, 0f);
            PropertyValuesHolder move = PropertyValuesHolder.ofFloat(View.TRANSLATION_X,
                    0f, -8f * factor, 8f * factor, -8f * factor, 8f * factor, 0f);
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, rotate, move);
            animator.setDuration(1000);
            return animator;
        }

        /** A box-blurred copy at a quarter of the size. */
        public static Bitmap createBlurThumb(Bitmap src, int radius) {
            int w = Math.max(1, src.getWidth() / 4);
            int h = Math.max(1, src.getHeight() / 4);
            Bitmap out = Bitmap.createScaledBitmap(src, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
            int[] pixels = new int[w * h];
            out.getPixels(pixels, 0, w, 0, 0, w, h);
            int[] tmp = new int[w * h];
            boxBlur(pixels, tmp, w, h, radius, true);
            boxBlur(tmp, pixels, w, h, radius, false);
            out.setPixels(pixels, 0, w, 0, 0, w, h);
            return out;
        }

        private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
            int lines = horizontal ? h : w;
            int len = horizontal ? w : h;
            for (int line = 0; line < lines; line++) {
                for (int i = 0; i < len; i++) {
                    int a = 0, r = 0, g = 0, b = 0, n = 0;
                    for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                        int p = horizontal ? in[line * w + k] : in[k * w + line];
                        a += p >>> 24;
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                        n++;
                    }
                    int idx = horizontal ? line * w + i : i * w + line;
                    out[idx] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
                }
            }
        }
    }
}
