/*
 * Parses one page of ads from the server's JSON. Paging numbers default to 0, and each entry of
 * the ads array becomes an AdData. Non-object entries are skipped, and a missing array leaves the
 * list empty.
 */
package com.duapps.ad.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of ads from the ad server.
 */
public class AdModel {
    public List<AdData> ads = new ArrayList<AdData>();
    public int total;
    public int pageSize;
    public int pageIndex;

    public static AdModel fromJson(JSONObject json) {
        AdModel model = new AdModel();
        model.total = json.optInt("total");
        model.pageSize = json.optInt("pageSize");
        model.pageIndex = json.optInt("pageIndex");
        JSONArray array = json.optJSONArray("ads");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    // Entries are added without an isValid check, so invalid ads stay in the page.
                    model.ads.add(AdData.fromJson(item));
                }
            }
        }
        return model;
    }
}
