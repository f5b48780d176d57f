/*
 * Drives each gallery's photo viewer activity, found by reflection as the gallery name plus
 * "_Content", through paging, caption state, the options menu and the photo's context menu.
 * Helpers build the launch intent with the tapped photo's index, fetch the pager and one page's
 * view, and read the URI a share chooser carries. Expected titles, captions and asset paths come
 * from GalleryGridsTest. The main looper is idled after each page change or broadcast so that
 * queued work runs before the views are checked.
 */
package com.prilezo.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewersTest {
    @Before
    public void setUp() {
        // AsyncTask background work runs synchronously, so image loads started by a page finish
        // before its drawable is checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registers GalleryGridsTest.LegacyMediaStore under MediaStore.AUTHORITY, so content
        // resolver calls to that authority made during a test reach it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new GalleryGridsTest.LegacyMediaStore());
    }

    /**
     * Builds the launch intent for a gallery's viewer; for example, "Gallery56684" with 1 targets
     * com.prilezo.gallery.Gallery56684_Content with index_position 1. Class.forName throws if no
     * such class exists, hence the throws clause.
     */
    private static Intent at(String gallery, int index) throws Exception {
        return new Intent(RuntimeEnvironment.getApplication(), Class.forName("com.prilezo.gallery." + gallery + "_Content"))
                .putExtra("index_position", index);
    }

    private static PhotoViewPager pager(Activity viewer) {
        return viewer.findViewById(R.id.pager);
    }

    private static View page(Activity viewer, int position) {
        PhotoViewPager pager = pager(viewer);
        // FragmentStatePagerAdapter returns the fragment it already holds for a position, so this
        // reaches the page the pager built rather than a new fragment.
        Fragment fragment = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position);
        return fragment.getView();
    }

    private static Uri sharedUri(Activity viewer) {
        // getNextStartedActivity removes the intent it returns, so each call reads the next
        // chooser the viewer started.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void aViewerOpensAtThePhotoTappedAndPagesOn() throws Exception {
        for (String gallery : GalleryGridsTest.galleries()) {
            Activity viewer = GalleryGridsTest.open(gallery + "_Content", at(gallery, 1));
            // The index_position extra decides the opening page: index 1 must leave the pager on
            // item 1.
            assertEquals(gallery, 1, pager(viewer).getCurrentItem());
            View page = page(viewer, 1);
            assertNotNull(gallery, ((ImageView) page.findViewById(R.id.photo)).getDrawable());
            assertEquals(GalleryGridsTest.array(gallery, "photo_titles")[1], ((TextView) page.findViewById(R.id.title)).getText().toString());
            // Captions start hidden, so a fresh viewer shows the caption view as GONE.
            assertEquals(gallery, View.GONE, page.findViewById(R.id.caption).getVisibility());

            pager(viewer).setCurrentItem(0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(GalleryGridsTest.array(gallery, "photo_titles")[0],
                    ((TextView) page(viewer, 0).findViewById(R.id.title)).getText().toString());
        }
    }

    @Test
    public void theCaptionStateIsSavedAndKeptOnEveryPage() throws Exception {
        for (String gallery : GalleryGridsTest.galleries()) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName("com.prilezo.gallery." + gallery + "_Content").asSubclass(Activity.class), at(gallery, 0))
                    .setup();
            Bundle saved = new Bundle();
            controller.saveInstanceState(saved);
            // The default passed here is true, so reading false proves the activity wrote
            // CaptionState as false rather than leaving it out.
            assertEquals(gallery, false, saved.getBoolean("CaptionState", true));

            Bundle shown = new Bundle();
            shown.putBoolean("CaptionState", true);
            // Restores a new viewer of the same class from a bundle with captions on, checking
            // that the saved flag is read back on creation.
            Activity viewer = Robolectric.buildActivity(controller.get().getClass(), at(gallery, 0)).setup(shown).get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(gallery, View.VISIBLE, page(viewer, 0).findViewById(R.id.caption).getVisibility());
            // Paging after the restore checks that the caption setting carries to later pages and
            // that each page shows its own caption text.
            pager(viewer).setCurrentItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            TextView caption = (TextView) page(viewer, 1).findViewById(R.id.caption);
            assertEquals(gallery, View.VISIBLE, caption.getVisibility());
            assertEquals(GalleryGridsTest.array(gallery, "photo_captions")[1], caption.getText().toString());
        }
    }

    @Test
    public void theOptionsMenuSharesAndSetsTheShownPhoto() throws Exception {
        // Granted up front so that both menu actions run with external storage write access in
        // place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String gallery : GalleryGridsTest.galleries()) {
            Activity viewer = GalleryGridsTest.open(gallery + "_Content", at(gallery, 1));
            Menu menu = new RoboMenu(viewer);
            viewer.onCreateOptionsMenu(menu);
            // The viewer's options menu has no captions item.
            assertNull(gallery, menu.findItem(R.id.captions));

            assertTrue(viewer.onOptionsItemSelected(menu.findItem(R.id.share)));
            assertEquals(gallery, Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/"
                    + GalleryGridsTest.assetPath(gallery, 1)), sharedUri(viewer));

            // The share chooser was consumed by sharedUri, so the next started activity read here
            // is the wallpaper chooser, which must wrap ACTION_ATTACH_DATA with a data URI.
            assertTrue(viewer.onOptionsItemSelected(menu.findItem(R.id.set_as_wallpaper)));
            Intent chooser = shadowOf(viewer).getNextStartedActivity();
            Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(gallery, Intent.ACTION_ATTACH_DATA, attach.getAction());
            assertNotNull(attach.getData());
        }
    }

    @Test
    public void aLongPressOnThePhotoSharesItOrSetsItDirectlyWithItsToast() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (String gallery : GalleryGridsTest.galleries()) {
            Activity viewer = GalleryGridsTest.open(gallery + "_Content", at(gallery, 1));
            View photo = page(viewer, 1).findViewById(R.id.photo);
            // The item built with 3 is expected to start a share chooser for the shown photo's
            // asset.
            assertTrue(viewer.onContextItemSelected(GalleryGridsTest.contextItem(viewer, photo, 3)));
            assertEquals(gallery, Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/"
                    + GalleryGridsTest.assetPath(gallery, 1)), sharedUri(viewer));

            // With activity checking on, starting an intent that no activity resolves throws, so
            // the direct set must succeed without an unresolvable chooser.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            assertTrue(viewer.onContextItemSelected(GalleryGridsTest.contextItem(viewer, photo, 1)));
            // Clears earlier toasts so that the latest toast can only come from the broadcast
            // handled below.
            ShadowToast.reset();
            // Sends the system's wallpaper-changed notice; idling lets the viewer react with its
            // success toast.
            viewer.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(gallery, viewer.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
            // Turned off again so that the next gallery's share chooser is not checked against
            // resolvable activities.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void aDeviceThatRefusesWallpapersIsOfferedOnlyShare() throws Exception {
        // With wallpaper setting refused by the WallpaperManager, the menu must drop
        // set_as_wallpaper and keep share.
        shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication())).setIsSetWallpaperAllowed(false);
        Activity viewer = GalleryGridsTest.open("Gallery56684_Content", at("Gallery56684", 0));
        Menu menu = new RoboMenu(viewer);
        viewer.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.set_as_wallpaper));
        assertNotNull(menu.findItem(R.id.share));
    }
}
