package com.daldato.library.network;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;

import lombok.Lombok;

/**
 * POST request whose body is the map joined as URL-encoded key=value pairs with '&'. The body is
 * built once and also feeds the cache hash key.
 */
class RequestPost extends RequestBase {
    Map<String, String> mPostData;
    String mPostBuffer;

    public RequestPost(NetworkManager manager, String url, Map<String, String> postData,
            INetworkCallback callback, long rangeStart, long rangeEnd, int flags, int maxRedirect,
            int maxRetry, INetworkPolicy policy) {
        super(manager, url, callback, rangeStart, rangeEnd, flags, maxRedirect, maxRetry, policy);
        // Both method fields are set; keep them in step.
        requestMethod = "POST";
        mRequestMethod = "POST";
        mPostData = postData;
    }

    @Override
    public void beforeConnect(HttpURLConnection connection) {
        try {
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
        } catch (Throwable e) {
            // sneakyThrow rethrows checked exceptions that the override's signature cannot
            // declare.
            throw Lombok.sneakyThrow(e);
        }
    }

    @Override
    public void afterConnect(HttpURLConnection connection) {
        try {
            OutputStream wr;
            // A null or empty map sends no body.
            if (mPostData != null) {
                if (mPostData.size() != 0) {
                    generatePostBuffer();
                    wr = connection.getOutputStream();
                    // Uses the platform default charset, the same bytes that onUpdateHashKey
                    // hashes.
                    wr.write(mPostBuffer.getBytes());
                    wr.flush();
                    wr.close();

                }
            }
        } catch (Throwable e) {
            throw Lombok.sneakyThrow(e);
        }
    }

    @Override
    protected void onUpdateHashKey(MessageDigest md) {
        String value = generatePostBuffer();
        md.update(value.getBytes());
    }

    private String generatePostBuffer() {
        // Built once; later changes to mPostData are not reflected.
        if (mPostBuffer == null) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : mPostData.entrySet()) {
                sb.append(encode(entry.getKey()));
                sb.append("=");
                sb.append(encode(entry.getValue()));
                sb.append("&");
            }

            // Drops the trailing '&', so {a=1, b=2} gives "a=1&b=2" in map iteration order, and an
            // empty map gives "".
            sb.setLength(Math.max(0, sb.length() - 1));

            mPostBuffer = sb.toString();
        }

        return mPostBuffer;
    }

    /** Form-encodes a key or value in UTF-8, so '&', '=', spaces and other text stay inside it. */
    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw Lombok.sneakyThrow(e);
        }
    }
}
