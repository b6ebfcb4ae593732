package com.belmetix.feed;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The blog's comments on a post, from the comments endpoint that ships with the app
 * (mmmCommentsRESTUrl): a JSON array of [id, author, website, date, base64 body, parent id,
 * author e-mail md5, group key]. Answers are kept until clearCache.
 */
class CommentsApi {
    static final String REQUEST_TAG = "CommentsApi";

    private static final Map<String, String> CACHE = new HashMap<>();

    static void fetchComments(Context context, PostKey post, RemoteCallback callback) {
        String url = String.format(Locale.US, "%s?feed=%d&post=%d",
                AppUtils.getConfigString(context, "mmmCommentsRESTUrl"), post.major, post.minor);
        String cached;
        synchronized (CACHE) {
            cached = CACHE.get(url);
        }
        if (cached != null) {
            callback.onSuccess(cached);
            return;
        }
        AppUtils.sendVolleyRequest(context.getApplicationContext(), url, REQUEST_TAG, null, new RemoteCallback() {
            @Override
            public void onSuccess(String value) {
                synchronized (CACHE) {
                    CACHE.put(url, value);
                }
                callback.onSuccess(value);
            }

            @Override
            public void onError(String value) {
                callback.onError(value);
            }
        });
    }

    static void clearCache(Context context) {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }
}
