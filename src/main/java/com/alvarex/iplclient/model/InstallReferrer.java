package com.alvarex.iplclient.model;

/**
 * The install referrer that the store sent (com.android.vending.INSTALL_REFERRER).
 */
public class InstallReferrer {
    private final String mReferrer;

    public InstallReferrer(String referrer) {
        mReferrer = referrer;
    }

    public String getReferrer() {
        return mReferrer;
    }
}
