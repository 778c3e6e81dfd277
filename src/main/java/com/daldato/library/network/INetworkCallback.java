package com.daldato.library.network;

/**
 * Result of a NetworkManager request: the response body, or a NetworkManager.REASON_* code.
 * Called on the worker thread that ran the request (on the caller's thread for FLAG_SYNC_OPERATION).
 */
public interface INetworkCallback {
    void onSuccess(byte[] body);

    void onFailed(int reason);
}
