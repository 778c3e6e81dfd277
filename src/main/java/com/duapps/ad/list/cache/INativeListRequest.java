package com.duapps.ad.list.cache;

import com.duapps.ad.list.AdListArrivalListener;

/**
 * A source of ad lists for one pid.
 */
public interface INativeListRequest {
    void setListener(AdListArrivalListener listener);

    void fillList();

    void loadList();

    void clearCache();
}
