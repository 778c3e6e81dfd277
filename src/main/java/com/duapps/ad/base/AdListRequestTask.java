/*
 * Performs one ad-page GET on the calling thread and reports through a RequestCallback. run()
 * builds the URL from the configured server and the fields set by AdRequestHelper, and sends it
 * with the sync flag added to the caller's flags. The response becomes an AdModel, or else an
 * error code and a message. onStart always comes first, then onSuccess or onFail.
 */
package com.duapps.ad.base;

import android.net.Uri;
import android.text.TextUtils;

import com.daldato.library.network.INetworkCallback;
import com.daldato.library.network.NetworkManager;
import com.duapps.ad.AdError;
import com.duapps.ad.entity.AdModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * GETs one page of ads for a sid from the settings' server and hands the parsed AdModel to the
 * callback: onStart, then onSuccess(200, model) or onFail(code, msg).
 */
public class AdListRequestTask implements Runnable {
    private final AdRequestHelper helper;
    private final String appKey;
    private final int pageSize;
    private final int pageIndex;
    private final int sid;
    private final String adType;
    private final String mode;
    private final String extraParam;
    /** Names the page in logs. */
    private final String cacheKey;
    private final RequestCallback<AdModel> callback;
    /**
     * Overwritten by AdRequestHelper with the caller's option before the task runs.
     */
    int flags = AdRequestHelper.DEFAULT_OPTION;

    public AdListRequestTask(AdRequestHelper helper, String appKey, int pageSize, int pageIndex, int sid,
            String adType, String mode, String extraParam, String cacheKey, RequestCallback<AdModel> callback) {
        this.helper = helper;
        this.appKey = appKey;
        this.pageSize = pageSize;
        this.pageIndex = pageIndex;
        this.sid = sid;
        this.adType = adType;
        this.mode = mode;
        this.extraParam = extraParam;
        this.cacheKey = cacheKey;
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onStart();
        // Example: sid 7, page 0, size 5 gives
        // <serverUrl>/ads?sid=7&page=0&size=5&appKey=…&type=…&mode=…; a non-empty extraParam is
        // appended unencoded after one more "&".
        String url = AdConfigManager.getInstance(helper.context).serverUrl + "/ads?sid=" + sid
                + "&page=" + pageIndex + "&size=" + pageSize + "&appKey=" + Uri.encode(appKey)
                + "&type=" + Uri.encode(adType) + "&mode=" + Uri.encode(mode)
                + (TextUtils.isEmpty(extraParam) ? "" : "&" + extraParam);
        LogHelper.d("AdListRequestTask", "request " + cacheKey + ": " + url);
        // The task already runs on the pool, so the request runs on this thread.
        NetworkManager.getNetworkManager(helper.context).performGet(url, new INetworkCallback() {
            @Override
            public void onSuccess(byte[] body) {
                AdModel model;
                try {
                    // The body is decoded as UTF-8 before JSON parsing.
                    model = AdModel.fromJson(new JSONObject(new String(body, "UTF-8")));
                } catch (JSONException e) {
                    // A malformed page is reported as UNKNOW_ERROR, not as a network failure.
                    callback.onFail(AdError.UNKNOW_ERROR.getErrorCode(), "bad ad page: " + e.getMessage());
                    return;
                } catch (UnsupportedEncodingException e) {
                    callback.onFail(AdError.UNKNOW_ERROR.getErrorCode(), e.getMessage());
                    return;
                }
                // Reached only after a parse that succeeded; the code passed is always 200.
                callback.onSuccess(200, model);
            }

            @Override
            public void onFailed(int reason) {
                // The library's reason is appended to the message, e.g. reason 3 gives "<message>
                // (3)".
                callback.onFail(AdError.NETWORK_ERROR.getErrorCode(), AdError.NETWORK_ERROR.getErrorMessage() + " (" + reason + ")");
            }
        }, 0, -1, flags | NetworkManager.FLAG_SYNC_OPERATION);
    }
}
