/*
 * Pages through a fixed set of photos bundled as app assets and offers share, set-as-wallpaper and
 * caption toggling for the photo on screen. The list of photos comes from a string array resource.
 * PhotoPagerAdapter builds one PhotoViewerFragment per entry and keeps weak references to the live
 * pages, so caption visibility can be pushed to them as the user scrolls or toggles. Setting a
 * wallpaper first passes a storage-permission check, then either streams the asset straight into
 * WallpaperManager or copies it to public Pictures storage, registers it with MediaStore and
 * offers it through a chooser. A receiver registered in onCreate and unregistered in onDestroy
 * shows a success toast when a wallpaper change arrives while wallpaperPending is set.
 */
package com.prilezo.gallery;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.content.ContextCompat;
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

/**
 * Detail screen that pages through the photos listed in the Gallery56696_photo_files array, one
 * PhotoViewerFragment per page. It also handles share and set-as-wallpaper actions and acts as the
 * pager's page-change listener through onPageScrollStateChanged, onPageScrolled and onPageSelected.
 */
public class Gallery56696_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one helper is shared by every instance of this activity; here it is only used by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Kept in a field so the same instance that onCreate registers can be unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedIndex = -1;
    /**
     * Set to 2 by checkStoragePermission and passed to requestPermissions from the rationale
     * dialog; onRequestPermissionsResult matches on that same value.
     */
    private int permissionRequestCode;
    private ImageCache imageLoader = null;
    /**
     * Whether captions are shown. It is restored from saved state, or comes from captionsDefault
     * on a fresh start, and is handed to each fragment as pages are built or scrolled into view.
     */
    private boolean captionState;
    /**
     * Evaluated once when the activity is constructed. It hides the wallpaper menu items and gates
     * applyPhotoAs.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or once the receiver
     * has shown its toast, so wallpaper changes made elsewhere show no toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Serves both as the caption state on a fresh launch and as the switch that keeps the captions
     * menu item; with false, the item is removed.
     */
    private boolean captionsDefault = false;
    /**
     * When true, onCreate opens the page given by the index_position launch extra.
     */
    private boolean restorePositionEnabled = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery56696_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        int defaultResId = super.getDetailOverridesResId();
        // Maps the two unpinned detail styles to their pinned counterparts; any other style id is
        // returned unchanged.
        if (defaultResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (defaultResId == R.style.DetailOverrides_UnpinnedNoImage) {
            return R.style.DetailOverrides_PinnedNoImage;
        }
        return defaultResId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = pager.getCurrentItem();
        if (position != -1) {
            // Group ids match the ones onCreateContextMenu assigns: 1 for wallpaper and 3 for
            // share. Group 2 is consumed with no action, and any other group falls through to the
            // superclass.
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // The wallpaper is not applied here; the permission check calls
                        // applyPhotoAs itself once storage access is available.
                        checkStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = createShareIntent(position);
                        // createShareIntent returns null when sharing is off or the page has no
                        // file, in which case nothing is started.
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery56696_activity_title);
        // On recreation the saved flag wins, defaulting to true if the key is absent; on first
        // launch captionsDefault (false) is used.
        captionState = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
        imageLoader = ImageCache.getInstance(this);

        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must stay paired with unregisterReceiver in onDestroy, or the receiver outlives the
        // activity.
        registerReceiver(wallpaperReceiver, wallpaperFilter);
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        // Converts 16dp to pixels for the current screen; for example, a density of 2.0 gives a
        // 32px gap between pages.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // The activity receives page events itself so that captions stay in sync as neighbouring
        // pages scroll into view.
        pager.setOnPageChangeListener(this);
        if (restorePositionEnabled) {
            Bundle bundle = getIntent().getExtras();
            // A missing extra and the value -1 are treated alike and leave the pager on page 0.
            // Passing false to setCurrentItem jumps to the page without animating.
            int position = (bundle != null) ? bundle.getInt("index_position", -1) : -1;
            if (position != -1) {
                pager.setCurrentItem(position, false);
            }
        }
        View contentAdLayout = findViewById(R.id.contentAdLayout);
        int adType = AdConfig.adType;  // AD CODE
        // Ads are requested here at creation and again in onDelayedAdLoad.
        AdManager.loadAds();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View source, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, source, info);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // Every item has item id 0, so the group id is the only key onContextItemSelected can
            // dispatch on.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // With captionsDefault false the captions toggle is removed, so the captions branch in
            // onOptionsItemSelected is only reachable when it is true.
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareEnabled) {
            // The share action is added in code rather than from the menu resource and pinned to
            // the toolbar with its icon.
            MenuItem shareMI = menu.add(Menu.NONE, R.id.share, 0, R.string.options_menu_share);
            if (shareMI != null) {
                shareMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMI != null) {
                    shareMI.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMI.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        View contentAdLayout = findViewById(R.id.contentAdLayout);
        int adType = AdConfig.adType;
        AdManager.loadAds();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @SuppressLint({"NewApi"})
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // No wallpaperEnabled check is needed here because onCreateOptionsMenu removes this item
        // when wallpapers are disabled.
        if (id == R.id.set_as_wallpaper) {
            checkStoragePermission();
        } else if (id == R.id.share) {
            int position = pager.getCurrentItem();
            startActivity(createShareIntent(position));
        } else if (id == R.id.captions) {
            captionState = !captionState;
            int currentIndex = pager.getCurrentItem();
            // The visible page animates its caption change, while every other live page is
            // switched without animation. Pages whose weak reference is gone are skipped; they
            // pick up captionState when getItem rebuilds them or when a scroll refreshes them.
            refreshFragment(currentIndex, captionState, true);
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.getRegisteredFragment(i);
                if (i != currentIndex && fragment != null) {
                    fragment.setCaptionVisible(captionState, false);
                }
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2, set by checkStoragePermission, is handled. The wallpaper is applied to
        // whichever page is current when the answer arrives.
        switch (requestCode) {
            case 2: {
                // An empty grantResults array, as when the request is interrupted, is treated the
                // same as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyPhotoAs(pager.getCurrentItem());
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @SuppressLint({"NewApi"})
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Uses the same key and default of true as onCreate and onSaveInstanceState.
            captionState = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressLint({"NewApi"})
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // This key must match the one read in onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionState);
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
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        // During a drag, both the page at position and the page to its right are on screen, so
        // both receive the caption state. refreshFragment ignores position + 1 when it is past the
        // last page.
        refreshFragment(position, captionState, false);
        refreshFragment(position + 1, captionState, false);
    }

    @Override
    public final void onPageSelected(int position) {
        // The custom pager's activeView is cleared on every selection before the newly selected
        // page is given the caption state without animation.
        pager.activeView = null;
        refreshFragment(position, captionState, false);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Gates applyPhotoAs behind WRITE_EXTERNAL_STORAGE. If the permission is already granted, the
     * current page is applied at once; otherwise a rationale dialog or a direct request is shown,
     * and the answer arrives in onRequestPermissionsResult with code 2.
     */
    private void checkStoragePermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without choosing not to be asked
            // again; the dialog then explains why file access is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Cancelling drops the request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery56696_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                return;
                        }
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .create()
                        .show();

            } else {

                // The literal 2 here equals the permissionRequestCode set at the top of this
                // method.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            }
        } else {
            applyPhotoAs(pager.getCurrentItem());
        }

    }

    private Uri exportPhoto(int position, boolean forWallpaper) {
        Uri result;
        String assetPath = getPhotoPath(position);
        if (assetPath != "") {
            Uri sourceUri = Uri.parse(assetPath);
            File destFile = null;
            if (sourceUri != null) {
                String fileName = sourceUri.getLastPathSegment();
                // The extension keeps its leading dot, and a name with no dot gives an empty
                // extension; for example, "a.b.jpg" yields ".jpg".
                String fileExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
                if (forWallpaper) {
                    if ((fileName != null) && (!"".equals(fileName))) {
                        fileExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                } else {
                    if ((fileName == null) || ("".equals(fileName))) {
                        fileName = "image";
                        fileExtension = ".jpg";
                    }
                }
                File dir = null;
                // The public Pictures directory API is used from Froyo on; older devices build the
                // same location by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "" +
                            "Bhagavad Gita Gallery");
                } else {
                    dir = new File(Environment.getExternalStorageDirectory() + File.separator + "" +
                            "Pictures" + File.separator + "Bhagavad Gita Gallery");
                }
                if (!dir.exists()) {
                    // Creates the folder and any missing parent folders on the first export.
                    dir.mkdirs();
                }
                String destPath = dir.getAbsolutePath();
                String destUri = null;
                if (destPath != null) {
                    // Picks a name not yet used in the folder, so earlier exports are never
                    // overwritten.
                    destUri = uniqueFileUri(destPath, fileName, fileExtension);
                }
                if (destUri != null) {
                    result = Uri.parse(destUri);
                    if (result != null) {
                        destFile = new File(result.getPath());
                    }
                } else {
                    result = null;
                }
                if (destFile != null) {
                    try {
                        // openFd only works for assets stored uncompressed in the package;
                        // otherwise it throws an IOException, which is handled below.
                        AssetFileDescriptor descriptor = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(descriptor, destFile);
                        // The media scanner broadcast lets MediaStore and gallery apps see the new
                        // file.
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result);
                        sendBroadcast(scanIntent);
                    } catch (IOException pue) {
                        pue.printStackTrace();
                        destFile.delete();
                    }
                }
                return result;
            }
        }
        return null;
    }

    private static String uniqueFileUri(String directoryPath, String fileName, String fileExtension) {
        String result = fileName + fileExtension;
        int index = 0;
        File newFile = new File(directoryPath, result);
        while (newFile.exists()) {
            index++;
            result = fileName + index + fileExtension;
            newFile = new File(directoryPath, result);
        }
        return "file://" + directoryPath + File.separator + result;
    }

    /**
     * Streams the asset into the file in 8 KB chunks until read returns -1. On any error, both
     * streams are closed and the original throwable is rethrown; if closing fails, that
     * IOException is thrown instead.
     */
    private static void copyAssetToFile(AssetFileDescriptor source, File dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(source.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));
            while (true) {
                int len = in.read(buf);
                if (len == -1) {
                    break;
                } else {
                    out.write(buf, 0, len);
                }
            }
        } catch (Throwable e) {
            if (e instanceof IOException) {
                e.printStackTrace();
            }
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                throw e2;
            }
            throw e;
        }
        // On the normal path, input is closed first and then output. Closing the buffered output
        // flushes the last chunk to disk, so the file is complete only after this step.
        try {
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds an image/jpeg ACTION_SEND whose stream is a content URI formed by appending the asset
     * path to the FileAssetProvider authority, and wraps it in a chooser. No file is copied for
     * sharing. Returns null when sharing is off or getPhotoPath gives "" for the page.
     */
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;
        if (shareEnabled) {
            shareIntent = (!shareEnabled) ? null : new Intent(Intent.ACTION_SEND);
            if (shareEnabled) {
                shareIntent.setType("image/jpeg");
                String path = getPhotoPath(position);
                if (path != "") {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + path));
                } else {
                    shareIntent = null;
                }
            }
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    @SuppressLint({"NewApi"})
    private void applyPhotoAs(int position) {
        if (wallpaperEnabled) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsSetAs()) {
                String path = getPhotoPath(position);
                if (path != "") {
                    try {
                        // Set before setStream so that the WALLPAPER_CHANGED broadcast this causes
                        // shows the success toast; the catch resets it if the write fails.
                        wallpaperPending = true;
                        try (InputStream stream = getResources().getAssets().open(path)) {
                            WallpaperManager wm = WallpaperManager.getInstance(this);
                            wm.setStream(stream);
                        }
                        String activityTitle = getActivityTitleForAnalytics();
                        // Each success is tracked twice: once with the asset path as label and
                        // once without it.
                        Analytics.trackEvent("Photo", "Set as wallpaper", path);
                        Analytics.trackEvent("Photo", "Set as wallpaper");
                        return;
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                return;
            } else if (wallpaperEnabled) {
                String path = getPhotoPath(position);
                if (path != "") {
                    Uri imageUri = exportPhoto(position, wallpaperEnabled);
                    File f = new File(imageUri.getPath());
                    Uri uri = null;
                    String filePath = f.getAbsolutePath();
                    // Looks up the exported file's MediaStore row by its _data path. The scan
                    // requested in exportPhoto may not have finished yet, so when no row is found
                    // but the file exists, a row is inserted directly.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{filePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        // Builds the row's content URI by appending the id; for example, row 42
                        // gives the images media URI ending in /42.
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (f.exists()) {
                        ContentValues values = new ContentValues();
                        values.put("_data", filePath);
                        uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (uri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(uri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The read and write grants let the chosen app open the MediaStore URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // Adds NEW_TASK to the chooser so the chosen app starts in its own task.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        String activityTitle = getActivityTitleForAnalytics();
                        Analytics.trackEvent("Photo", "Set picture as", path);
                        Analytics.trackEvent("Photo", "Set picture as");
                        try {
                            startActivity(chooser);
                            return;
                        } catch (ActivityNotFoundException e2) {
                            // When no app handles ATTACH_DATA, the system wallpaper picker is
                            // tried first, and the asset is written directly only when no picker
                            // exists.
                            if (WallpaperHelper.hasWallpaperPicker()) {
                                WallpaperHelper.openWallpaperPicker(this);
                                return;
                            }
                            try {
                                if (path != "") {
                                    try {
                                        wallpaperPending = true;
                                        try (InputStream stream = getResources().getAssets().open(path)) {
                                            WallpaperManager wm = WallpaperManager.getInstance(this);
                                            wm.setStream(stream);
                                        }
                                        String activityTitle1 = getActivityTitleForAnalytics();
                                        Analytics.trackEvent("Photo", "Set as wallpaper", path);
                                        Analytics.trackEvent("Photo", "Set as wallpaper");
                                        return;
                                    } catch (IOException e3) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                                return;
                            } catch (NullPointerException e4) {
                                return;
                            }
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Positions outside the adapter's range are ignored, which lets callers pass position + 1 on
     * the last page. instantiateItem returns the existing fragment or creates one, and it
     * re-registers the weak reference as a side effect.
     */
    private void refreshFragment(final int position, final boolean state, final boolean animated) {
        if (position < 0 || position >= pagerAdapter.getCount()) {
            return;
        }
        PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
        if (fragment != null) {
            fragment.setCaptionVisible(state, animated);
        }
    }

    /**
     * Keeps a position-to-WeakReference map beside the state adapter's own fragment handling, so
     * the activity can reach live pages without keeping destroyed fragments alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs;

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentRefs = new HashMap();
        }

        /**
         * The reference is cleared but its map entry stays, so getRegisteredFragment returns null
         * for this position until it is instantiated again.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentRef = this.fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        // Returns the still-alive fragment registered for a page, if any.
        Fragment getRegisteredFragment(int position) {
            WeakReference<Fragment> fragmentRef = this.fragmentRefs.get(position);
            if (fragmentRef != null) {
                return fragmentRef.get();
            }
            return null;
        }

        public final int getCount() {
            // Re-read from resources on every call. The count is the length of the files array, so
            // the titles and captions arrays must be at least as long for getItem's indexing.
            return Gallery56696_Content.this.getResources().getStringArray(R.array.Gallery56696_photo_files).length;
        }

        public final Fragment getItem(int position) {
            Resources resources = Gallery56696_Content.this.getResources();
            if (resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery56696_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery56696_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery56696_photo_captions);
                if (!(files == null || titles == null)) {
                    if (captions != null) {
                        // This asset folder prefix must match the one in getPhotoPath, because
                        // display uses this path while share and wallpaper use getPhotoPath. The
                        // fragment receives the caption state current at creation.
                        return PhotoViewerFragment.newInstance("Gallery56696/gallery_451551_492409_56696/" + files[position], titles[position], captions[position], Gallery56696_Content.this.captionState, Gallery56696_Content.this.imageLoader);
                    }
                }
            }
            // Returned when resources or any of the three arrays are unavailable.
            return null;
        }

        public final Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (fragment != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment) fragment;
                // Any earlier reference for this position is cleared before the new one replaces
                // it.
                WeakReference<Fragment> fragmentRef = this.fragmentRefs.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                this.fragmentRefs.put(position, new WeakReference(frag));
            }
            return fragment;
        }
    }

    /**
     * Returns the asset-relative path for a page, or "" when the index is out of range or the
     * entry is empty. Callers treat "" as "no photo".
     */
    private String getPhotoPath(int position) {
        String[] files = getResources().getStringArray(R.array.Gallery56696_photo_files);
        if (position < 0 || position >= files.length || files[position].isEmpty()) {
            return "";
        }
        return "Gallery56696/gallery_451551_492409_56696/" + files[position];
    }

    /**
     * Reacts to ACTION_WALLPAPER_CHANGED only while wallpaperPending is set. The flag is cleared
     * after the toast, so one change shows one toast.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
