/*
 * Starts the ads library and forwards analytics events. init starts the thread pool, loads the
 * settings and the tracker, and listens for app installs so that AdTracker learns of them.
 * reportEvent needs init to have stored the context first.
 */
package com.duapps.ad.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.baidu.mobula.reportsdk.MobulaCore;
import com.daldato.library.network.ThreadPool;
import com.duapps.ad.tracker.AdTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry of the ads library: init starts its parts; reportEvent sends one event to MobulaCore.
 */
public final class DuAdNetwork {
    private static final String TAG = "DuAdNetwork";
    private static Context sContext;

    private DuAdNetwork() {
    }

    /** Runs once per application context. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        // A repeat call with the same application context returns here, so the receiver is
        // registered once per context.
        if (app == sContext) {
            return;
        }
        sContext = app;
        ThreadPool.startup();
        // Reads the settings now, so a broken config fails at init.
        AdConfigManager.getInstance(app);
        AdTracker.getInstance(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent.getData() != null) {
                    // For "package:com.example.app", the scheme-specific part is the package name.
                    AdTracker.getInstance(ctx).onAppInstalled(intent.getData().getSchemeSpecificPart());
                }
            }
        }, filter);
    }

    /** The application context stored by init. */
    public static Context getContext() {
        return sContext;
    }

    /** Sends {"key": event, extras...} to MobulaCore; extras may be null. */
    public static void reportEvent(String event, Bundle extras) {
        if (sContext == null) {
            LogHelper.e(TAG, "reportEvent before init: " + event);
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("key", event);
            if (extras != null) {
                for (String k : extras.keySet()) {
                    // An extra named "key" overwrites the event name, since extras are put after
                    // it.
                    json.put(k, JSONObject.wrap(extras.get(k)));
                }
            }
            // Every event goes out under the name "du_ad", as a JSON string.
            MobulaCore.getInstance(sContext).reportEvent("du_ad", json.toString(), 0);
        } catch (JSONException e) {
            LogHelper.e(TAG, "reportEvent " + event, e);
        }
    }
}
