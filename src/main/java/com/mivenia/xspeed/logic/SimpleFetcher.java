/*
 * Makes one blocking HttpURLConnection request per fetch call and returns the whole body as bytes.
 * The static sEnabled flag gates every call.
 */
package com.mivenia.xspeed.logic;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP fetches on behalf of the native engine, which looks this class up and calls fetch (for
 * example for a certificate revocation list). Fetching is refused until enable() is called;
 * CharonVpnService enables it before it starts the engine.
 */
public class SimpleFetcher {
    /**
     * Volatile, so the write made by enable() on one thread is seen by the threads that call
     * fetch.
     */
    private static volatile boolean sEnabled;

    public static void enable() {
        sEnabled = true;
    }

    /**
     * GETs url, or POSTs data with the given content type when data is not null. Returns the body
     * of a 2xx response, or null when disabled or on any failure.
     */
    public static byte[] fetch(String url, byte[] data, String contentType) {
        if (!sEnabled) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each time out after 10 s, so a stalled server makes fetch
            // return null rather than wait forever.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any non-null array, even an empty one, makes the request a POST. contentType is sent
            // only with a POST.
            if (data != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                if (contentType != null) {
                    conn.setRequestProperty("Content-Type", contentType);
                }
                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.close();
            }
            int code = conn.getResponseCode();
            // A non-2xx answer returns null without reading the body.
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toByteArray();
        } catch (Exception e) {
            // Every exception ends here as null, so none reaches the caller. The finally block
            // disconnects on every path.
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
