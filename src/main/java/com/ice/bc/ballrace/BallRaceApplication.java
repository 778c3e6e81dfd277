package com.ice.bc.ballrace;

import android.app.Application;

import com.alvarex.iplclient.basic.IPLLib;
import com.duapps.ad.base.DuAdNetwork;

/**
 * Starts the ad library and the install-report client before any screen.
 */
public class BallRaceApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DuAdNetwork.init(this);
        IPLLib.init(this, new IPLLib.InitParameter("ballrace"));
    }
}
