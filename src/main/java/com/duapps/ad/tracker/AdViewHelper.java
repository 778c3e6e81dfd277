/*
 * Configures and binds the reward label shown beside native ads. Static setters hold global
 * settings; bindNativeAd computes an ad's points via AdTracker.calculatePoints, flags the ad for
 * click tracking and shows the points with an optional icon, while setText shows, replaces or
 * hides a caption.
 */
package com.duapps.ad.tracker;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.duapps.ad.entity.RatedNativeAd;
import com.duapps.ad.entity.strategy.NativeAd;

public final class AdViewHelper {
    /**
     * Process-wide settings shared by every bound view; tracking starts disabled and text starts
     * visible.
     */
    private static boolean sEnabled;
    private static Drawable sIcon;
    private static int sPoints;
    private static String sOverrideText;
    private static boolean sTextVisible = true;

    public static void bindNativeAd(TextView tvText, ImageView ivIcon, NativeAd ad) {
        // Hides both views when disabled or when the ad carries no rating data to score.
        if (!sEnabled || !(ad instanceof RatedNativeAd)) {
            tvText.setVisibility(View.GONE);
            ivIcon.setVisibility(View.GONE);
            return;
        }
        tvText.setVisibility(View.VISIBLE);
        RatedNativeAd rdAd = (RatedNativeAd) ad;
        rdAd.adData.trackReward = true;
        // sPoints is the weight; left at its default 0, every ad scores the floor of 1 point.
        rdAd.adData.points = AdTracker.calculatePoints(rdAd, sPoints);

        tvText.setText((rdAd.adData.points + ""));
        if (sIcon == null) {
            ivIcon.setVisibility(View.GONE);
        } else {
            ivIcon.setVisibility(View.VISIBLE);
            ivIcon.setImageDrawable(sIcon);
        }
    }

    public static void setIcon(Drawable icon) {
        sIcon = icon;
    }

    public static void setPoints(int points) {
        sPoints = points;
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void setTextVisible(boolean visible) {
        sTextVisible = visible;
    }

    /**
     * 设置一个用来替换广告文字的新文字
     */
    public static void setOverrideText(String text) {
        sOverrideText = text;
    }

    /**
     * 按需要设置或修改文字，如果设置了overrideText则显示overrideText
     *
     * @param tvText 最终显示文字的tv
     * @param text   这个tv本身的文字
     */
    public static void setText(TextView tvText, String text) {
        // Order matters: disabled shows the given text unchanged; otherwise a hidden-text setting
        // wins, then a non-empty override replaces the text, and an empty result hides the view.
        if (!sEnabled) {
            tvText.setText(text); // 不需要做处理
            return;
        }
        if (!sTextVisible) {
            tvText.setVisibility(View.GONE);
            return;
        }

        if (!TextUtils.isEmpty(sOverrideText)) {
            text = sOverrideText;
        }

        if (TextUtils.isEmpty(text)) {
            tvText.setVisibility(View.GONE);
            return;
        }
        tvText.setText(text);
    }
}
