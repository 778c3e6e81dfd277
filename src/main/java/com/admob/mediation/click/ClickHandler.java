package com.admob.mediation.click;

/**
 * Remembers which full-screen ad, the interstitial or the rewarded video, was opened last.
 */
public class ClickHandler {
    private static ClickHandler sInstance;

    public Mode currentShowAd;

    public static synchronized ClickHandler getInstance() {
        if (sInstance == null) {
            sInstance = new ClickHandler();
        }
        return sInstance;
    }

    public enum Mode {
        INTERSITIAL, VIDEO
    }
}
