/*
 * Runs on AsyncTask's pool only when ImageCache.loadDrawable finds no cached image for the path.
 * doInBackground opens and decodes the asset on the worker thread and stores the result in the
 * shared cache. onPostExecute then runs on the main thread.
 */
package com.prilezo.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset off the main thread, puts it in the ImageCache, and shows it in the target
 * while the target's tag is still the asset's path.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    private final ImageView target;
    private final String assetPath;
    private final ImageCache cache;

    public ImageLoadTask(ImageView target, String assetPath) {
        this.target = target;
        this.assetPath = assetPath;
        this.cache = ImageCache.getInstance(target.getContext());
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        Bitmap bitmap;
        // try-with-resources closes the asset stream; a missing asset throws IOException, and the
        // task then yields null.
        try (InputStream in = cache.context.getAssets().open(assetPath)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        // decodeStream returns null for data it cannot decode, and nothing is cached then.
        if (bitmap == null) {
            return null;
        }
        BitmapDrawable drawable = new BitmapDrawable(cache.context.getResources(), bitmap);
        cache.drawables.put(assetPath, drawable);
        return drawable;
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        // The view may have been given another path, or had its tag cleared, since the load began;
        // showing the image only on a matching tag keeps a late result from replacing the current
        // one.
        if (drawable != null && assetPath.equals(target.getTag())) {
            target.setImageDrawable(drawable);
        }
    }
}
