/*
 * Holds one tracked ad click: package, ad type, reward points, state and click time in
 * milliseconds. ItemState moves from CLICKED to REWARDED once AdTracker grants the reward.
 */
package com.duapps.ad.tracker;

import android.text.TextUtils;

public final class AdTrackerItem {
    String pkg;
    String type;
    int points;
    ItemState state;
    long startTime;

    public AdTrackerItem(String type, int points, String pkg, ItemState state, long startTime) {
        // "native" is stored as "banner", so the broadcast type extra never carries "native".
        if (TextUtils.equals(type, "native")) {
            type = "banner";
        }
        this.type = type;
        this.points = points;
        this.pkg = pkg;
        this.state = state;
        this.startTime = startTime;
    }

    @Override
    public final String toString() {
        return "AdTrackerItem{"
                + "pkg='" + pkg + '\''
                + ", type='" + type + '\''
                + ", points=" + points
                + ", state=" + state
                + ", trackStartTime=" + startTime
                + '}';
    }

    public enum ItemState {
        /**
         * 被点击
         */
        CLICKED,

        /**
         * 该广告的奖励已被领取
         */
        REWARDED
    }
}
