/*
 * Sets up FileAssetProvider under its authority and checks, for one gallery photo, that its query
 * columns and file descriptor report the asset's name, MIME type and byte count. The expected size
 * comes from reading the asset directly. A path with no asset must raise FileNotFoundException
 * with the path in its message.
 */
package com.prilezo.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {
    /**
     * A provider URI is this prefix followed by the asset's path, e.g. the path of photo1.jpg
     * below.
     */
    static final String AUTHORITY = "content://com.prilezo.gallery.provider.FileAssetProvider/";

    @Test
    public void answersOpensAndReportsAMissingAsset() throws Exception {
        Robolectric.setupContentProvider(FileAssetProvider.class, "com.prilezo.gallery.provider.FileAssetProvider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String path = "Gallery56684/gallery_451551_492409_56684/photo1.jpg";
        long size;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            // The test takes available() on a freshly opened asset stream as the asset's full
            // size.
            size = in.available();
        }
        Uri uri = Uri.parse(AUTHORITY + path);

        // try-with-resources closes the cursor, and the descriptor below, even when an assertion
        // fails.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo1.jpg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(size, cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE)));
            assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        }
        try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r")) {
            assertEquals(size, fd.getLength());
        }
        try {
            resolver.openAssetFileDescriptor(Uri.parse(AUTHORITY + "missing.jpg"), "r");
            // Reached only when opening a missing asset did not throw.
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException e) {
            // The message must name the missing path.
            assertTrue(e.getMessage().contains("missing.jpg"));
        }
    }
}
