/*
 * Shows the offer wall that OfferWallPresenter drives: onCreate builds the presenter with the
 * configured offer-wall pid and fill index and calls load, and the presenter calls back through
 * OfferWallView to add ad rows and set one status line. The first load replaces the rows while the
 * "more" control appends, chosen by the presenter's needRefresh flag, which the click handler
 * clears before loading. The presenter is released in onDestroy.
 */
package com.duapps.ad.offerwall.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duapps.ad.R;
import com.duapps.ad.base.AdConfigManager;
import com.duapps.ad.base.image.ImageLoader;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.offerwall.OfferWallPresenter;
import com.duapps.ad.tracker.AdViewHelper;

import java.util.List;

/**
 * The offer wall screen: pages of ads with the points each earns, and a "more" control.
 */
public class OfferWallActivity extends Activity implements OfferWallView {
    private OfferWallPresenter mPresenter;
    private ViewGroup mList;
    private TextView mStatus;
    private View mMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer_wall);
        mList = (ViewGroup) findViewById(R.id.ad_list);
        mStatus = (TextView) findViewById(R.id.status);
        mMore = findViewById(R.id.more);
        mMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing needRefresh before loadAds makes showAds append the new page instead of
                // removing the rows already shown.
                mPresenter.needRefresh = false;
                mPresenter.loadAds(2);
            }
        });
        AdConfigManager config = AdConfigManager.getInstance(this);
        mPresenter = new OfferWallPresenter(config.offerWallPid, config.offerWallFillIndex, this, this);
        mPresenter.load();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter.release();
    }

    private void setStatus(int textId) {
        mStatus.setText(textId);
        mStatus.setVisibility(View.VISIBLE);
    }

    private void addRows(List<NativeAd> ads) {
        for (NativeAd ad : ads) {
            // Inflated with attachToRoot false so the row takes the list's layout params and is
            // added explicitly below.
            View row = getLayoutInflater().inflate(R.layout.banner_list_item, mList, false);
            ((TextView) row.findViewById(R.id.title)).setText(ad.getAdTitle());
            ((TextView) row.findViewById(R.id.desc)).setText(ad.getAdBody());
            AdViewHelper.bindNativeAd((TextView) row.findViewById(R.id.point),
                    (ImageView) row.findViewById(R.id.point_unit), ad);
            ImageLoader.getInstance().displayImage(ad.getAdIconUrl(), (ImageView) row.findViewById(R.id.icon));
            mList.addView(row);
            ad.registerViewForInteraction(row);
        }
    }

    @Override
    public void showLoading(boolean needRefresh) {
        setStatus(R.string.offer_wall_loading);
    }

    @Override
    public void showAds(List<NativeAd> ads) {
        if (mPresenter.needRefresh) {
            mList.removeAllViews();
        }
        addRows(ads);
    }

    @Override
    public void showNativeAds(List<NativeAd> ads) {
        addRows(ads);
    }

    @Override
    public void onNativeAdsLoaded(int code, long timeCost) {
        // Any arrival of a page of native ads hides the loading status, whatever the code.
        mStatus.setVisibility(View.GONE);
    }

    @Override
    public void onLoadSuccess(boolean needRefresh, long timeCost) {
        // Counts the rows in the list, not the last page, so a page with no ads after earlier ones
        // keeps the rows and still shows the "more" control.
        if (mList.getChildCount() == 0) {
            setStatus(R.string.offer_wall_empty);
        } else {
            mStatus.setVisibility(View.GONE);
            mMore.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadFailed(boolean needRefresh, int errorCode, long timeCost) {
        if (errorCode == 1) {
            setStatus(R.string.offer_wall_no_network);
        } else if (errorCode == 2) {
            setStatus(R.string.offer_wall_timeout);
        } else {
            setStatus(R.string.offer_wall_failed);
        }
    }

    @Override
    public void onNoMoreAds() {
        setStatus(R.string.offer_wall_no_more);
        // Hiding "more" stops further page requests from this screen.
        mMore.setVisibility(View.GONE);
    }
}
