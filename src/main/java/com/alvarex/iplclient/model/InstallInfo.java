package com.alvarex.iplclient.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.daldato.dxservice.stat.EncryptionUtil;
import com.daldato.library.notify.utils.PackageUtils;

/**
 * What the device knows of this app's install. Values it does not know (deep link, advertising id)
 * stay empty: "" or 0.
 */
public class InstallInfo {
    private long mInstallTimeMillis;
    private String mSign = "";
    private final String mLc;
    private final String mReferrer;
    private final String mAndroidId;

    @SuppressWarnings("deprecation")
    public InstallInfo(Context context, String lc, String referrer) {
        mLc = lc == null ? "" : lc;
        mReferrer = referrer == null ? "" : referrer;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            mInstallTimeMillis = info.firstInstallTime;
            if (info.signatures != null && info.signatures.length > 0) {
                mSign = EncryptionUtil.encryptSHA1(info.signatures[0].toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e) {
            // own package: not reached
        }
        String aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        mAndroidId = aid == null ? "" : aid;
    }

    public long getInstallTimeMillis() {
        return mInstallTimeMillis;
    }

    /** SHA-1 (hex) of the app's first signing certificate. */
    public String getSign() {
        return mSign;
    }

    public String getLc() {
        return mLc;
    }

    public String getReferrer() {
        return mReferrer;
    }

    public String getDeepLink() {
        return "";
    }

    public long getDeepLinkFetchedTime() {
        return 0;
    }

    public int getDeepLinkRetry() {
        return 0;
    }

    public String getAndroidId() {
        return mAndroidId;
    }

    public String getGoogleAdvertisingId() {
        return "";
    }

    public String getPkgInstaller(Context context) {
        String installer = PackageUtils.getPackageInstaller(context, context.getPackageName());
        return installer == null ? "" : installer;
    }
}
