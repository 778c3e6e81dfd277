/*
 * Inflates a layout into a popup window that fills the screen and shows it centred over an
 * activity's decor view.
 */
package com.duapps.ad.interstitial;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Full-screen popup over an activity, holding the given layout.
 */
public class AdPopupWindow extends PopupWindow {
    private final Activity mActivity;

    public AdPopupWindow(Activity activity, int layoutResId) {
        // Inflating with a null parent drops the layout root's own params, so the popup's
        // MATCH_PARENT sizes apply instead.
        super(LayoutInflater.from(activity).inflate(layoutResId, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mActivity = activity;
    }

    public void show() {
        showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
