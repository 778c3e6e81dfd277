/*
 * Opens a private SharedPreferences file with the given name for package-internal storage.
 */
package com.duapps.ad.tracker;

import android.content.Context;
import android.content.SharedPreferences;

final class PrefsStore {
    final SharedPreferences prefs;

    PrefsStore(Context context, String storeName) {
        prefs = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
    }
}
