/*
 * Adapts one server AdData to the NativeAd interface so it can be shown like ads from other
 * sources. Registering a view installs one shared click listener on the view and its descendants;
 * the list of those views lets unregisterView and destroy remove the listeners again. A click
 * reports to ClickTracker, tells the current data callback, records an AdTracker click when the ad
 * is marked for reward tracking, and then starts an ACTION_VIEW activity on the click URL. Most
 * getters read straight from AdData, and several return fixed values.
 */
package com.duapps.ad.entity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.admob.mediation.ClickTracker;
import com.duapps.ad.DuAdDataCallBack;
import com.duapps.ad.DuClickCallback;
import com.duapps.ad.R;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.entity.video.DuVideoController;
import com.duapps.ad.stats.AdStatsEvent;
import com.duapps.ad.tracker.AdTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad of the ad server ("dl"); a click on its view reports, tells the callback, records the
 * click for the install reward and opens the click URL.
 */
public class RatedNativeAd implements NativeAd {
    public AdData adData;
    private final Context context;
    private DuAdDataCallBack callback;
    private String impressionType;
    /**
     * Views that currently carry clickListener; only these are cleared by unregisterView.
     */
    private final List<View> clickViews = new ArrayList<View>();

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reporting and the callback come before the activity starts, so they still happen
            // when no app can open the URL.
            ClickTracker.TrackingTask.reportClick(context, getAdSource(), adData.sid);
            if (callback != null) {
                callback.onAdClick();
            }
            if (adData.trackReward) {
                // The event carries the impression type set at construction or by
                // setImpressionType.
                AdTracker.getInstance(context).recordClick(new AdStatsEvent(adData, impressionType));
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adData.clickUrl));
                // Starting an activity from the application context requires the new-task flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A URL that no installed app handles is only logged; the click has already been
                // reported.
                LogHelper.e("RatedNativeAd", "no app opens " + adData.clickUrl);
            }
        }
    };

    public RatedNativeAd(Context context, AdData adData, DuAdDataCallBack callback, String impressionType) {
        // The application context outlives any activity that built the ad, which is why the click
        // handler can start activities with it.
        this.context = context.getApplicationContext();
        this.adData = adData;
        this.callback = callback;
        this.impressionType = impressionType;
    }

    @Override
    public boolean isValid() {
        return adData.isValid();
    }

    @Override
    public void registerViewForInteraction(View view) {
        List<View> views = new ArrayList<View>();
        // collect walks the whole tree depth first. For example, a row holding an icon and a title
        // registers three views: the row plus its two children.
        collect(view, views);
        registerViewForInteraction(view, views);
    }

    /** The view and every view inside it open the ad, so a button in it does not take the tap. */
    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    @Override
    public void registerViewForInteraction(View view, List<View> views) {
        // Earlier registrations are cleared first, so views from a previous call stop opening this
        // ad.
        unregisterView();
        for (View v : views) {
            v.setOnClickListener(clickListener);
            clickViews.add(v);
        }
    }

    @Override
    public void unregisterView() {
        for (View v : clickViews) {
            v.setOnClickListener(null);
        }
        clickViews.clear();
    }

    @Override
    public String getId() {
        // The numeric server id as text; an ad parsed without an id gives "0".
        return String.valueOf(adData.id);
    }

    @Override
    public String getAdCoverImageUrl() {
        return adData.imageUrl;
    }

    @Override
    public String getAdIconUrl() {
        return adData.iconUrl;
    }

    @Override
    public String getAdCallToAction() {
        // The call to action is always the library's install string, whatever the ad.
        return context.getString(R.string.install);
    }

    @Override
    public String getAdBody() {
        return adData.description;
    }

    @Override
    public String getAdSocialContext() {
        return null;
    }

    @Override
    public String getAdSource() {
        return "dl";
    }

    @Override
    public String getAdTitle() {
        return adData.title;
    }

    @Override
    public float getAdStarRating() {
        return adData.rating;
    }

    @Override
    public int getInctRank() {
        // Rank and channel type are fixed for every server ad; nothing in AdData feeds them.
        return -1;
    }

    @Override
    public int getAdChannelType() {
        return 1;
    }

    /**
     * Click URLs are opened directly in clickListener, so this callback is accepted and not
     * stored.
     */
    @Override
    public void setProcessClickUrlCallback(DuClickCallback callback) {
    }

    @Override
    public Object getOrgAdData() {
        return adData;
    }

    @Override
    public String getSourceType() {
        return "dl";
    }

    @Override
    public DuVideoController getVideoController() {
        return null;
    }

    @Override
    public void setMobulaAdListener(DuAdDataCallBack callback) {
        // Replaces the callback that clickListener notifies; null stops onAdClick notices.
        this.callback = callback;
    }

    @Override
    public void destroy() {
        // Destroying only removes the click listeners; adData stays readable.
        unregisterView();
    }

    @Override
    public Object getRealData() {
        return adData;
    }

    @Override
    public void setImpressionType(String impressionType) {
        this.impressionType = impressionType;
    }

    @Override
    public String getImpressionType() {
        return impressionType;
    }
}
