/*
 * Shows a fixed list of photos bundled as assets in a swipeable full-screen pager, one
 * PhotoViewerFragment per page, built from parallel string arrays of file names, titles and
 * captions. Page changes from the ViewPager drive caption updates. A single captionsVisible flag,
 * saved across recreation under "CaptionState", is pushed to live fragments through weak
 * references the adapter keeps per position. Menu and context-menu actions either share the
 * current photo through a content URI or set it as wallpaper: that path asks for storage write
 * permission, copies the asset into the public pictures folder, registers it with the media store
 * and offers an "attach data" chooser, falling back to the wallpaper picker or a direct
 * WallpaperManager stream. A receiver registered in onCreate and removed in onDestroy shows a
 * success toast only for wallpaper changes this activity started.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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
 * Implements the pager's page-change listener itself so onCreate can register the activity
 * directly with the pager.
 */
public class Gallery56703_Content
extends AndromoActivity
implements ViewPager.OnPageChangeListener {
    /**
     * Static, so it is shared by every instance of this activity; here it is only consulted by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    /**
     * Set to 2 before each permission request; the rationale dialog reads it when OK is pressed,
     * and onRequestPermissionsResult handles the same code 2.
     */
    private int permissionRequestCode;
    int selectedPosition = -1;
    private boolean restorePosition = true;
    /**
     * Computed once when the activity is constructed; it gates the wallpaper menu item, the
     * context-menu entry and setPhotoAsWallpaper.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    private boolean defaultCaptionState = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set just before a direct WallpaperManager write and cleared on failure or by
     * WallpaperSetReceiver, so the success toast appears only for changes made from this screen.
     */
    private boolean wallpaperChangePending = false;
    /**
     * Starts from defaultCaptionState; onCreate overwrites it before any page fragment is created.
     */
    private boolean captionsVisible = this.defaultCaptionState;
    /**
     * Obtained in onCreate and handed to every fragment the adapter creates.
     */
    private ImageCache imageCache = null;

    private Uri savePhotoToPictures(int position, boolean asWallpaper) {
        String assetPath = this.getPhotoPath(position);
        File file = null;
        if (assetPath != "") {
            Uri uri = Uri.parse(assetPath);
            if (uri != null) {
                String fileName = uri.getLastPathSegment();
                // Takes everything from the last dot on, so "a.b.jpg" gives ".jpg" and a name with
                // no dot gives an empty extension.
                String extension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
                if (asWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        extension = ".jpg";
                        fileName = "wallpaper";
                    } else {
                        extension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    extension = ".jpg";
                    fileName = "image";
                }
                // From API 8 the public pictures directory comes from
                // getExternalStoragePublicDirectory; older builds assemble the equivalent path
                // under the external storage root by hand.
                File directory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Bhagavad Gita Gallery") : new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                String targetPath = directory.getAbsolutePath();
                if (targetPath != null) {
                    targetPath = buildUniqueFileUri(targetPath, fileName, extension);
                }
                Uri savedUri;
                if (targetPath != null) {
                    savedUri = Uri.parse(targetPath);
                    if (savedUri != null) {
                        file = new File(savedUri.getPath());
                    }
                } else {
                    savedUri = null;
                }
                if (file != null) {
                    try {
                        // openFd only works for assets stored uncompressed in the package;
                        // otherwise it throws an IOException and the catch branch deletes the
                        // file.
                        copyAssetToFile(this.getResources().getAssets().openFd(assetPath), file);
                        // The scan request makes the new image visible to gallery apps and lets
                        // the media-store lookup in setPhotoAsWallpaper find it.
                        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedUri));
                        return savedUri;
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                        file.delete();
                        return savedUri;
                    }
                }
                return savedUri;
            }
        }
        return null;
    }

    // Appends a counter to the base name until no file with that name exists in the directory.
    private static String buildUniqueFileUri(String directory, String baseName, String extension) {
        // First candidate has no counter, e.g. "wallpaper" + ".jpg" checks wallpaper.jpg, then
        // wallpaper1.jpg, wallpaper2.jpg, and so on.
        String fileName = baseName + extension;
        int counter = 0;
        File file = new File(directory, fileName);
        while (file.exists()) {
            // Pre-increment makes the first numbered candidate 1 rather than 0.
            fileName = baseName + ++counter + extension;
            file = new File(directory, fileName);
        }
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * When write permission is already granted, the current page is set as wallpaper at once.
     * Otherwise the system either asks for a rationale first, shown as an OK/cancel dialog, or the
     * request is made directly. The answer arrives in onRequestPermissionsResult with request code
     * 2.
     */
    private void setWallpaperWithPermission() {
        this.permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both dialog buttons share this listener; only OK goes on to the
                        // permission request, cancel just dismisses.
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            return;
                        }
                        ActivityCompat.requestPermissions(Gallery56703_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery56703_Content.this.permissionRequestCode);
                    }
                };
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            return;
        }
        this.setPhotoAsWallpaper(this.pager.getCurrentItem());
    }

    /**
     * instantiateItem returns the fragment already held for that position or creates one through
     * getItem. The bounds check rejects positions outside the adapter, such as position + 1 passed
     * from onPageScrolled on the last page.
     */
    private void updateFragmentCaptions(int position, boolean visible, boolean animate) {
        if (position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, position);
            if (photoViewerFragment != null) {
                photoViewerFragment.setCaptionVisible(visible, animate);
            }
        }
    }

    /**
     * Streams the asset into the file in 8 KB chunks until read returns -1. Errors are logged and
     * rethrown so savePhotoToPictures can delete the file. Closing the buffered output flushes its
     * last bytes to disk.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException {
        InputStream input = null;
        OutputStream output = null;
        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(descriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            throw iOException;
        }
        finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                throw iOException;
            }
        }
    }

    /**
     * Builds an ACTION_SEND intent with image/jpeg type whose stream extra is a content URI made
     * from the asset path under the gallery's file provider authority, wrapped in a chooser.
     * Returns null when sharing is off or the position has no photo; the context-menu caller
     * checks for that.
     */
    private Intent createShareIntent(int position) {
        if (this.shareEnabled) {
            Intent intent;
            if (this.shareEnabled) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String assetPath = this.getPhotoPath(position);
                if (assetPath != "") {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + assetPath));
                } else {
                    intent = null;
                }
            } else {
                intent = null;
            }
            if (intent != null) {
                return Intent.createChooser(intent, this.getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Prefixes the asset folder to the entry from the photo file array; for an out-of-range
     * position or an empty entry it returns the empty string that callers test against.
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = this.getResources().getStringArray(R.array.Gallery56703_photo_files);
        if (position >= 0 && position < photoFiles.length && !photoFiles[position].isEmpty()) {
            return "Gallery56703/gallery_451551_492409_56703/" + photoFiles[position];
        }
        return "";
    }

    /**
     * Does nothing unless wallpaper is enabled for the device. Older devices without "set as"
     * support write the asset straight to WallpaperManager; everything else saves a copy and hands
     * it to another app.
     */
    private void setPhotoAsWallpaper(int position) {
        if (this.wallpaperEnabled) {
            // Older devices set the wallpaper directly from the asset stream.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsSetAs()) {
                String assetPath = this.getPhotoPath(position);
                if (assetPath != "") {
                    try {
                        this.wallpaperChangePending = true;
                        // try-with-resources closes the asset stream whether or not setStream
                        // succeeds.
                        try (InputStream stream = this.getResources().getAssets().open(assetPath)) {
                            WallpaperManager.getInstance(this).setStream(stream);
                        }
                        this.getActivityTitleForAnalytics();
                        // Two events are logged, one labelled with the asset path and one without
                        // a label.
                        Analytics.trackEvent("Photo", "Set as wallpaper", assetPath);
                        Analytics.trackEvent("Photo", "Set as wallpaper");
                        return;
                    }
                    catch (IOException iOException) {
                        this.wallpaperChangePending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                return;
            }
            if (this.wallpaperEnabled) {
                String assetPath = this.getPhotoPath(position);
                if (assetPath != "") {
                    // wallpaperEnabled is true on this branch, so the copy is saved under the
                    // "wallpaper" base name.
                    Uri savedUri = this.savePhotoToPictures(position, this.wallpaperEnabled);
                    File file = new File(savedUri.getPath());
                    String absolutePath = file.getAbsolutePath();
                    // Looks for an existing media-store row whose _data column equals the copy's
                    // absolute path; a row with _id 42 yields the URI EXTERNAL_CONTENT_URI/42. If
                    // none exists but the file does, a new row holding just the path is inserted.
                    Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
                    Uri mediaUri;
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put("_data", absolutePath);
                        mediaUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        mediaUri = null;
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (mediaUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(mediaUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The read and write grants let the chosen app access the media URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                        // NEW_TASK lets the chooser's target start in its own task.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Photo", "Set picture as", assetPath);
                        Analytics.trackEvent("Photo", "Set picture as");
                        try {
                            this.startActivity(chooser);
                            return;
                        }
                        catch (ActivityNotFoundException activityNotFoundException) {
                            if (WallpaperHelper.hasWallpaperPicker()) {
                                WallpaperHelper.openWallpaperPicker(this);
                                return;
                            }
                            try {
                                if (assetPath != "") {
                                    try {
                                        this.wallpaperChangePending = true;
                                        try (InputStream stream = this.getResources().getAssets().open(assetPath)) {
                                            WallpaperManager.getInstance(this).setStream(stream);
                                        }
                                        this.getActivityTitleForAnalytics();
                                        Analytics.trackEvent("Photo", "Set as wallpaper", assetPath);
                                        Analytics.trackEvent("Photo", "Set as wallpaper");
                                        return;
                                    }
                                    catch (IOException iOException) {
                                        this.wallpaperChangePending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                                return;
                            }
                            catch (NullPointerException nullPointerException) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * While a drag is in progress the page at position and the one after it can both be on screen,
     * so both get the current caption state without animation.
     */
    @Override
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        this.updateFragmentCaptions(position, this.captionsVisible, false);
        this.updateFragmentCaptions(position + 1, this.captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        this.pager.activeView = null;
        // The newly selected page is brought into line with the caption flag, which may have been
        // toggled while it was off screen.
        this.updateFragmentCaptions(position, this.captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery56703_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts, keeping the
     * background-image or no-image variant; any other style is returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        return detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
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

    /**
     * Dispatches on group id, matching the groups added in onCreateContextMenu: 1 sets the
     * wallpaper and 3 shares. Group 2 is consumed with no action, and any other group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int currentItem = this.pager.getCurrentItem();
        if (currentItem != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (this.wallpaperEnabled) {
                        this.setWallpaperWithPermission();
                    }
                    break;
                }
                case 2: {
                    break;
                }
                case 3: {
                    if (this.shareEnabled) {
                        Intent intent = this.createShareIntent(currentItem);
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Gallery56703_activity_title);
        // Saved state defaults to captions shown when the key is missing, while a fresh start uses
        // defaultCaptionState. This runs before the adapter exists because getItem reads
        // captionsVisible for each new fragment.
        this.captionsVisible = bundle != null ? bundle.getBoolean("CaptionState", true) : this.defaultCaptionState;
        this.imageCache = ImageCache.getInstance(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered for the lifetime of the activity and unregistered in onDestroy.
        this.registerReceiver(this.wallpaperReceiver, intentFilter);
        this.pagerAdapter = new PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = this.findViewById(R.id.pager);
        // Converts a 16 dp gap between pages to pixels, e.g. 32 px at a density of 2.0.
        this.pager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, this.getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        // The starting page comes from the "index_position" extra; a missing extra or -1 leaves
        // the pager on its first page.
        if (this.restorePosition) {
            Bundle extras = this.getIntent().getExtras();
            int position = extras != null ? extras.getInt("index_position", -1) : -1;
            if (position != -1) {
                this.pager.setCurrentItem(position, false);
            }
        }
        this.findViewById(R.id.contentAdLayout);
        int adType = com.prilezo.gallery.ads.AdConfig.adType;
        AdManager.loadAds();
    }

    /**
     * Both entries use item id 0 and are told apart by group id in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            contextMenu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            contextMenu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            // defaultCaptionState is false and never reassigned in this class, so the captions
            // item is removed from the inflated menu.
            if (!this.defaultCaptionState) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
            // The share action is added in code rather than by the menu resource, shown always as
            // a toolbar icon.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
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
        this.findViewById(R.id.contentAdLayout);
        int adType = com.prilezo.gallery.ads.AdConfig.adType;
        AdManager.loadAds();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        switch (itemId) {
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.share: {
                this.startActivity(this.createShareIntent(this.pager.getCurrentItem()));
                return true;
            }
            case R.id.set_as_wallpaper: {
                this.setWallpaperWithPermission();
                return true;
            }
            // The captions case breaks out of the switch and falls into the toggle code below.
            case R.id.captions: 
        }
        // XOR with true flips the flag. The current page animates the change; other live fragments
        // switch without animation, and fragments created later read the flag in getItem.
        this.captionsVisible ^= true;
        int currentItem = this.pager.getCurrentItem();
        this.updateFragmentCaptions(currentItem, this.captionsVisible, true);
        for (int i = 0; i < this.pagerAdapter.getCount(); ++i) {
            Fragment fragment = null;
            WeakReference<Fragment> reference = this.pagerAdapter.fragmentRefs.get(i);
            if (reference != null) {
                fragment = reference.get();
            }
            PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)fragment;
            // Skips the current page, already updated above, and positions whose weak reference
            // was cleared or collected.
            if (i == currentItem || photoViewerFragment == null) continue;
            photoViewerFragment.setCaptionVisible(this.captionsVisible, false);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
            case 2: 
        }
        // An empty grantResults array, as when the request is cancelled, leaves the wallpaper
        // unset.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setPhotoAsWallpaper(this.pager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle != null) {
            // Uses the same key and default as onCreate, so a restored flag matches what
            // onSaveInstanceState wrote.
            this.captionsVisible = bundle.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (bundle != null) {
            bundle.putBoolean("CaptionState", this.captionsVisible);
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
        this.setContentView(R.layout.photo_main);
    }

    private final class WallpaperSetReceiver
    extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // ACTION_WALLPAPER_CHANGED arrives for any wallpaper change, so the toast appears only
            // when this activity set the pending flag; clearing it stops repeat toasts.
            if (Gallery56703_Content.this.wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery56703_Content.this.wallpaperChangePending = false;
            }
        }
    }

    /**
     * Keeps a weak reference per position so the activity can reach live fragments without keeping
     * off-screen ones in memory after the state adapter releases them.
     */
    public final class PhotoPagerAdapter
    extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public final void destroyItem(ViewGroup viewGroup, int position, Object object) {
            // The reference is cleared and not removed, so later lookups for this position find an
            // empty reference and skip it.
            super.destroyItem(viewGroup, position, object);
            WeakReference<Fragment> reference = this.fragmentRefs.get(position);
            if (reference != null) {
                reference.clear();
            }
        }

        @Override
        public final int getCount() {
            // Rereads the file array on each call; the titles and captions arrays are indexed by
            // the same positions.
            return Gallery56703_Content.this.getResources().getStringArray(R.array.Gallery56703_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources resources = Gallery56703_Content.this.getResources();
            if (resources == null) {
                return null;
            }
            String[] photoFiles = resources.getStringArray(R.array.Gallery56703_photo_files);
            String[] photoTitles = resources.getStringArray(R.array.Gallery56703_photo_titles);
            String[] photoCaptions = resources.getStringArray(R.array.Gallery56703_photo_captions);
            if (photoFiles == null) return null;
            if (photoTitles == null) return null;
            if (photoCaptions == null) return null;
            String assetPath = "Gallery56703/gallery_451551_492409_56703/" + photoFiles[position];
            return PhotoViewerFragment.newInstance(assetPath, photoTitles[position], photoCaptions[position], Gallery56703_Content.this.captionsVisible, Gallery56703_Content.this.imageCache);
        }

        @Override
        public final Object instantiateItem(ViewGroup viewGroup, int position) {
            // super returns the fragment already restored or held for this position, or a new one
            // from getItem; any older reference is cleared and replaced so the map tracks the
            // current instance.
            Object object = super.instantiateItem(viewGroup, position);
            if (object != null) {
                PhotoViewerFragment photoViewerFragment = (PhotoViewerFragment)object;
                WeakReference<Fragment> reference = this.fragmentRefs.get(position);
                if (reference != null) {
                    reference.clear();
                }
                this.fragmentRefs.put(position, new WeakReference<Fragment>(photoViewerFragment));
            }
            return object;
        }
    }

}
