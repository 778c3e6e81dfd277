package com.duapps.ad.base;

/**
 * The one callback of an ad request: onStart, then onSuccess(status, data) or onFail(code, msg).
 */
public interface RequestCallback<T> {
    void onStart();

    void onSuccess(int status, T data);

    void onFail(int code, String msg);
}
