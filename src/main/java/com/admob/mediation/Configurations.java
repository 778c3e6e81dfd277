package com.admob.mediation;

import com.duapps.ad.base.AdConfigManager;
import com.duapps.ad.base.DuAdNetwork;

/**
 * Mediation settings, read from the app's settings file.
 */
public class Configurations {

    public static boolean isVideoInstallRewardMode() {
        return AdConfigManager.getInstance(DuAdNetwork.getContext()).videoInstallRewardMode;
    }
}
