package com.alvarex.iplclient.basic;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvarex.iplclient.delegate.DefaultSender;
import com.alvarex.iplclient.delegate.ISender;

import org.json.JSONObject;

/**
 * Entry of the install-report client. init() first (the Application does it); the rest reports
 * through the DefaultSender it makes.
 */
public class IPLLib {
    private static final String PREFS = "ipl_prefs";
    private static final String KEY_ALIVE_TIME = "alive_time";
    private static final String KEY_REFERRER = "referrer";
    private static final long ALIVE_INTERVAL = 24 * 60 * 60 * 1000L;

    private static Context sContext;
    static ISender sSender;

    /** Answer of an asynchronous question. */
    public interface ValueCallback<T> {
        void onValueFetched(T value);
    }

    public static class InitParameter {
        /** Channel (lc) of this build, handed to the reporting SDK. */
        public String lc;

        public InitParameter(String lc) {
            this.lc = lc;
        }
    }

    public static void init(Context context, InitParameter param) {
        sContext = context.getApplicationContext();
        sSender = new DefaultSender(sContext, param);
    }

    public static void reportJson(JSONObject json) {
        sSender.reportJson(json);
    }

    /** Reports alive when the last alive report is a day old or more. */
    public static void tryReportPeriodStatus() {
        SharedPreferences prefs = prefs(sContext);
        long now = System.currentTimeMillis();
        if (now - prefs.getLong(KEY_ALIVE_TIME, 0) >= ALIVE_INTERVAL) {
            prefs.edit().putLong(KEY_ALIVE_TIME, now).apply();
            sSender.reportAlive();
        }
    }

    /**
     * Organic unless the stored install referrer names a campaign: no referrer (none came, e.g. a
     * side-loaded install) or Play's organic one (utm_medium=organic) count as organic.
     */
    public static boolean isOrganicUser() {
        String referrer = prefs(sContext).getString(KEY_REFERRER, "");
        return referrer.length() == 0 || referrer.contains("utm_medium=organic");
    }

    /** Answers isOrganicUser() at once: the receiver stores the referrer before it asks. */
    public static void confirmIsOrganicUser(ValueCallback<Boolean> callback) {
        callback.onValueFetched(isOrganicUser());
    }

    static void storeReferrer(Context context, String referrer) {
        prefs(context).edit().putString(KEY_REFERRER, referrer).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
