/*
 * Shows a swipeable pager of photos bundled as app assets, with one fragment per entry in the
 * photo file array and titles and captions taken from parallel arrays at the same index. The
 * options and context menus lead to three actions: sharing through a content URI built from the
 * asset path, setting the photo as wallpaper, and toggling captions. Setting a wallpaper first
 * checks the storage write permission, copies the asset into a Pictures subfolder, registers the
 * copy with the media store and offers it through a chooser, with the wallpaper picker or a direct
 * WallpaperManager stream as fallbacks. The caption flag is shared by the adapter, the page
 * callbacks and the saved state, and a registered wallpaper-change receiver reports success while
 * wallpaperPending is set.
 */
package com.prilezo.gallery;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.prilezo.gallery.ads.AdConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Photo Viewer activity.
 */
public class Gallery56686_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /** Keep these number in ascending values to use in switch statements */
    private static final int CONTEXT_GROUP_WALLPAPER = 1;
    /**
     * These values are used as menu group ids in onCreateContextMenu and are matched again in
     * onContextItemSelected.
     */
    private static final int CONTEXT_GROUP_CAPTIONS = 2;
    private static final int CONTEXT_GROUP_SHARE = 3;

    /**
     * Bundle key under which captionsVisible is written in onSaveInstanceState and read back in
     * onCreate and onRestoreInstanceState.
     */
    private static final String KEY_CAPTIONS_STATE = "CaptionState";

    /**
     * Static, so every instance of this activity shares it; here it only answers isParentReachable
     * with the "material" argument.
     */
    private static NavigationHelper navigationHelper = new NavigationHelper();

    /** Adapter for inflating content into the ViewPager */
    PhotoPagerAdapter pagerAdapter;
    /** The View containing all the image content */
    PhotoViewPager viewPager;

    int selectedIndex = -1;

    /**
     * Set to 2 in checkStoragePermission and used for the request made from the rationale dialog;
     * onRequestPermissionsResult handles only code 2.
     */
    private int permissionRequestCode;

    /** Should the activity look for an index in the Intent? */
    private boolean useIntentIndex = true;
    /** Whether the wallpaper functionality is enabled */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    /** Share functionality is enabled */
    private boolean shareEnabled = true;

    /**
     * Because this is false, onCreateOptionsMenu removes the captions item, and captionsVisible
     * starts hidden unless a saved state says otherwise.
     */
    private boolean captionsDefault = false;
    /**
     * Assigned in onCreate before the adapter is attached, so each fragment built by getItem
     * receives the cache obtained there.
     */
    private ImageCache imageCache;
    /**
     * Shared caption flag: passed to new fragments, applied on page scroll and selection, flipped
     * by the captions menu item and kept across recreation.
     */
    private boolean captionsVisible = captionsDefault;

    /**
     * BroadcastReceiver used for receiving notifications of wallpaper changes
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /** Indicates whether a just wallpaper change is pending broadcast receipt */
    private boolean wallpaperPending = false;

    /**
     * Adapter for handling the instantiation and destruction of {@link PhotoViewerFragment} objects
     * that are used as pages in the {@link #viewPager} ViewPager.
     *
     * @see android.support.v4.view.PagerAdapter
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a page position to a weak reference to its fragment, so the caption toggle can
         * reach pages that are still alive without holding destroyed pages in memory.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final int getCount() {
            // The page count is the length of the file array; getItem indexes the title and
            // caption arrays by the same position, so they need at least as many entries.
            String[] array = Gallery56686_Content.this.getResources().getStringArray(R.array.Gallery56686_photo_files);
            return array.length;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The base adapter either hands back the fragment already held for this position or
            // builds one through getItem.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;

                // Any older reference for the same position is cleared before it is replaced, so
                // the map keeps one current entry per position.
                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }

                fragmentRefs.put(position, new WeakReference<>(fragment));
            }
            return object;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // Clearing the reference makes get() return null, so the caption loop in
            // onOptionsItemSelected skips this page; the map entry itself is kept.
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public final Fragment getItem(int position) {
            String fileList[] = null;
            String titleList[] = null;
            String captionList[] = null;

            // The page is built from the same index in all three arrays.
            Resources res = Gallery56686_Content.this.getResources();
            if (res != null) {
                fileList = res.getStringArray(R.array.Gallery56686_photo_files);
                titleList = res.getStringArray(R.array.Gallery56686_photo_titles);
                captionList = res.getStringArray(R.array.Gallery56686_photo_captions);
            }

            // Null is returned when the resources or any of the arrays are unavailable.
            if (res == null || fileList == null || titleList == null || captionList == null) {
                return null;
            }

            // The file name is prefixed with the asset folder, the same prefix getPhotoPath uses,
            // so the fragment and the share or wallpaper actions refer to the same asset.
            return PhotoViewerFragment.newInstance("Gallery56686/gallery_451551_492409_56686/" + fileList[position], titleList[position],
                    captionList[position], captionsVisible, imageCache);
        }
    }

    /*
     * Copies an Asset to a specified file.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File dst)
            throws IOException {
        // Both streams start as null so the finally block closes only those that were actually
        // opened.
        InputStream in = null;
        OutputStream out = null;
        try {
            // Each read fills at most 8192 bytes, and only bytesRead bytes are written, so the
            // last partial chunk is copied exactly.
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(descriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dst));

            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The error is printed and rethrown so that copyPhotoToGallery can delete the
            // incomplete destination file.
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                // Closing the buffered output flushes its remaining bytes to the file; an
                // IOException from either close is printed and rethrown like a copy failure.
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /*
     * Returns the unique filename.
     */
    private static String uniqueFileUri(String fileDir, String fileName, String ext) {
        // Tries name+ext first, then name1+ext, name2+ext and so on; for example, if wallpaper.jpg
        // and wallpaper1.jpg exist, the loop stops at i = 2 and wallpaper2.jpg is used.
        final String dir = fileDir;
        File f = new File(dir, fileName + ext);
        int i = 0;
        while (f.exists()) {
            i++;
            f = new File(dir, fileName + i + ext);
        }
        return "file://" + fileDir + File.separator + f.getName();
    }

    /*
     * This method creates a copy of the file in the Pictures gallery.
     *
     * @return The Uri to the file in the Pictures gallery.
     */
    private Uri copyPhotoToGallery(int itemPosition, boolean isWallpaper) {
        // getPhotoPath returns an empty string for an out-of-range position or a blank array
        // entry, and no copy is made then.
        String photoPath = getPhotoPath(itemPosition);
        if (photoPath.isEmpty()) {
            return null;
        }

        Uri src = Uri.parse(photoPath);
        if (src == null) {
            return null;
        }

        // For a path ending in "photo.png" the last segment is "photo.png" and ext is ".png"; a
        // name without a dot gives an empty extension.
        String filename = src.getLastPathSegment();
        String ext = filename.lastIndexOf(".") < 0 ? "" : filename.substring(filename.lastIndexOf("."));

        // Wallpaper copies replace the base name with "wallpaper" but keep the original extension,
        // so repeated copies become wallpaper.png, wallpaper1.png and so on; an empty name becomes
        // wallpaper.jpg, and a non-wallpaper copy with an empty name becomes image.jpg.
        if (isWallpaper) {
            if (filename != null && !"".equals(filename)) {
                ext = filename.lastIndexOf(".") < 0 ? "" : filename.substring(filename.lastIndexOf("."));
                filename = "wallpaper";
            } else {
                filename = "wallpaper";
                ext = ".jpg";
            }
        } else {
            if (filename == null || "".equals(filename)) {
                filename = "image";
                ext = ".jpg";
            }
        }

        File dstParent;
        // From API 8 the public Pictures directory is used; older versions build the Pictures path
        // under the external storage root by hand, with the same subfolder name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            dstParent = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    File.separator + "Bhagavad Gita Gallery");
        } else {
            dstParent = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator +
                    "Bhagavad Gita Gallery");
        }

        // The mkdirs result is not checked. If the folder is missing, opening the output stream
        // throws and the IOException below is printed.
        if (!dstParent.exists()) {
            dstParent.mkdirs();
        }

        // dst and dstFile stay null when no path could be formed, and then nothing is copied and
        // null is returned.
        Uri dst = null;
        File dstFile = null;
        String parentDir = dstParent.getAbsolutePath();
        if (parentDir != null) {
            String fileUri = uniqueFileUri(parentDir, filename, ext);
            if (fileUri != null) {
                dst = Uri.parse(fileUri);
            }
            if (dst != null) {
                dstFile = new File(dst.getPath());
            }
        }

        if (dstFile != null) {
            try {
                // openFd throws an IOException for assets stored compressed in the package, and
                // that case falls into the catch below.
                AssetFileDescriptor descriptor = this.getResources().getAssets().openFd(photoPath);
                copyAssetToFile(descriptor, dstFile);
                // The scan broadcast asks the media scanner to index the new file so that other
                // apps and the media store can see it.
                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dst);
                sendBroadcast(scanFileIntent);
            } catch (IOException e) {
                // On failure the partial destination file is deleted, while dst is still returned
                // to the caller.
                e.printStackTrace();
                dstFile.delete();
            }
        }
        return dst;
    }

    /*
     * Checks and requests for access to the storage permission
     */
    private void checkStoragePermission() {
        // Request code 2 is the one that onRequestPermissionsResult matches.
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial a dialog explains the request; OK asks again, and Cancel
            // closes it so the wallpaper action is dropped.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener retryAction = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery56686_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, retryAction)
                        .setNegativeButton(android.R.string.cancel, retryAction).create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // With the permission already granted, the current page is set as wallpaper at once.
            setPhotoAs(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 2: {

                // Only the first result is checked because one permission was requested; an empty
                // array, as for a cancelled request, or a denial ends the flow without a message.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setPhotoAs(viewPager.getCurrentItem());
                }
                break;
            }
            default:
                // Other request codes go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /*
     * Creates the share intent to another app.
     *
     * @param itemPosition The item index
     * @return The share intent.
     */
    private Intent createShareIntent(int itemPosition) {
        // Returns null when sharing is off or the position has no photo path; otherwise it returns
        // a chooser wrapping an ACTION_SEND intent.
        if (!shareEnabled) {
            // there should never be any in this case
            return null;
        } else {
            if (shareEnabled) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                String photoPath = getPhotoPath(itemPosition);
                if (!photoPath.isEmpty()) {
                    // The stream URI is the provider authority with the asset path appended, so
                    // the receiving app reads the photo through that content provider; the type is
                    // always image/jpeg, whatever the file extension.
                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                            Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + photoPath));
                } else {
                    shareIntent = null;
                }

                if (shareIntent != null) {
                    // Wrapping the intent in a chooser shows the app picker with the share_using
                    // title each time.
                    shareIntent =
                            Intent.createChooser(shareIntent, getString(R.string.share_using));
                }

                return shareIntent;
            }
        }

        return null;
    }

    /*
     * Get the photo file path for item
     *
     * @param itemPosition The photo item position
     * @return The photo file path
     */
    private String getPhotoPath(int itemPosition) {
        String[] fileList = this.getResources().getStringArray(R.array.Gallery56686_photo_files);
        String photoFile = "";

        // Positions outside the array and blank entries give an empty string, which the callers
        // treat as "no photo".
        if (itemPosition >= 0 && itemPosition < fileList.length) {
            photoFile = fileList[itemPosition];
            if (!photoFile.isEmpty()) {
                photoFile = "Gallery56686/gallery_451551_492409_56686/"
                        + photoFile;
            }
        }

        return photoFile;
    }
    
    /**
     * Sets the image as wallpaper directly on lower API levels, otherwise offers it through a chooser.
     */
    private void setPhotoAs(int itemPosition) {
        // On Gingerbread and later, or when WallpaperHelper reports set-as support, the photo is
        // copied and offered through an ACTION_ATTACH_DATA chooser; otherwise the asset is
        // streamed straight into WallpaperManager.
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ||
                    WallpaperHelper.supportsSetAs()) {
                if (wallpaperEnabled) {
                    String photoPath = getPhotoPath(itemPosition);
                    if (!photoPath.isEmpty()) {
                        // wallpaperEnabled is true on this path, so the copy gets the "wallpaper"
                        // base name.
                        Uri imageUri = copyPhotoToGallery(itemPosition, wallpaperEnabled);
                        File photoFile = new File(imageUri.getPath());

                        // Look up the copied file in the media store, registering it if missing
                        Uri contentUri = null;
                        String path = photoFile.getAbsolutePath();
                        // Looks for a media store row whose DATA column equals the copy's absolute
                        // path; a match with _ID 42, for example, gives EXTERNAL_CONTENT_URI with
                        // "42" appended.
                        Cursor cursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[]{Media._ID}, Media.DATA + "=? ", new String[]{path}, null);
                        if (cursor != null && cursor.moveToFirst()) {
                                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                                contentUri = Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (photoFile.exists()) {
                            // When no row exists but the file does, a new row holding only the
                            // path is inserted; if neither holds, contentUri stays null and
                            // nothing further happens.
                            ContentValues values = new ContentValues();
                            values.put(Media.DATA, path);
                            contentUri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (contentUri != null) {
                            // ACTION_ATTACH_DATA offers the image to apps that accept it as a
                            // wallpaper or similar; the grant flags let the chosen app open the
                            // content URI, and NEW_TASK is added to the chooser intent.
                            Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            setAsIntent.setDataAndType(contentUri, "image/*");
                            setAsIntent.putExtra("mimeType", "image/*");
                            setAsIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            setAsIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                            setAsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            // Two events are logged: one labelled with the asset path and one
                            // without a label.
                            Analytics.trackEvent("Photo", "Set picture as", photoPath);
                            Analytics.trackEvent("Photo", "Set picture as");
                            try {
                                startActivity(setAsIntent);
                            } catch (ActivityNotFoundException anve) {
                                // If no activity can take the chooser, the system wallpaper picker
                                // is opened when it exists; otherwise the asset is written
                                // directly as the wallpaper.
                                if (WallpaperHelper.hasWallpaperPicker()) {
                                    WallpaperHelper.openWallpaperPicker(this);
                                } else {
                                    try {
                                        // Fall back on old wallpaper method
                                        if (!photoPath.isEmpty()) {
                                            try {
                                                // The flag is set before setStream so that
                                                // WallpaperReceiver shows the success toast for the
                                                // resulting change; it is reset on failure so that a
                                                // later, unrelated change gets no toast.
                                                wallpaperPending = true;
                                                try (InputStream is = this.getResources().getAssets().open(photoPath)) {
                                                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                                    wallpaperManager.setStream(is);
                                                }
                                                getActivityTitleForAnalytics();
                                                Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
                                                Analytics.trackEvent("Photo", "Set as wallpaper");
                                            } catch (IOException e) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException npe) {
                                        // Nothing more to try
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Call old wallpaper setting method
                String photoPath = getPhotoPath(itemPosition);
                // Same direct-stream route as the fallback above, used on devices that do not take
                // the chooser path.
                if (!photoPath.isEmpty()) {
                    try {
                        wallpaperPending = true;
                        try (InputStream is = this.getResources().getAssets().open(photoPath)) {
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                            wallpaperManager.setStream(is);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
                        Analytics.trackEvent("Photo", "Set as wallpaper");
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Apply the caption state for the given {@link PhotoViewerFragment}.
     */
    private void applyCaptionState(int index, boolean visible, boolean animate) {
        // Out-of-range indexes, such as position + 1 on the last page, are ignored;
        // instantiateItem returns the live fragment or builds one, and it also refreshes its
        // fragmentRefs entry.
        if (index >= 0 && index < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(
                    viewPager, index);
            if (fragment != null) {
                fragment.setCaptionVisible(visible, animate);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery56686_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /*
     * Replaces the unpinned detail styles with their pinned variants.
     * @return The resource id of the style to be applied.
     */
    @Override
    protected int getDetailOverridesResId() {
        // For example, DetailOverrides_UnpinnedNoImage becomes DetailOverrides_PinnedNoImage; any
        // other id is returned unchanged.
        int id = super.getDetailOverridesResId();
        if (id == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            id = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (id == R.style.DetailOverrides_UnpinnedNoImage) {
            id = R.style.DetailOverrides_PinnedNoImage;
        }
        return id;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper shared by all instances.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemPosition = viewPager.getCurrentItem();
        // The wallpaper group goes through the permission check first, the captions group only
        // consumes the event, and share starts the chooser only when an intent was built.
        if (itemPosition != -1) {
            switch (menuItem.getGroupId()) {
                case CONTEXT_GROUP_WALLPAPER:
                    if (wallpaperEnabled) {
                        checkStoragePermission();
                    }
                    return true;
                case CONTEXT_GROUP_CAPTIONS:
                    return true;
                case CONTEXT_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(itemPosition);
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        // Groups that match no case, and a page index of -1, go to the superclass.
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setToolbarTitle(R.string.Gallery56686_activity_title);

        if (savedState != null) {
            // Falls back to true when the key is missing from the saved bundle, whereas a fresh
            // start uses captionsDefault.
            captionsVisible = savedState.getBoolean(KEY_CAPTIONS_STATE, true);
        }

        imageCache = ImageCache.getInstance(this);

        // Registered here and unregistered in onDestroy, so the receiver lives as long as this
        // activity.
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        // Create an adapter for the View
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.pager);
        // 16 dp is converted to pixels for the gap between pages; at a density of 2.0 this gives
        // 32 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f,
                getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(pagerAdapter);
        // The activity itself receives the page callbacks, which keep the captions in step.
        viewPager.setOnPageChangeListener(this);

        // Set the initial page as defined in the Intent.
        if (useIntentIndex) {
            int initialIndex = -1;
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // The "index_position" extra picks the starting page without a scroll animation;
                // when it is missing or -1 the pager stays on page 0.
                initialIndex = bundle.getInt("index_position", -1);
            }
            if (initialIndex != -1) {
                viewPager.setCurrentItem(initialIndex, false);
            }
        }

        View adView = findViewById(R.id.contentAdLayout);
        int adType = AdConfig.adType;
        // Ads are loaded through AdManager both here and in onDelayedAdLoad.
        AdManager.loadAds();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Items are added only for enabled features, and their group id selects the branch taken
        // in onContextItemSelected.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(CONTEXT_GROUP_WALLPAPER, 0, 0,
                    R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_GROUP_SHARE, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // Items for disabled features are removed from the inflated menu, while the share item
            // is added in code with an icon and is always shown as an action.
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        MenuItem shareItem = null;
        if (shareEnabled) {
            shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        View adView = findViewById(R.id.contentAdLayout);
        int adType = AdConfig.adType;
        AdManager.loadAds();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.set_as_wallpaper:
                checkStoragePermission();
                return true;
            case R.id.captions:
                // The flag is flipped, the current page animates, and the other pages still alive
                // through their weak references change without animation; pages created later take
                // the flag from getItem.
                captionsVisible = !captionsVisible;
                int currentIndex = viewPager.getCurrentItem();
                applyCaptionState(currentIndex, captionsVisible, true);
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    Fragment fragment = null;
                    WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                    if (ref != null) {
                        fragment = ref.get();
                    }
                    PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
                    if (i != currentIndex && photoFragment != null) {
                        photoFragment.setCaptionVisible(captionsVisible, false);
                    }
                }
                return true;
            case R.id.share:
                // Shares the page that is on screen when the item is chosen.
                Intent shareIntent = createShareIntent(viewPager.getCurrentItem());
                startActivity(shareIntent);
                return true;
            default:
                break;

        }
        return super.onOptionsItemSelected(menuItem);
    }

    // Page scroll state changes are not used.
    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    // Page scrolled: update the captions of the current and the next page.
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While scrolling, both the current page and the next page coming into view get the
        // current caption state, so a page sliding in already matches it.
        applyCaptionState(position, captionsVisible, false);
        applyCaptionState(position + 1, captionsVisible, false);
    }

    // Page selected.
    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's activeView when a new page is selected, then applies the caption
        // state to that page.
        viewPager.activeView = null;
        applyCaptionState(position, captionsVisible, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Reads the flag before super restores the fragments, with true as the default when
            // the key is missing.
            captionsVisible = savedInstanceState.getBoolean(KEY_CAPTIONS_STATE, true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Stores the caption flag so that recreation after a rotation keeps the user's choice.
            outState.putBoolean(KEY_CAPTIONS_STATE, captionsVisible);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The photo_main layout must contain R.id.pager, because onCreate looks the pager up by
        // that id.
        setContentView(R.layout.photo_main);
    }

    /**
     * BroadcastReceiver used to indicate when the wallpaper update has completed.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A toast appears only while this activity has a pending wallpaper change; the flag is
            // then cleared, so each change gives one toast and changes made elsewhere give none.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

}
