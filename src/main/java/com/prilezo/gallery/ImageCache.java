package com.prilezo.gallery;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

/** The process's one cache of decoded images, keyed by asset path. */
public class ImageCache {
    private static ImageCache instance;

    final Context context;
    final LruCache<String, BitmapDrawable> drawables;

    private ImageCache(Context context) {
        this.context = context;
        // Capacity in kilobytes: an eighth of the heap limit, so a 256 MB limit gives 32768 KB.
        int kilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        drawables = new LruCache<String, BitmapDrawable>(kilobytes) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Counted in kilobytes to match the capacity; the +1 makes every entry count at
                // least 1, even an image under 1 KB.
                return value.getBitmap().getByteCount() / 1024 + 1;
            }
        };
    }

    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the cache never holds an activity.
            instance = new ImageCache(context.getApplicationContext());
        }
        return instance;
    }

    /** The cached image of the asset; null when there is none yet, and the task is started to load it. */
    public BitmapDrawable loadDrawable(String assetPath, ImageLoadTask task) {
        BitmapDrawable drawable = drawables.get(assetPath);
        if (drawable == null) {
            // Every miss starts its own task, so two misses for one path decode it twice. A task
            // can run only once: pass a new one with each call.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return drawable;
    }
}
