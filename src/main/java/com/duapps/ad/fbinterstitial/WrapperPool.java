package com.duapps.ad.fbinterstitial;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class WrapperPool {

    final List<FbInterstitialWrapper> wrappers = Collections.synchronizedList(new LinkedList<FbInterstitialWrapper>());

    /**
     * Counts the wrappers that are still valid and removes and releases expired ones on the way,
     * so counting also prunes the pool. The list lock is held for the whole pass.
     */
    public final int countValid() {
        int count = 0;
        synchronized (wrappers) {
            for (Iterator<FbInterstitialWrapper> iterator = wrappers.iterator(); iterator.hasNext(); ) {
                FbInterstitialWrapper wrapper = iterator.next();
                if (wrapper.isValid()) {
                    count++;
                } else {
                    wrapper.destroy();
                    iterator.remove();
                }
            }
        }
        return count;
    }

    /**
     * Returns null when the pool is empty. Otherwise it removes the head, which is the newest
     * wrapper because onSuccess inserts at index 0.
     */
    public final FbInterstitialWrapper takeFirst() {
        synchronized (wrappers) {
            if (wrappers.isEmpty()) {
                return null;
            }
            return wrappers.remove(0);
        }
    }

}
