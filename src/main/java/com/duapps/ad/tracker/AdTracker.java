/*
 * Tracks which reward-flagged ads were clicked and, when a matching app gets installed, sends an
 * in-app broadcast granting points. recordClick stores a CLICKED entry keyed by package name;
 * onAppInstalled drops clicks older than one hour, then turns a live click into REWARDED and
 * broadcasts result 200 with points, while a repeat install of a rewarded package broadcasts 201
 * with zero points. All state lives in AdTrackerDb, which is read and rewritten whole on every
 * call. getInstance(Context) must run before the no-argument getInstance().
 */
package com.duapps.ad.tracker;

import android.content.Context;
import android.content.Intent;

import com.duapps.ad.base.LogHelper;
import com.duapps.ad.entity.RatedNativeAd;
import com.duapps.ad.stats.AdStatsEvent;
import com.duapps.ad.tracker.AdTrackerItem.ItemState;

import java.util.Iterator;
import java.util.Map;

public final class AdTracker {
    /**
     * Created lazily by getInstance(Context) from the application context; null until then.
     */
    private static AdTracker sInstance;
    private final AdTrackerDb db;
    private final Context context;

    private AdTracker(Context context) {
        this.context = context;
        db = new AdTrackerDb(context);
    }

    /**
     * 广告被点击时调用，1小时内如果发现安装了对应包名的应用，会发送广播
     *
     * @param event 广告点击事件
     */
    public final void recordClick(AdStatsEvent event) {
        // trackReward is set by AdViewHelper.bindNativeAd, so only ads bound through it are
        // tracked.
        if (!event.ad.trackReward) {
            return;
        }
        // Skipping rewarded packages keeps a later click from resetting REWARDED back to CLICKED.
        if (isRewarded(event.ad.pkgName)) {
            return;
        }
        AdTrackerItem item = new AdTrackerItem(event.adType, event.ad.points, event.ad.pkgName, ItemState.CLICKED, System.currentTimeMillis());
        Map<String, AdTrackerItem> map = db.readAll();
        // Replaces any earlier click for the same package, restarting its one-hour window.
        map.put(item.pkg, item);
        db.saveAll(map);
    }

    /**
     * 是否已经通过此广告领取过奖励
     *
     * @param pkg 广告包名
     */
    public final boolean isRewarded(String pkg) {
        Map<String, AdTrackerItem> all = db.readAll();
        AdTrackerItem adTrackerItem = all.get(pkg);
        return adTrackerItem != null && adTrackerItem.state == ItemState.REWARDED;
    }

    /**
     * 应用安装时调用，若此广告在1小时内被点击过，则发送广播
     */
    public final void onAppInstalled(String pkg) {
        Map<String, AdTrackerItem> map = db.readAll();

        long now = System.currentTimeMillis();
        // Removal goes through the iterator so the map can shrink while being walked without a
        // ConcurrentModificationException.
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()) {
            AdTrackerItem item = map.get(it.next());
            if (item.state == ItemState.CLICKED) {
                // Only CLICKED entries expire: a click at t survives an install at exactly
                // t+3600000 ms but is dropped at t+3600001; REWARDED entries are kept.
                if (now - item.startTime - 3600 * 1000 > 0) { // 超过1小时，认为无效
                    it.remove();
                }
            }
        }
        // Persists the pruned map even when pkg has no entry.
        db.saveAll(map);
        AdTrackerItem item = map.get(pkg);
        if (item != null) {
            LogHelper.d("AdTracker", item.pkg + " installed");
            if (item.state == ItemState.CLICKED) {
                sendInstallBroadcast(context, item, 200);
                // Once marked REWARDED, later installs of this package only produce the 201,
                // zero-point broadcast.
                item.state = ItemState.REWARDED;
            } else if (item.state == ItemState.REWARDED) {
                sendInstallBroadcast(context, item, 201);
            }
            db.saveAll(map);
        }
    }

    private static void sendInstallBroadcast(Context context, AdTrackerItem item, int resultCode) {
        Intent intent = new Intent("com.duapps.ad.ad_installed");
        // Limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", item.type);
        intent.putExtra("point", resultCode == 200 ? item.points : 0);
        intent.putExtra("result_code", resultCode);
        context.sendBroadcast(intent);
    }

    public static AdTracker getInstance(Context ctx) {
        if (sInstance == null) {
            sInstance = new AdTracker(ctx.getApplicationContext());
        }
        return sInstance;
    }

    public static AdTracker getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Please init it with context");
        }
        return sInstance;
    }

    /**
     * 计算积分
     *
     * @param ratedAd            评分广告数据
     * @param predefinedWeighted 预设值
     * @return 积分数
     */
    public static int calculatePoints(RatedNativeAd ratedAd, int predefinedWeighted) {
        // Example: rating 4.5, 30-character description, weight 100 gives star 0.5, count 20, v =
        // 0.15 + 0.2 + 0.5 = 0.85, score 85; ratings of 4 or less add nothing and the result is at
        // least 1.
        float star = ratedAd.getAdStarRating();
        int count = ratedAd.adData.description.length();

        star = Math.max(star - 4, 0);
        count = Math.min(count, 20);

        float v = star * 0.3f + count * 0.01f + 0.5f;
        int score = (int) (predefinedWeighted * v);
        score = Math.max(score, 1);
        return score;
    }

}
