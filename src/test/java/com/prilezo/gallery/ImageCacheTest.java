/*
 * Checks ImageCache lookups. On a miss the call returns null and hands the load to the given
 * ImageLoadTask, and the result reaches the view only once the main looper is idled. A later
 * lookup of the same path returns the cached drawable without starting its task. Each test starts
 * from an emptied cache, so the order is lookup, idle, then assert.
 */
package com.prilezo.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    private static final String PHOTO = "Gallery56686/gallery_451551_492409_56686/photo1.jpg";
    private static final String OTHER = "Gallery56686/gallery_451551_492409_56686/photo2.jpg";

    private Context context;
    private ImageCache cache;

    @Before
    public void emptyCache() {
        // Runs each AsyncTask's background work at once on the calling thread. Its result is still
        // posted to the main looper, which is why the tests idle it before checking a view.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        cache = ImageCache.getInstance(context);
        // Emptied so that an entry left by an earlier test can't turn the first lookup into a hit.
        cache.drawables.evictAll();
    }

    /**
     * The tag is set to the path before loading because, as the second test shows, a view whose
     * tag no longer matches is left without the loaded image.
     */
    private BitmapDrawable lookUp(ImageView view, String path) {
        view.setTag(path);
        return cache.loadDrawable(path, new ImageLoadTask(view, path));
    }

    @Test
    public void aMissLoadsTheImageAndTheNextLookUpIsAHit() {
        ImageView view = new ImageView(context);
        assertNull(lookUp(view, PHOTO));
        shadowOf(Looper.getMainLooper()).idle();
        BitmapDrawable loaded = (BitmapDrawable) view.getDrawable();
        assertNotNull(loaded);

        ImageView next = new ImageView(context);
        // This task is never executed; a status still PENDING after the call shows that a hit does
        // not start it.
        ImageLoadTask unused = new ImageLoadTask(next, PHOTO);
        assertSame(loaded, cache.loadDrawable(PHOTO, unused));
        assertEquals(AsyncTask.Status.PENDING, unused.getStatus());
    }

    @Test
    public void aViewRecycledForAnotherPhotoKeepsItsNewImage() {
        ImageView view = new ImageView(context);
        assertNull(lookUp(view, PHOTO));
        // Retagging before the result is delivered acts as a recycled view: the load must leave
        // the view empty yet still cache PHOTO.
        view.setTag(OTHER);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getDrawable());
        assertNotNull(cache.drawables.get(PHOTO));
    }
}
