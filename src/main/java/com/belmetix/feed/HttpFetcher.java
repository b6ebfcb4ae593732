/*
 * Fetches a URL's body as a string with one shared OkHttpClient, blocking the calling thread; any
 * failure, including a non-2xx status, is logged and yields an empty string.
 */
package com.belmetix.feed;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import timber.log.Timber;

class HttpFetcher {

    private static OkHttpClient client = new OkHttpClient();

    static String fetchUrl(String url) {

        Request request = new Request.Builder()
                .url(url)
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
            return response.body().string();
        } catch (Exception e) {
            Timber.w("okhttp.getString error %s", e.toString());
        }
        return "";
    }
}
