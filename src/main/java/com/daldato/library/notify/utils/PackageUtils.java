package com.daldato.library.notify.utils;

import android.content.Context;

/**
 * Package queries.
 */
public class PackageUtils {

    /** The package that installed pkg (e.g. "com.android.vending"), or null when unknown. */
    @SuppressWarnings("deprecation")
    public static String getPackageInstaller(Context context, String pkg) {
        try {
            return context.getPackageManager().getInstallerPackageName(pkg);
        } catch (IllegalArgumentException e) {
            // pkg is not installed
            return null;
        }
    }
}
