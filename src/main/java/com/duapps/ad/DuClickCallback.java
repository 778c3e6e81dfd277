package com.duapps.ad;

/**
 * Handed to NativeAd.setProcessClickUrlCallback; no source calls it.
 */
public interface DuClickCallback {
}
