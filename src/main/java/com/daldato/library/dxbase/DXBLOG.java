package com.daldato.library.dxbase;

import android.util.Log;

/**
 * Log of the daldato libraries (tag "DXB").
 */
public class DXBLOG {
    public static final String TAG = "DXB";

    public static void logE(String msg) {
        Log.e(TAG, msg);
    }
}
