/*
 * Keeps one process-wide Volley RequestQueue and an ImageLoader backed by an in-memory LRU cache
 * of up to 20 bitmaps keyed by URL. getInstance creates the instance lazily under the class lock,
 * and addToRequestQueue sends requests through the shared queue.
 */
package com.belmetix.feed;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.android.volley.toolbox.ImageLoader;

class VolleyRequestManager {
    private com.android.volley.RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private static VolleyRequestManager instance;
    private VolleyRequestManager(Context context) {
        // requestQueue is still null here, so this call builds it. Later calls return the same
        // queue and ignore the context they are given.
        requestQueue = getRequestQueue(context.getApplicationContext());
        this.imageLoader = new ImageLoader(requestQueue,
                new ImageLoader.ImageCache() {
                    private final LruCache<String, Bitmap>
                            cache = new LruCache<String, Bitmap>(20);
                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }

    public static synchronized VolleyRequestManager getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps an activity from being held by the static field.
            instance = new VolleyRequestManager(context.getApplicationContext());
        }
        return instance;
    }

    com.android.volley.RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    <T> void addToRequestQueue(com.android.volley.Request<T> req, Context context) {
        getRequestQueue(context).add(req);
    }
}
