package com.duapps.ad;

/**
 * An ad request's error: a code and a message.
 */
public class AdError {
    public static final AdError NETWORK_ERROR = new AdError(1000, "Network Error");
    public static final AdError NO_FILL = new AdError(1001, "No Fill");
    public static final AdError TIME_OUT_ERROR = new AdError(3000, "Time Out");
    public static final AdError UNKNOW_ERROR = new AdError(3001, "Unknown Error");

    private final int mErrorCode;
    private final String mErrorMessage;

    public AdError(int code, String msg) {
        mErrorCode = code;
        mErrorMessage = msg;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
