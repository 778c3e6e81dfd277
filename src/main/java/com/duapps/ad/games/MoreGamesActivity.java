/*
 * Lists the game offers held by OfferAdManager as rows with title, description and icon, each
 * opening its offer when tapped. onCreate installs a one-shot listener on the shared manager and
 * calls preload. When the listener fires, the ready offers are inflated into rows, or an
 * empty-state text is shown.
 */
package com.duapps.ad.games;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duapps.ad.R;
import com.duapps.ad.base.image.ImageLoader;
import com.duapps.ad.entity.strategy.NativeAd;

import java.util.List;

/**
 * Game center: lists the game offers of OfferAdManager; a tap on a row opens the offer.
 */
public class MoreGamesActivity extends Activity {
    private ViewGroup mList;
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_games);
        mList = (ViewGroup) findViewById(R.id.ad_list);
        mStatus = (TextView) findViewById(R.id.status);
        // The listener is set before preload because preload calls it at once, on this thread,
        // when offers are already ready.
        OfferAdManager.getInstance().offerListener = new OfferAdManager.OfferListener() {
            @Override
            public void onOfferLoaded() {
                // Clearing it first makes it fire only once, so a later preload started by
                // consumeAd does not add rows again.
                OfferAdManager.getInstance().offerListener = null;
                showOffers(OfferAdManager.getInstance().getReadyAds());
            }
        };
        OfferAdManager.getInstance().preload();
    }

    private void showOffers(List<NativeAd> ads) {
        if (ads.isEmpty()) {
            mStatus.setText(R.string.more_games_empty);
            return;
        }
        mStatus.setVisibility(View.GONE);
        for (NativeAd ad : ads) {
            View row = getLayoutInflater().inflate(R.layout.banner_list_item, mList, false);
            ((TextView) row.findViewById(R.id.title)).setText(ad.getAdTitle());
            ((TextView) row.findViewById(R.id.desc)).setText(ad.getAdBody());
            row.findViewById(R.id.point).setVisibility(View.GONE);
            row.findViewById(R.id.point_unit).setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage(ad.getAdIconUrl(), (ImageView) row.findViewById(R.id.icon));
            mList.addView(row);
            // Registering the whole row makes every child, icon and text alike, open the offer.
            ad.registerViewForInteraction(row);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the singleton would keep a listener pointing into this destroyed activity.
        OfferAdManager.getInstance().offerListener = null;
    }
}
