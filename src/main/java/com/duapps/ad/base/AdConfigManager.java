/*
 * Loads the ads settings JSON from a raw resource once per process and exposes them as final
 * fields plus per-pid lookups. getInstance parses on its first call. The constructor uses opt*
 * reads throughout, so a missing key gives 0, "", false or an empty list rather than an error.
 * Facebook and AdMob ids are kept as JSON objects keyed by the pid as text and are turned into
 * values on each lookup.
 */
package com.duapps.ad.base;

import android.content.Context;

import com.duapps.ad.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ads settings, read once from res/raw/ad_config.json.
 */
public final class AdConfigManager {
    /**
     * Set by the first successful getInstance; if reading fails it stays null, and the next call
     * tries again.
     */
    private static AdConfigManager sInstance;

    public final String appKey;
    public final String serverUrl;
    public final int splashPid;
    public final int exitScenePid;
    public final int startGamePid;
    public final int endGamePid;
    public final int simpleOfferWallPid;
    public final int offerWallPid;
    public final int gameOfferPid;
    public final List<String> placementIds;
    public final int offerWallFillIndex;
    public final int splashType;
    public final int splashSkipSecond;
    public final int splashWaitSecond;
    public final int[] interstitialAdWithOffer;
    public final int gameOfferInterval;
    public final boolean videoInstallRewardMode;
    public final String admobBannerId;
    public final String admobInterstitialId;
    public final String admobRewardedId;
    public final String fbBannerId;
    private final JSONObject facebookIds;
    private final JSONObject admobIds;

    private AdConfigManager(JSONObject json) {
        appKey = json.optString("appKey");
        serverUrl = json.optString("serverUrl");
        JSONObject pids = json.optJSONObject("pids");
        // A missing "pids" object leaves every pid at 0.
        if (pids == null) {
            pids = new JSONObject();
        }
        splashPid = pids.optInt("splash");
        exitScenePid = pids.optInt("exitScene");
        startGamePid = pids.optInt("startGame");
        endGamePid = pids.optInt("endGame");
        simpleOfferWallPid = pids.optInt("simpleOfferWall");
        offerWallPid = pids.optInt("offerWall");
        gameOfferPid = pids.optInt("gameOffer");
        placementIds = Collections.unmodifiableList(toList(json.optJSONArray("placementIds")));
        offerWallFillIndex = json.optInt("offerWallFillIndex");
        splashType = json.optInt("splashType");
        splashSkipSecond = json.optInt("splashSkipSecond");
        splashWaitSecond = json.optInt("splashWaitSecond");
        JSONArray counts = json.optJSONArray("interstitialAdWithOffer");
        // Always two counts: a missing array gives {0, 0}, and a one-element array [3] gives {3,
        // 0}.
        interstitialAdWithOffer = new int[]{counts == null ? 0 : counts.optInt(0), counts == null ? 0 : counts.optInt(1)};
        gameOfferInterval = json.optInt("gameOfferInterval");
        videoInstallRewardMode = json.optBoolean("videoInstallRewardMode");
        admobBannerId = json.optString("admobBannerId");
        admobInterstitialId = json.optString("admobInterstitialId");
        admobRewardedId = json.optString("admobRewardedId");
        fbBannerId = json.optString("fbBannerId");
        // Missing id maps become empty objects, so the lookups return empty results instead of
        // failing.
        facebookIds = json.optJSONObject("facebookIds") == null ? new JSONObject() : json.optJSONObject("facebookIds");
        admobIds = json.optJSONObject("admobIds") == null ? new JSONObject() : json.optJSONObject("admobIds");
    }

    public static synchronized AdConfigManager getInstance(Context ctx) {
        if (sInstance == null) {
            // The application context is used, so the settings hold no activity; later calls
            // ignore their context.
            sInstance = new AdConfigManager(read(ctx.getApplicationContext()));
        }
        return sInstance;
    }

    public static String getAppKey(Context ctx) {
        return getInstance(ctx).appKey;
    }

    /** Facebook placement ids of a pid; empty when none. */
    public List<String> getFacebookIds(int pid) {
        // Builds a new list on each call; pid 12 reads the key "12", and a missing key yields an
        // empty list.
        return toList(facebookIds.optJSONArray(String.valueOf(pid)));
    }

    /** AdMob unit id of a pid; "" when none. */
    public String getAdmobId(int pid) {
        return admobIds.optString(String.valueOf(pid), "");
    }

    private static List<String> toList(JSONArray array) {
        List<String> list = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    private static JSONObject read(Context ctx) {
        InputStream in = ctx.getResources().openRawResource(R.raw.ad_config);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The whole resource is buffered before it is parsed as UTF-8.
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException e) {
            // Both failures become IllegalStateException, so getInstance, and every caller that
            // needs the settings, throws.
            throw new IllegalStateException("ad_config unreadable", e);
        } catch (JSONException e) {
            throw new IllegalStateException("ad_config is not JSON", e);
        } finally {
            // Close errors are ignored, since the result has already been built or an exception
            // already thrown.
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
