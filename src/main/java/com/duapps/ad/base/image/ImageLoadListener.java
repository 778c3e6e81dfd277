package com.duapps.ad.base.image;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Result of ImageLoader.displayImage, on the main thread.
 */
public interface ImageLoadListener {
    void onLoadingComplete(View view, Bitmap bitmap);

    void onLoadingFailed(String url, int errorCode);
}
