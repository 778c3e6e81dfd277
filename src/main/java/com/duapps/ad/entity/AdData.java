/*
 * Holds one ad as parsed from a server JSON object. fromJson fills the fields with the optX
 * readers, so missing keys become 0, 0.0 or an empty string rather than errors. isValid then
 * rejects ads without a package or title.
 */
package com.duapps.ad.entity;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * One ad of the ad server.
 */
public class AdData {
    public long id;
    public int sid;
    public String pkgName;
    public String title;
    public String description;
    public String iconUrl;
    public String imageUrl;
    public String clickUrl;
    public float rating;
    public int points;
    /** Set when the offer wall shows points for it; AdTracker then records its click. */
    public boolean trackReward;
    public boolean impressed;
    public int openType;
    public int creativeType;

    public boolean isValid() {
        // Both checks use TextUtils.isEmpty, so the empty strings that optString gives for absent
        // keys make an ad invalid.
        return !TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(title);
    }

    public static AdData fromJson(JSONObject json) {
        AdData data = new AdData();
        data.id = json.optLong("id");
        data.sid = json.optInt("sid");
        data.pkgName = json.optString("pkg");
        data.title = json.optString("title");
        data.description = json.optString("description");
        data.iconUrl = json.optString("icon");
        data.imageUrl = json.optString("image");
        data.clickUrl = json.optString("clickUrl");
        // Rating defaults to 0 when the key is missing or is not a number.
        data.rating = (float) json.optDouble("rating", 0);
        data.points = json.optInt("points");
        data.openType = json.optInt("openType");
        data.creativeType = json.optInt("creativeType");
        return data;
    }
}
