package com.alvarex.iplclient.delegate;

import android.content.Context;

import com.alvarex.iplclient.model.InstallInfo;
import com.alvarex.iplclient.model.InstallReferrer;

import org.json.JSONObject;

/**
 * Sends the install-report events.
 */
public interface ISender {

    /** How active the user is; every level but LEVEL_6 also counts as a start. */
    enum ActiveLevel {
        LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5, LEVEL_6
    }

    void reportEvent(String key, String value);

    void reportJson(JSONObject jObject);

    void reportStart();

    void reportAlive();

    void reportActive(ActiveLevel level);

    void reportInstallInfo(InstallInfo info);

    void reportInstallReferrer(InstallReferrer referrer);

    void reportSign(String sign);

    void reportStage(String stage);

    void reportOrganicStatus();

    void reportInstaller(Context context);
}
