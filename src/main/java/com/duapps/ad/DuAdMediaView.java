package com.duapps.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.duapps.ad.base.image.ImageLoader;

/**
 * Shows a native ad's cover image.
 */
public class DuAdMediaView extends FrameLayout {
    private ImageView mImageView;
    private boolean mAutoPlay;

    public DuAdMediaView(Context context) {
        this(context, null);
    }

    public DuAdMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Kept for video covers; an image cover does not play. */
    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public void setNativeAd(DuNativeAd nativeAd) {
        ImageLoader.getInstance().displayImage(nativeAd.getImageUrl(), mImageView);
    }
}
