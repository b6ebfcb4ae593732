package com.belmetix.feed;

import android.content.Context;

import java.util.Locale;

/**
 * The blog's comments on a post, from the comments endpoint that ships with the app
 * (mmmCommentsRESTUrl): a JSON array of [id, author, website, date, base64 body, parent id,
 * author e-mail md5, group key]. Answers are kept in the app's Volley cache as long as the
 * server allows, or until clearCache.
 */
class CommentsApi {
    static final String REQUEST_TAG = "CommentsApi";

    static void fetchComments(Context context, PostKey post, RemoteCallback callback) {
        String url = String.format(Locale.US, "%s?feed=%d&post=%d",
                AppUtils.getConfigString(context, "mmmCommentsRESTUrl"), post.major, post.minor);
        AppUtils.sendVolleyRequest(context.getApplicationContext(), url, REQUEST_TAG, null, callback);
    }

    static void clearCache(Context context) {
        VolleyRequestManager.getInstance(context).getRequestQueue(context.getApplicationContext()).getCache().clear();
    }
}
