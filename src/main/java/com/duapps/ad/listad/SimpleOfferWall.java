/*
 * Shows a list of rated native ads with reward points in a PopupWindow over an activity. The
 * constructor creates a DuNativeAdsManager and forwards its arrival and error callbacks to the
 * caller's Listener. The caller starts loading with load or fill and gets ads in onAdLoaded, then
 * passes them to show or showNow. showNow drops ads whose package AdTracker has already rewarded,
 * builds list items, computes the list height and shows the popup. The popup is built only while
 * mAdPopupWindow is null, so setters affect a later show only after close has cleared it.
 */
package com.duapps.ad.listad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.admob.mediation.ClickTracker.TrackingTask;
import com.duapps.ad.AdError;
import com.duapps.ad.R;
import com.duapps.ad.base.LogHelper;
import com.duapps.ad.base.image.ImageLoadListener;
import com.duapps.ad.base.image.ImageLoader;
import com.duapps.ad.entity.RatedNativeAd;
import com.duapps.ad.entity.strategy.NativeAd;
import com.duapps.ad.internal.utils.AppUtils;
import com.duapps.ad.list.AdListArrivalListener;
import com.duapps.ad.list.DuNativeAdsManager;
import com.duapps.ad.tracker.AdTracker;

import java.util.ArrayList;
import java.util.List;

public class SimpleOfferWall {

    /**
     * Adds lifecycle callbacks to the arrival callbacks: onAdLoad fires as soon as loading starts,
     * onAdShow after the popup is displayed, and onAdDismissed from the popup's dismiss listener.
     */
    public interface Listener extends AdListArrivalListener {
        void onAdShow();

        void onAdLoad();

        void onAdDismissed();
    }

    public static final String TAG = "SimpleOfferWall";

    /**
     * Replaced by updateContext and set to null by destroy; show dereferences it directly, so it
     * must not be called after destroy.
     */
    private Activity mActivity;

    private Listener mListener;

    private final int mPid;
    private final DuNativeAdsManager mAdsManager;
    /**
     * Maximum number of ad rows; the value 1 switches generateItems to showing one ad per build,
     * rotating through the list.
     */
    private final int mAdsCount;

    private boolean mIsShowHead = true;
    /**
     * A head row is added only when this is non-null and mIsShowHead is true.
     */
    Drawable mHeadPic;

    /**
     * Zero keeps the RecyclerView's layout width; otherwise this holds the width clamped by
     * setWidth.
     */
    private int mWidth;

    /**
     * Base passed to AdTracker.calculatePoints, and shown as-is when the list holds a single ad.
     */
    private int mPointBase = 1;

    private Drawable mPointUnitDrawable;
    private boolean mIsShowPointUnit = true;

    private boolean mIsAdDescVisiable = true;
    private String mDesc;

    /**
     * -1 in both means a centered MATCH_PARENT popup; any other value in either means WRAP_CONTENT
     * placed at these offsets.
     */
    private int mDx = -1;
    private int mDy = -1;

    private PopupWindow mAdPopupWindow;

    /**
     * Written by generateItems and applied as the RecyclerView height in initPopupWindow.
     */
    int mPopupWindowHeight = 0;
    
    /**
     * Rotation cursor for single-ad mode; it persists across popup builds, so each rebuild shows
     * the next ad.
     */
    private int mAdIndex = 0;

    public SimpleOfferWall(Activity activity, int pid, int adsCount, Listener listener) {
        mActivity = activity;
        mAdsCount = adsCount;
        mPid = pid;
        mListener = listener;

        // Requests at least 20 ads so some are left after filtering: adsCount 5 asks for 20, while
        // 30 asks for 30.
        mAdsManager = new DuNativeAdsManager(activity.getApplicationContext(), pid, Math.max(adsCount, 20));
        mAdsManager.setListener(new AdListArrivalListener() {
            @Override
            public final void onAdLoaded(List<NativeAd> ads) {
                if (null != mListener) {
                    mListener.onAdLoaded(ads);
                }
            }

            @Override
            public final void onAdError(AdError error) {
                if (null != mListener) {
                    mListener.onAdError(error);
                }
            }
        });
    }

    /**
     * onAdLoad fires right after loadList is called, before any ads have arrived; the ads
     * themselves come through onAdLoaded.
     */
    public void load() {
        mAdsManager.loadList();
        if (null != mListener) {
            mListener.onAdLoad();
        }
    }

    /**
     * Clears the manager's cache before filling, so fillList starts from an empty cache.
     */
    public void fill() {
        mAdsManager.clearCache();
        mAdsManager.fillList();
    }

    /**
     * Only the activity used for later shows changes; a popup already built keeps the views it
     * inflated from the earlier activity.
     */
    public void updateContext(Activity activity) {
        mActivity = activity;
    }

    /**
     * Must run on the UI thread. A finishing or missing activity closes any open popup. Without a
     * network it only reports and returns, so no Listener callback fires.
     */
    public void showNow(final List<NativeAd> ads) {
        if (null == mActivity || mActivity.isFinishing()) {
            close();
            return;
        }
        if (!AppUtils.isNetworkAvailable(mActivity)) {
            TrackingTask.reportNe(mActivity, mPid);
            return;
        }
        
        if (null != ads && ads.size() > 0) {
            List<NativeAd> filteredAds = new ArrayList<NativeAd>();
            for (NativeAd ad : ads) {
                // Anything that is not a RatedNativeAd is dropped, because later steps cast to
                // RatedNativeAd and read adData; null fails instanceof as well.
                if (null != ad && ad instanceof RatedNativeAd) {
                    RatedNativeAd ratedAd = (RatedNativeAd) ad;
                    if (!AdTracker.getInstance().isRewarded(ratedAd.adData.pkgName)) {
                        filteredAds.add(ad);
                    }
                }
            }
            if (filteredAds.size() <= 0) {
                LogHelper.d(TAG, "no ad after filtering");
                return;
            }
            // Does nothing if a popup already exists, so its earlier items and height are reused.
            initPopupWindow(filteredAds);
            try {
                // Placement follows the same rule as the popup size in initPopupWindow: either
                // coordinate set means an absolute position.
                if (mDx != -1 || mDy != -1) {
                    mAdPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, mDx, mDy);
                } else {
                    mAdPopupWindow.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                }
            } catch (Exception e) {
                LogHelper.e(TAG, "show PopupWindow exception " + e.getMessage());
                return;
            }
            // Runs only when showAtLocation did not throw.
            if (null != mListener) {
                mListener.onAdShow();
            }
        } else {
            LogHelper.d(TAG, "no ad in cache");
        }
    }

    public void show(final List<NativeAd> ads) {
        // Defers showNow to the decor view's message queue. mActivity must be non-null at call
        // time, and showNow checks it again when the runnable runs.
        mActivity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                showNow(ads);
            }
        });
    }

    /**
     * Inflates the dialog layout, sizes the window, fills the RecyclerView from generateItems and
     * wires the close and dismiss handlers.
     */
    private void initPopupWindow(final List<NativeAd> ads) {
        if (null == mAdPopupWindow) { // init dialog
            View root = LayoutInflater.from(mActivity).inflate(R.layout.banner_list_ad_dialog, null);
            mAdPopupWindow = new PopupWindow(root, mDx != -1 || mDy != -1 ? WindowManager.LayoutParams.WRAP_CONTENT
                    : WindowManager.LayoutParams.MATCH_PARENT, mDx != -1 || mDy != -1 ? WindowManager.LayoutParams.WRAP_CONTENT
                    : WindowManager.LayoutParams.MATCH_PARENT);
            mAdPopupWindow.setTouchable(true);
            // Not focusable, so the activity underneath keeps key focus.
            mAdPopupWindow.setFocusable(false);
            mAdPopupWindow.setClippingEnabled(false);
            mAdPopupWindow.setBackgroundDrawable(root.getResources().getDrawable(
                    R.color.banner_list_ad_bg));
            mAdPopupWindow.update();
            ViewGroup dialog = (ViewGroup) mAdPopupWindow.getContentView();

            RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.ads);

            recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
            List<ListItem> items = generateItems(ads);
            recyclerView.setAdapter(new OfferAdapter(items));

            ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
            // generateItems must have run first, since it sets mPopupWindowHeight.
            params.height = mPopupWindowHeight;
            if (mWidth != 0) {
                params.width = mWidth;
            }
            recyclerView.setLayoutParams(params);

            // The close button dismisses through close and reports the close for this pid.
            dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    TrackingTask.reportCloseSid(mActivity, mPid);
                }
            });

            mAdPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (null != mListener) {
                        mListener.onAdDismissed();
                    }
                }
            });
        }
    }

    public void setShowHead(boolean isShow) {
        mIsShowHead = isShow;
    }

    public void setHeadPic(Drawable drawable) {
        mHeadPic = drawable;
    }

    /**
     * Clamps to the range from the minimum dimension to the screen width, and the minimum wins if
     * it is larger. With a 1080 px screen and a 600 px minimum, 2000 gives 1080 and 300 gives 600.
     */
    public void setWidth(int width) {
        int w = mActivity.getWindowManager().getDefaultDisplay().getWidth();
        int minW = mActivity.getResources().getDimensionPixelSize(R.dimen.banner_list_ad_min_width);

        mWidth = Math.max(Math.min(width, w), minW);
    }

    public void setPointBase(int pointBase) {
        // Only the upper bound is capped at 999; lower values pass through unchanged.
        mPointBase = Math.min(pointBase, 999);
    }

    public void setPointUnitDrawable(Drawable pointUnitDrawable) {
        mPointUnitDrawable = pointUnitDrawable;
    }

    public void setShowPointUnit(boolean isShow) {
        mIsShowPointUnit = isShow;
    }

    public void setAdDesc(String desc) {
        mDesc = desc;
    }

    public void setShowAdDesc(boolean isShow) {
        mIsAdDescVisiable = isShow;
    }

    /**
     * Pass -1 for both to return to centered placement; these values also change the height limit
     * in computeMaxHeight.
     */
    public void setAbsolutePosition(int dx, int dy) {
        mDx = dx;
        mDy = dy;
    }

    /**
     * Returns the rows and, as a side effect, stores the list height in mPopupWindowHeight.
     * Example without a head row, with adItemHeight 100 and maxHeight 350: the heights after each
     * row are 100, 200, 300, then 350 for the fourth, and further rows add nothing.
     */
    private List<ListItem> generateItems(List<NativeAd> ads) {
        List<ListItem> items = new ArrayList<ListItem>();
        int height = 0;
        if (null != mHeadPic && mIsShowHead) {
            items.add(new ListItem(ItemType.HEAD, mHeadPic));
            height += mActivity.getResources()
                    .getDimensionPixelSize(R.dimen.banner_list_head_item_height);
        }

        int adItemHeight = mActivity.getResources().getDimensionPixelSize(
                R.dimen.banner_list_ad_item_height);
        
        int maxHeight = computeMaxHeight();
        
        // try to show one ad, if multiple ads show in turn
        if (mAdsCount == 1 && ads.size() > 1) {
            int adIndex = getIndexOfAdNeedShow(ads.size());
            // get one ad
            RatedNativeAd ad = (RatedNativeAd) ads.get(adIndex);
            items.add(createAdItem(ad, true));
            height += adItemHeight;
            mPopupWindowHeight = height;
            return items;
        }
        for (int i = 0; i < ads.size() && i < mAdsCount; i++) {
            items.add(createAdItem((RatedNativeAd) ads.get(i), ads.size() == 1));
            int nextHeight = height + adItemHeight;
            if (nextHeight < maxHeight) {
                height = nextHeight;
            } else if (height < maxHeight) {
                // the item crossing the limit only adds half of its height
                height += adItemHeight / 2;
            }
        }
        mPopupWindowHeight = height;
        return items;
    }

    /**
     * Wraps the cursor when it is at or past the list size. With size 3 the calls return 0, 1, 2,
     * 0; if the list shrinks to 2 while the cursor is 2, the next call returns 0.
     */
    private int getIndexOfAdNeedShow(int size) {
        if (mAdIndex >= size) {
            mAdIndex = 0;
        }
        
        return mAdIndex++;
    }

    /**
     * Changes the ad itself: it marks the ad impressed and overwrites its points, first with the
     * calculated value and then with mPointBase for a single ad.
     */
    private ListItem createAdItem(RatedNativeAd ad, boolean singleAd) {
        ad.adData.impressed = true;
        ad.adData.points = AdTracker.calculatePoints(ad, mPointBase);
        if (singleAd) {
            ad.adData.points = mPointBase;
        }
        ad.setImpressionType("simple_offerwall");
        // A caller-set description replaces every ad's body text; an empty or null one falls back
        // to the ad's own body.
        String desc = mDesc;
        if (TextUtils.isEmpty(desc)) {
            desc = ad.getAdBody();
        }
        return new ListItem(ItemType.AD, ad, ad.adData.points,
                mPointUnitDrawable, mIsShowPointUnit,
                desc, mIsAdDescVisiable);
    }

    /**
     * A centered popup may use 4/5 of the screen height, for example 1600 of 2000. When
     * positioned, it gets 4/5 of the space below mDy, so mDy 500 gives 1200. The centered branch
     * applies only when both offsets are negative.
     */
    private int computeMaxHeight() {
        int screenHeight = mActivity.getWindowManager().getDefaultDisplay().getHeight();
        int defaultMaxHeight = screenHeight * 4 / 5;
        return (mDx < 0 && mDy < 0) ? defaultMaxHeight : ((screenHeight - mDy) * 4 / 5);
    }

    /**
     * Dismissal is posted to the decor view. mAdPopupWindow is set to null only if the popup was
     * showing, and that forces the next show to rebuild with the current settings.
     */
    public void close() {
        if (null != mActivity) {
            mActivity.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (null != mAdPopupWindow && mAdPopupWindow.isShowing()) {
                        mAdPopupWindow.dismiss();
                        mAdPopupWindow = null;
                    }
                }
            });
        }
    }

    /**
     * close must run before mActivity is set to null, because close posts through the activity and
     * skips the post when it is null.
     */
    public void destroy() {
        mAdsManager.destroy();
        this.close();
        mActivity = null;
    }

    enum ItemType {
        HEAD, AD
    }

    /**
     * A row's data, fixed when generateItems runs, so later setter calls do not change rows that
     * already exist.
     */
    final class ListItem {
        ItemType type;
        int points;
        NativeAd ad;
        String desc;
        boolean showDesc;
        Drawable pointUnitDrawable;
        boolean showPointUnit;
        Drawable headPic;

        ListItem(ItemType type, Drawable headPic) {
            this.type = type;
            this.headPic = headPic;
        }

        ListItem(ItemType type, NativeAd ad, int points, Drawable drawable,
                boolean showPointUnit, String desc, boolean showDesc) {
            this.type = type;
            this.ad = ad;
            this.points = points;
            this.pointUnitDrawable = drawable;
            this.showPointUnit = showPointUnit;
            this.desc = desc;
            this.showDesc = showDesc;
        }
    }

    /**
     * Caches the text and point views; the icon view is looked up again on each bind.
     */
    final class AdViewHolder extends RecyclerView.ViewHolder {
        final View root;
        TextView title;
        TextView desc;
        TextView point;
        ImageView pointUnit;

        public AdViewHolder(View item) {
            super(item);
            root = item;
            title = (TextView) root.findViewById(R.id.title);
            desc = (TextView) root.findViewById(R.id.desc);
            point = (TextView) root.findViewById(R.id.point);
            pointUnit = (ImageView) root.findViewById(R.id.point_unit);
        }
    }

    final class HeadViewHolder extends RecyclerView.ViewHolder {
        final ImageView banner;

        private final View view;

        public HeadViewHolder(View item) {
            super(item);
            view = item;
            banner = (ImageView) view.findViewById(R.id.banner);
        }
    }

    /**
     * View types 0 and 1 from getItemViewType must match the cases in onCreateViewHolder.
     */
    final class OfferAdapter extends RecyclerView.Adapter {
        private final List<ListItem> items;

        public OfferAdapter(List<ListItem> items) {
            this.items = items;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            switch (viewType) {
                case 0:
                    holder = new HeadViewHolder(inflater.inflate(R.layout.banner_list_head_item, parent,
                            false));
                    break;
                case 1:
                    holder = new AdViewHolder(inflater.inflate(R.layout.banner_list_item, parent, false));
                    break;
            }
            return holder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListItem item = items.get(position);
            switch (item.type) {
                case HEAD:
                    HeadViewHolder headHolder = (HeadViewHolder) holder;
                    Drawable head = item.headPic;
                    if (null != head) {
                        headHolder.banner.setImageDrawable(head);
                    }
                    break;
                case AD:
                    AdViewHolder adHolder = (AdViewHolder) holder;
                    // Load failures are ignored; on success the bitmap is set on the view that the
                    // loader passes back.
                    ImageLoader.getInstance().displayImage(item.ad.getAdIconUrl(),
                            (ImageView) adHolder.root.findViewById(R.id.icon),
                            new ImageLoadListener() {
                                @Override
                                public void onLoadingFailed(String url, int errorCode) {
                                }

                                @Override
                                public void onLoadingComplete(View view, Bitmap bitmap) {
                                    ((ImageView) view).setImageBitmap(bitmap);
                                }
                            });
                    adHolder.title.setText(item.ad.getAdTitle());
                    adHolder.desc.setText(item.desc);
                    if (item.showDesc) {
                        adHolder.desc.setVisibility(View.VISIBLE);
                    } else {
                        adHolder.desc.setVisibility(View.GONE);
                    }
                    // Concatenates with an empty string so the int is shown as text rather than
                    // read as a resource id by setText.
                    adHolder.point.setText("" + item.points);
                    Drawable drawable = item.pointUnitDrawable;
                    if (null != drawable) {
                        adHolder.pointUnit.setImageDrawable(drawable);
                    }
                    // Visibility is set on every bind because recycled rows keep their earlier
                    // state.
                    if (item.showPointUnit) {
                        adHolder.pointUnit.setVisibility(View.VISIBLE);
                    } else {
                        adHolder.pointUnit.setVisibility(View.GONE);
                    }
                    // Hands the row's root view to the ad object for its interaction handling.
                    item.ad.registerViewForInteraction(adHolder.root);
                    break;
            }
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        @Override
        public final int getItemViewType(int position) {
            ListItem item = items.get(position);
            switch (item.type) {
                case HEAD:
                    return 0;
                case AD:
                    return 1;
            }
            return 2;
        }
    }
}
