/*
 * Lazily creates one shared instance that holds a Volley request queue and an ImageLoader whose
 * cache keeps bitmaps in memory by URL. The queue is built on the application context, so the
 * instance does not hold on to whichever context first asked for it.
 */
package com.log.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the app, with the image loader that the push toast and popup use.
 */
public class VollyManager {

    private static VollyManager instance;

    private final ImageLoader imageLoader;

    private VollyManager(Context context) {
        RequestQueue requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // LruCache's default size counts entries, so at most 20 bitmaps are kept and the least
            // recently used one is evicted first.
            private final LruCache<String, Bitmap> cache = new LruCache<>(20);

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

    /**
     * Synchronized so that two threads calling it first at the same time cannot build two queues.
     */
    public static synchronized VollyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VollyManager(context);
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
