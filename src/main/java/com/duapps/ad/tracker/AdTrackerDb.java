/*
 * Persists the tracker's package-to-item table as a single JSON string in SharedPreferences.
 * readAll parses every entry back into AdTrackerItem objects, and saveAll serializes the whole map
 * and replaces the stored string, so each save overwrites all earlier data.
 */
package com.duapps.ad.tracker;

import android.content.Context;

import com.duapps.ad.base.LogHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class AdTrackerDb {
    private final PrefsStore store;

    AdTrackerDb(Context context) {
        store = new PrefsStore(context, "ad_tracker_db");
    }

    /**
     * 读取全部数据
     *
     * @return Map<包名，记录项>
     */
    final Map<String, AdTrackerItem> readAll() {
        try {
            // A missing key yields "{}", which parses to an empty map.
            String json = store.prefs.getString("key_ad_tracker", "{}");
            JSONObject jObj = new JSONObject(json);

            Map<String, AdTrackerItem> map = new HashMap<>(jObj.length());
            Iterator<String> it = jObj.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject jItem = jObj.getJSONObject(key);
                // Absent fields fall back to optString's empty string and optInt/optLong's zero.
                String itemPkg = jItem.optString("pkg");
                String itemType = jItem.optString("type");
                int itemPoints = jItem.optInt("points");
                String itemState = jItem.optString("state");
                if (itemState == null) {
                    itemState = AdTrackerItem.ItemState.CLICKED.name();
                }
                long itemStartTime = jItem.optLong("startTime");

                AdTrackerItem item = new AdTrackerItem(itemType, itemPoints, itemPkg, AdTrackerItem.ItemState.valueOf(itemState), itemStartTime);
                // Keyed by the item's own pkg field rather than the outer JSON key; saveAll writes
                // both the same.
                map.put(item.pkg, item);
            }
            return map;
        } catch (JSONException e) {
            LogHelper.d("AdTrackerDb", "readAll error", e);
        }
        // Reached only when parsing throws; the caller then gets null, not an empty map.
        return null;
    }

    /**
     * 保存全部数据
     *
     * @param map Map<包名，记录项>
     */
    final void saveAll(Map<String, AdTrackerItem> map) {
        try {
            JSONObject root = new JSONObject();
            for (String pkg : map.keySet()) {
                AdTrackerItem item = map.get(pkg);
                JSONObject jItem = new JSONObject();
                jItem.put("pkg", item.pkg);
                jItem.put("type", item.type);
                jItem.put("points", item.points);
                // The enum is stored through its string form, its name, which readAll turns back
                // with valueOf.
                jItem.put("state", item.state);
                jItem.put("startTime", item.startTime);

                root.put(pkg, jItem);
            }
            // apply() commits in memory at once and writes to disk in the background.
            store.prefs.edit().putString("key_ad_tracker", root.toString()).apply();
        } catch (JSONException e) {
            LogHelper.e("AdTrackerDb", "saveAll error", e);
        }
    }
}
