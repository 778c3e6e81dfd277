package com.daldato.library.network;

/**
 * Connection limits of NetworkManager requests (set with NetworkManager.setPolicy).
 */
public interface INetworkPolicy {
    /** Connect timeout in milliseconds. */
    int getConnectTimeout();

    /** Read timeout in milliseconds. */
    int getReadTimeout();
}
