/*
 * Shows the bundled asset images as a swipeable full-screen gallery, one page per entry of the
 * photo file array, with optional captions, sharing and set-as-wallpaper. The pager adapter builds
 * each PhotoViewerFragment from three parallel string arrays and keeps weak references to live
 * pages, so caption toggles and page-change callbacks can push the shared captionsVisible flag
 * into them. Setting a wallpaper first checks the storage write permission. It then copies the
 * asset into a public pictures subfolder, finds or inserts its media-store row, and offers it to a
 * "set as" chooser. If no chooser is found, it falls back to the wallpaper picker or to
 * WallpaperManager directly. A wallpaper-changed receiver, live from onCreate to onDestroy, shows
 * a success toast only while wallpaperPending is set by a direct set.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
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

public class Gallery56711_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Shared by every instance of this activity and used only to decide whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * onCreate declares a local with the same name, so nothing in this class assigns this field
     * and it stays -1.
     */
    int selectedPosition = -1;

    /**
     * Set to 2 by requestStoragePermission; onRequestPermissionsResult only handles request code
     * 2.
     */
    private int permissionRequestCode;
    /**
     * Computed once at construction from the device capability check; it controls the wallpaper
     * menu items and lets setAsWallpaper return early.
     */
    private boolean useIntentIndex = true;    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    private boolean captionsDefault = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives broadcasts while
     * the activity exists.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set just before a direct WallpaperManager call and cleared on failure or by the receiver, so
     * a wallpaper change made elsewhere produces no toast.
     */
    private boolean wallpaperPending = false;
    private boolean captionsVisible = captionsDefault;

    /**
     * Obtained in onCreate before the adapter is attached, so every fragment built in getItem
     * receives a non-null cache.
     */
    private ImageCache imageCache = null;

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery56711_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected int getDetailOverridesResId() {
        // Maps each unpinned detail style to its pinned counterpart; any other style id passes
        // through unchanged.
        int detailOverrides = super.getDetailOverridesResId();
        if (detailOverrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverrides = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (detailOverrides == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverrides =  R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverrides;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery56711_activity_title);

        // Restore whether or not captions should be visible.
        captionsVisible = (savedInstanceState != null)
            ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;

        imageCache = ImageCache.getInstance(this);

        // Register for a broadcast event when the wallpaper is changed.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        // Create the adapter that will return a fragment for each photo.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        pager = findViewById(R.id.pager);

        // Converts 16dp to pixels for the gap between pages; at a display density of 2.0 this
        // gives a 32 pixel margin.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // Registering this activity as the listener keeps each page's caption state in step with
        // paging.
        pager.setOnPageChangeListener(this);

        // The launching intent's "index_position" extra picks the first page and jumps there
        // without animation; a missing extra or -1 leaves the pager on page 0.
        if (useIntentIndex) {
            int selectedPosition = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                selectedPosition = extras.getInt("index_position", -1);
            }

            if (selectedPosition != -1)
                pager.setCurrentItem(selectedPosition, false);
        }

        // Set up ad content.
        View contentAdView = findViewById(R.id.contentAdLayout);
        int adType = AdConfig.adType;

        // onDelayedAdLoad repeats this same ad setup after the base class finishes its delayed
        // load.
        AdManager.loadAds();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set up ad content.
        View contentAdView = findViewById(R.id.contentAdLayout);
        int adType = AdConfig.adType;

        AdManager.loadAds();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; without it the receiver would stay registered
        // after the activity is gone.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Uses the same key and the same true default as onCreate, so both restore paths
            // agree.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Writes the flag under the "CaptionState" key read back by onCreate and
            // onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsVisible);
        }
    }

    /**
     * Builds the asset-relative path by prefixing the fixed gallery folder to the file entry at
     * the position. Returns "" when the position is outside the array or the entry is empty, and
     * callers test for "" to mean there is no photo. For example, an entry "a.jpg" gives
     * "Gallery56711/gallery_451551_492409_56711/a.jpg".
     */
    private String getPhotoPath(int position) {
        String resultPath = "";
        Resources res = getResources();
        String[] photo_files = res.getStringArray(R.array.Gallery56711_photo_files);

        if (position >= 0 && position < photo_files.length) {
            if (!photo_files[position].isEmpty()) {
                String folder = "Gallery56711/gallery_451551_492409_56711/";
                resultPath = folder + photo_files[position];
            }
        }

        return resultPath;
    }

    private Uri exportPhotoToStorage(int position, boolean forWallpaper) {
        Uri finalUri = null;
        File destinationFile = null;
        String resultExtension = "";
        String srcPath = getPhotoPath(position);
        if (srcPath == "")
            return finalUri;

        Uri srcUri = Uri.parse(srcPath);
        if (srcUri != null) {
            String fileName = srcUri.getLastPathSegment();

            // Use the last path segment for the file name and extension.
            resultExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
            // For a wallpaper the base name becomes "wallpaper" and the extension is kept, so
            // "sunset.png" is saved as "wallpaper.png", or "wallpaper1.png" if that name is taken.
            if (forWallpaper) {
                if (fileName == null || "".equals(fileName)) {
                    fileName = "wallpaper";
                    resultExtension = ".jpg";
                }
                else {
                    resultExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
                    fileName = "wallpaper";
                }
            }
            else {
                // When not exporting for a wallpaper, the asset's own name is kept, and only an
                // empty name falls back to "image" with ".jpg".
                if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    resultExtension = ".jpg";
                }
            }

            // Copy the image into the public pictures folder.
            File defaultStorageLocation;
            // API level 8 and above ask Environment for the public pictures directory; older
            // builds join the external storage root and "Pictures" by hand. Both lead to the same
            // fixed subfolder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                defaultStorageLocation = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),  File.separator + "Bhagavad Gita Gallery");
            }
            else {
                defaultStorageLocation = new File(
                    Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
            }
            if (!defaultStorageLocation.exists())
                defaultStorageLocation.mkdirs();

            String tempUrl = defaultStorageLocation.getAbsolutePath();
            if (tempUrl != null)
                tempUrl = uniqueFileUrl(tempUrl, fileName, resultExtension);
            if (tempUrl != null) {
                finalUri = Uri.parse(tempUrl);
                if (finalUri != null)
                    destinationFile = new File(finalUri.getPath());
            }

            if (destinationFile != null) {
                try {
                    // The scan broadcast comes only after a successful copy, so the media store
                    // indexes a complete file.
                    copyAsset(getResources().getAssets().openFd(srcPath), destinationFile);
                    sendBroadcast(new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, finalUri));
                }
                catch (IOException e) {
                    e.printStackTrace();
                    destinationFile.delete();
                }
            }
        }

        return finalUri;
    }

    /**
     * Tries the bare name first, then appends 1, 2, 3 and so on before the extension until no file
     * with that name exists in the directory. For example, with wallpaper.jpg and wallpaper1.jpg
     * present it picks wallpaper2.jpg. The check and the later write are separate steps.
     */
    private static String uniqueFileUrl(String destinationDirectory, String fileName, String extension) {
        String fullName = fileName + extension;
        File outFile = new File(destinationDirectory, fullName);
        for (int i = 1; outFile.exists() ; ++i) {
            fullName = fileName + i + extension;
            outFile = new File(destinationDirectory, fullName);
        }

        return ("file://" + destinationDirectory + File.separator + fullName);
    }

    /**
     * Streams the asset into the destination file in 8 KB chunks and closes both streams in the
     * finally block. An IOException from reading, writing or closing is logged and rethrown, which
     * is how exportPhotoToStorage learns to delete the file.
     */
    private static void copyAsset(AssetFileDescriptor srcFd, File destFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(srcFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    // Builds the options menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        // Remove item from overflow menu if not used.
        if (menu != null) {
            // The captions item stays only when captionsDefault is true, and the wallpaper item
            // only when the device supports wallpapers.
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        //Add share menu item to action bar if share is enabled.
        MenuItem shareItem = null;
        // Share is added in code rather than inflated so it can always appear as a toolbar action
        // with its own icon.
        if (shareEnabled) {
            shareItem = menu.add(0, R.id.share, 0,
                    R.string.options_menu_share);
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

    // Handle item selection.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.captions:
            // Toggle the captions checkbox and set the caption status
            // for all images.
            captionsVisible = !captionsVisible;

            // Get the current position.
            int currentPosition = pager.getCurrentItem();

            // Show/hide captions for the current fragment, animated
            // to show the transition.
            refreshFragment(currentPosition, captionsVisible, true);

            // And also show or hide captions for all of the other
            // fragments that have been instantiated and are
            // currently active.
            for (int i = 0; i != pagerAdapter.getCount(); ++i) {
                PhotoViewerFragment fragment =
                    (PhotoViewerFragment) pagerAdapter.getFragment(i);
                if (i != currentPosition && fragment != null) {
                    fragment.setCaptionVisible(captionsVisible, false);
                }
            }

            return true;

        case R.id.set_as_wallpaper:
            // The wallpaper is set only after the write-permission check, either at once or from
            // onRequestPermissionsResult.
            requestStoragePermission();
            return true;

        case R.id.share:
            startActivity(createShareIntent(pager.getCurrentItem()));
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    // Create the context menu for the photo.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    // Handles context menu item selections.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items are told apart by group id: 1 is wallpaper and 3 is share, while 2 is
        // consumed with no action.
        int currentPosition = pager.getCurrentItem();
        if (currentPosition == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
        case 1:
            if (wallpaperEnabled) {
                requestStoragePermission();
            }
            return true;

        case 2:
            return true;

        case 3:
            if (shareEnabled) {
                Intent intent = createShareIntent(currentPosition);
                if (intent != null)
                    startActivity(intent);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Wraps an ACTION_SEND intent of type image/jpeg in a chooser. The stream points at the asset
     * path under the app's content provider authority, so no copy to storage is needed. Returns
     * null when sharing is off or the position has no photo.
     */
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;

        // Only create the intent if sharing is enabled.
        if (shareEnabled)
        {
            if (shareEnabled) {
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                String path = getPhotoPath(position);
                if (path != "") {
                    // Share the asset through the app's content provider.
                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                        Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + path));
                }
                else {
                    shareIntent = null;
                }
            }

            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent,
                    getString(R.string.share_using));
            }
        }

        return shareIntent;
    }

    private void requestStoragePermission() {
        permissionRequestCode = 2;
        // If the permission is already granted, the current page is set as wallpaper at once.
        // Otherwise a rationale dialog is shown when the system asks for one, and its OK button
        // starts the request. In every other case the request starts directly, and the answer
        // arrives in onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Gallery56711_Content.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery56711_Content.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String alertText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Gallery56711_Content.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        }
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(Gallery56711_Content.this)
                        .setMessage(alertText)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(Gallery56711_Content.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 2:
            // An empty grantResults array, as when the request is interrupted, counts as a denial;
            // a denial does nothing and shows no message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsWallpaper(pager.getCurrentItem());
            }
            return;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Sets current image as wallpaper.
    private void setAsWallpaper(int position) {
        if (!wallpaperEnabled) {
            return;
        }

        // Below API level 9 the wallpaper is set directly through the WallpaperManager;
        // otherwise the image is handed to a "set as" chooser.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsSetAs()) {
            String path = getPhotoPath(position);
            if (path != "") {
                try {
                    // Marked pending before setStream so the wallpaper-changed broadcast that
                    // follows produces the success toast.
                    wallpaperPending = true;
                    try (InputStream is = getResources().getAssets().open(path)) {
                        WallpaperManager.getInstance(Gallery56711_Content.this)
                            .setStream(is);
                    }
                    getActivityTitleForAnalytics();
                    // Each wallpaper action logs two events: one labelled with the asset path and
                    // one without a label.
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", path);
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper");
                }
                catch (IOException e) {
                    wallpaperPending = false;
                    Toast.makeText(Gallery56711_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            if (wallpaperEnabled) {
                String path = getPhotoPath(position);
                if (path != "") {
                    // Get metadata about the image and insert it as an external file.
                    Uri newUri = exportPhotoToStorage(position, wallpaperEnabled);
                    File resultFile = new File(newUri.getPath());
                    String filePath = resultFile.getAbsolutePath();
                    Uri wallpaperUri = null;
                    // Looks up an existing media-store row whose DATA column equals the exported
                    // file's path and builds a content Uri from its _ID. If there is no row and
                    // the file exists, a new row is inserted instead, and the cursor is closed
                    // either way.
                    Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.Media._ID },
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[] {filePath}, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        wallpaperUri = Uri.withAppendedPath(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    }
                    else if (resultFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        wallpaperUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (wallpaperUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(wallpaperUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent(getActivityTypeForAnalytics(), "Set picture as", path);
                        Analytics.trackEvent(getActivityTypeForAnalytics(), "Set picture as");
                        try {
                            startActivity(chooserIntent);
                        }
                        catch (ActivityNotFoundException ex) {
                            // When no activity handles the chooser, the system wallpaper picker is
                            // opened if present; otherwise the asset is set directly, exactly as
                            // in the old-API branch.
                            if (WallpaperHelper.hasWallpaperPicker()) {
                                WallpaperHelper.openWallpaperPicker(this);
                                return;
                            }

                            // No chooser available; set the wallpaper directly instead.
                            try {
                                if (path != "") {
                                    wallpaperPending = true;
                                    try (InputStream is = getResources().getAssets().open(path)) {
                                        WallpaperManager.getInstance(Gallery56711_Content.this)
                                                        .setStream(is);
                                    }
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", path);
                                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper");
                                }
                            }
                            catch (IOException e) {
                                wallpaperPending = false;
                                Toast.makeText(Gallery56711_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                            catch (NullPointerException npe) {
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Ignored
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Refreshes both the current page and the next one, so the page sliding in already shows
        // the current caption state; refreshFragment ignores position + 1 past the last page.
        refreshFragment(position, this.captionsVisible, false);
        refreshFragment(position + 1, this.captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.activeView = null;
        refreshFragment(position, this.captionsVisible, false);
    }

    // Makes a fragment start showing or hiding captions.
    private void refreshFragment(int position, boolean newCaptionsVisible, boolean animated) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment frag =
                (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (frag != null) {
                frag.setCaptionVisible(newCaptionsVisible, animated);
            }
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    // Receives a broadcast notification when the wallpaper is set so that we can notify the
    // user through a Toast.
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to changes this activity started directly, and clears the flag so a
            // change shows one toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * A pager adapter that is backed by the image array specified in the
     * resources file.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        // Cache of the fragments in the pager.
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            PhotoViewerFragment fragment = null;
            Resources res = getResources();
            if (res != null) {
                String[] photo_files = res.getStringArray(R.array.Gallery56711_photo_files);
                String[] photo_titles = res.getStringArray(R.array.Gallery56711_photo_titles);
                String[] photo_captions = res.getStringArray(R.array.Gallery56711_photo_captions);
                if (photo_files != null && photo_titles != null && photo_captions != null) {
                	String folder = "Gallery56711/gallery_451551_492409_56711/";
                    String url = "";
                    String caption = "";
                    String title = "";
                    url = folder + photo_files[position];
                    title = photo_titles[position];
                    caption = photo_captions[position];
                    fragment = PhotoViewerFragment.newInstance(url, title, caption, captionsVisible, imageCache);
                }
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);
            if (page != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)page;
                // Clears any earlier reference for this position before storing the new fragment.
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public int getCount() {
            return getResources().getStringArray(
                R.array.Gallery56711_photo_files).length;
        }

        public Fragment getFragment(int position) {
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            // Returns null when the position was never instantiated, has been destroyed or has
            // been garbage collected.
            return (fragmentRef != null) ? fragmentRef.get() : null;
        }
    }
}
