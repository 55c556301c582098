package com.dravolio.PhotoMask.Commons;

import android.content.Context;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

/**
 * One Picasso for the whole app, so that tags, invalidation and the memory cache are shared.
 */
public final class PicassoUtil {

    private static Picasso picasso;
    private static LruCache cache;

    private PicassoUtil() {
    }

    public static synchronized Picasso getPicasso(Context context) {
        if (picasso == null) {
            Context appContext = context.getApplicationContext();
            cache = new LruCache(appContext);
            picasso = new Picasso.Builder(appContext).memoryCache(cache).build();
        }
        return picasso;
    }

    /** Frees the thumbnails held in memory before heavy work. */
    public static synchronized void clearCache() {
        if (cache != null)
            cache.clear();
    }
}
