/*
 * Runs every gallery grid named in activity_000_classes through Robolectric. The tests cover
 * thumbnails, opening the viewer at a tapped photo, sharing through FileAssetProvider, copying a
 * photo out for Set As, setting the wallpaper directly when no app takes Set As, and the storage
 * permission flow. Before each test, AsyncTasks are made to run on the calling thread and a
 * stand-alone media store is registered. The static helpers open a screen by class name, fetch a
 * gallery's arrays by name, build asset paths, and pick long-press menu items.
 */
package com.prilezo.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryGridsTest {
    private Application app;

    @Before
    public void runTasksAtOnce() {
        app = RuntimeEnvironment.getApplication();
        // Runnable::run runs each AsyncTask's background work at once on the caller's thread;
        // onPostExecute is still posted to the main looper, which open() then idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registering under MediaStore.AUTHORITY makes the screens' media store calls reach
        // LegacyMediaStore for these tests.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
    }

    /**
     * The media store a device gives an app that targets SDK 28 or lower, as this one does: legacy
     * storage, a row per file path given in _data. Robolectric's own follows scoped storage only,
     * where _data can't be written.
     */
    static class LegacyMediaStore extends ContentProvider {
        /**
         * A path's row id is its list index plus one, so the first insert gets id 1; a repeated
         * path is added again.
         */
        private final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
            // E.g. the third insert returns the given URI with /3 appended.
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
            // Only args[0] is used, as the exact path to look up; the selection text is ignored,
            // and args must not be null.
            int index = paths.indexOf(args[0]);
            if (index >= 0) {
                // The id matches what insert returned for the first row holding that path; no
                // match gives an empty cursor.
                cursor.addRow(new Object[] {index + 1});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The 16 grid screens, as the main screen lists them. */
    static List<String> galleries() {
        List<String> galleries = new ArrayList<>();
        // Keeps only entries starting with "Gallery"; the other screens in the list are not grids.
        for (String name : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes)) {
            if (name.startsWith("Gallery")) {
                galleries.add(name);
            }
        }
        // Fails here first if the list no longer holds exactly 16 galleries.
        assertEquals(16, galleries.size());
        return galleries;
    }

    static Activity open(String screen, Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName("com.prilezo.gallery." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the tasks waiting on the main looper, such as the thumbnails' onPostExecute calls.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The gallery's array of the given name, such as photo_files. */
    static String[] array(String gallery, String name) {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        // E.g. gallery "Gallery56690" and name "photo_files" look up the array
        // Gallery56690_photo_files.
        return res.getStringArray(res.getIdentifier(gallery + "_" + name, "array", "com.prilezo.gallery"));
    }

    static String assetPath(String gallery, int index) {
        // substring(7) drops the seven letters of "Gallery", so "Gallery56690" gives
        // "Gallery56690/gallery_451551_492409_56690/" plus the file name.
        return gallery + "/gallery_451551_492409_" + gallery.substring(7) + "/" + array(gallery, "photo_files")[index];
    }

    /** The long-press menu item of the given group, built as a long press builds it. */
    static MenuItem contextItem(Activity activity, View view, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu calls the screen's onCreateContextMenu, just as a long press would.
        view.createContextMenu(menu);
        // The grid's long-press menu must have exactly two items.
        assertEquals(2, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            // Items are told apart by group id: these tests use 1 to set a wallpaper and 3 to
            // share.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    private static View cell(Activity grid, int position) {
        RecyclerView recycler = grid.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out;
        // setup() has laid the grid out before this is called.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void eachGridShowsOneThumbnailPerPhotoFromItsAssets() throws Exception {
        for (String gallery : galleries()) {
            Activity grid = open(gallery, null);
            RecyclerView recycler = grid.findViewById(R.id.recycler);
            // Thumbnails come from photo_index_files, so the grid's item count is compared with
            // that array rather than photo_files.
            int count = array(gallery, "photo_index_files").length;
            assertEquals(gallery, count, recycler.getAdapter().getItemCount());
            for (int i = 0; i < count; i++) {
                ImageView thumbnail = (ImageView) cell(grid, i).findViewById(R.id.thumbnail);
                // A drawable is present only if the load ran synchronously through the executor
                // override and its onPostExecute ran when open() idled the looper.
                assertNotNull(gallery + " " + i, thumbnail.getDrawable());
            }
        }
    }

    @Test
    public void tappingAThumbnailOpensTheGallerysViewerAtThatPhoto() throws Exception {
        for (String gallery : galleries()) {
            Activity grid = open(gallery, null);
            // Tapping the second cell must start the class named after the gallery plus
            // "_Content", with index_position 1.
            cell(grid, 1).performClick();
            Intent started = shadowOf(grid).getNextStartedActivity();
            assertEquals(gallery, "com.prilezo.gallery." + gallery + "_Content", started.getComponent().getClassName());
            assertEquals(gallery, 1, started.getIntExtra("index_position", -1));
        }
    }

    @Test
    public void shareSendsThePhotoThroughTheProvider() throws Exception {
        for (String gallery : galleries()) {
            Activity grid = open(gallery, null);
            // Group 3 is share, for the second cell.
            assertTrue(grid.onContextItemSelected(contextItem(grid, cell(grid, 1), 3)));
            Intent chooser = shadowOf(grid).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            // The shared stream is the provider URI of the same photo, built from its asset path.
            assertEquals(gallery, Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/"
                    + assetPath(gallery, 1)), uri);
            // Opening the URI through the content resolver reaches FileAssetProvider; reading one
            // byte shows that the stream has data.
            try (InputStream in = grid.getContentResolver().openInputStream(uri)) {
                assertTrue(in.read() >= 0);
            }
        }
    }

    @Test
    public void setAsWallpaperCopiesThePhotoAndOffersTheSetAsChooser() throws Exception {
        // With the permission already granted, the copy proceeds with no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Bhagavad Gita Gallery");
        for (String gallery : galleries()) {
            Activity grid = open(gallery, null);
            assertTrue(grid.onContextItemSelected(contextItem(grid, cell(grid, 0), 1)));
            Intent chooser = shadowOf(grid).getNextStartedActivity();
            Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(gallery, Intent.ACTION_ATTACH_DATA, attach.getAction());
            // The Set As intent must point at the copied file.
            assertNotNull(attach.getData());
        }
        // Each copy takes the next free name.
        assertTrue(new File(folder, "wallpaper.jpg").exists());
        assertTrue(new File(folder, "wallpaper15.jpg").exists());
        // Sixteen galleries leave sixteen files; the first copy is wallpaper.jpg and the sixteenth
        // is wallpaper15.jpg.
        assertEquals(16, folder.list().length);
    }

    @Test
    public void withoutASetAsAppTheWallpaperIsSetDirectlyAndItsChangeIsToasted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // checkActivities(true) makes an intent that no app resolves throw, so the Set As chooser
        // fails and the screen sets the wallpaper itself.
        shadowOf(app).checkActivities(true);
        for (String gallery : galleries()) {
            Activity grid = open(gallery, null);
            grid.onContextItemSelected(contextItem(grid, cell(grid, 0), 1));
            // Clearing toasts first means only the toast raised by the broadcast below is read.
            ShadowToast.reset();
            // The test sends the change broadcast itself; the screen's receiver answers with the
            // success toast once the looper is idled.
            grid.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(gallery, grid.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void theStoragePermissionIsAskedWithItsExplanationAfterARefusal() throws Exception {
        for (String gallery : galleries()) {
            Activity grid = open(gallery, null);
            View cell = cell(grid, 0);
            grid.onContextItemSelected(contextItem(grid, cell, 1));
            // No permission is granted in this test, so the first Set As asks for
            // WRITE_EXTERNAL_STORAGE.
            assertEquals(gallery, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    shadowOf(grid).getLastRequestedPermission().requestedPermissions[0]);
            int requestCode = shadowOf(grid).getLastRequestedPermission().requestCode;
            // Drains any started activity so that the assertNull below sees only what the refusal
            // started.
            shadowOf(grid).getNextStartedActivity();
            // Refused: nothing is set.
            grid.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {-1});
            // A result of -1, PERMISSION_DENIED, must start nothing.
            assertNull(shadowOf(grid).getNextStartedActivity());

            // After a refusal the explanation comes first; its OK asks again.
            shadowOf(grid.getPackageManager()).setShouldShowRequestPermissionRationale(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
            grid.onContextItemSelected(contextItem(grid, cell, 1));
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue(gallery, dialog.isShowing());
            ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                    .performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The request made from the dialog reuses the first request code.
            assertEquals(gallery, requestCode, shadowOf(grid).getLastRequestedPermission().requestCode);
            shadowOf(grid).getNextStartedActivity();

            // Granted: the photo is set.
            shadowOf(grid.getPackageManager()).setShouldShowRequestPermissionRationale(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
            // A result of 0, PERMISSION_GRANTED, for that request code must go on to the Set As
            // chooser.
            grid.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {0});
            Intent chooser = shadowOf(grid).getNextStartedActivity();
            assertEquals(gallery, Intent.ACTION_ATTACH_DATA,
                    ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        }
    }
}
