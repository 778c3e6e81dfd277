package com.alvarex.iplclient.basic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvarex.iplclient.model.InstallReferrer;

/**
 * Receives com.android.vending.INSTALL_REFERRER: stores the "referrer" extra, then reports it and the
 * organic status it gives.
 */
public class ReferrerReceiver extends BroadcastReceiver {
    public static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            referrer = "";
        }
        IPLLib.storeReferrer(context, referrer);
        IPLLib.sSender.reportInstallReferrer(new InstallReferrer(referrer));
        IPLLib.sSender.reportOrganicStatus();
    }
}
