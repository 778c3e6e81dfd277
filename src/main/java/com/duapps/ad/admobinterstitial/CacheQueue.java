/*
 * Holds cached interstitial wrappers in a synchronized linked list. The strategy inserts at the
 * front, poll removes from the front, and countValid prunes expired entries while counting. Every
 * compound operation locks the list itself, so these operations do not interleave.
 */
package com.duapps.ad.admobinterstitial;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class CacheQueue {
    final List<AdmobInterstitialWrapper> entries;

    public CacheQueue() {
        entries = Collections.synchronizedList(new LinkedList<AdmobInterstitialWrapper>());
    }

    /** Counts the cached ads that are still valid and drops the expired ones. */
    public final int countValid() {
        // Iterators of a synchronized list need manual locking, so the whole scan runs under the
        // list's monitor.
        synchronized (entries) {
            int validCount = 0;
            for (Iterator<AdmobInterstitialWrapper> iterator = entries.iterator(); iterator.hasNext();) {
                AdmobInterstitialWrapper admobInterstitialWrapper = iterator.next();
                if (admobInterstitialWrapper.isValid()) {
                    validCount++;
                } else {
                    // Removing through the iterator lets expired entries be dropped during the
                    // scan without a ConcurrentModificationException.
                    iterator.remove();
                }
            }

            return validCount;
        }
    }

    public final AdmobInterstitialWrapper poll() {
        synchronized (entries) {
            if (entries.isEmpty()) {
                return null;
            }
            // Returns the front entry, which is the most recently added one, or null when the list
            // is empty.
            return entries.remove(0);
        }
    }
}
