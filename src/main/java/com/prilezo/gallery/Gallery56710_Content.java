/*
 * Shows a swipeable set of photos bundled as app assets, one fragment per page, and lets the user
 * toggle captions, share the current photo or use it as wallpaper. The inner adapter builds each
 * page from three parallel string arrays (files, titles, captions) and keeps weak references to
 * the fragments it creates, which the caption toggle walks to update live pages. Caption
 * visibility is one activity-wide flag, saved under "CaptionState" and pushed to fragments on
 * scroll, selection and toggle. Wallpaper requests pass a storage-permission check first, then
 * either stream the asset to WallpaperManager or copy it to a pictures folder and offer an "attach
 * data" chooser, while a wallpaper-changed receiver reports success for direct sets.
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
import android.support.v4.content.ContextCompat;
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
 * Photo viewer screen: pages through the gallery's bundled photo assets and offers captions, share
 * and set-as-wallpaper; it also receives the pager's page-change callbacks.
 */
public class Gallery56710_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    PhotoViewPager pager;
    PhotoPagerAdapter pagerAdapter;
    int currentPosition = -1;
    /**
     * When true, onCreate opens the page given by the "index_position" intent extra instead of the
     * first page.
     */
    private boolean honorIndexPosition = true;
    /** The wallpaper option follows whether the device reports wallpaper as blocked. */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    /**
     * Gates share in the context menu, the options menu and createShareIntent itself.
     */
    private boolean shareEnabled = true;
    /**
     * Used as the caption state on a fresh start and also decides whether the captions menu item
     * is kept; while it is false that item is removed.
     */
    private boolean captionsDefault = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; both calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /**
     * Set to true just before a direct WallpaperManager.setStream, and back to false on an
     * IOException or once the receiver has shown its toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initializers run in order, so this copies captionsDefault, which is declared above it.
     */
    private boolean captionsVisible = captionsDefault;
    /**
     * Filled in onCreate and handed to every page fragment that getItem builds.
     */
    private ImageCache imageCache = null;
    /**
     * Always set to 2 in checkStoragePermission, the same literal that onRequestPermissionsResult
     * matches.
     */
    private int storagePermissionRequestCode;

    /**
     * One static helper shared by all instances, used only by isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery56710_activity_title);
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts, so this screen always
     * gets a pinned style; any other id from the superclass passes through unchanged.
     */
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }
        return resId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        // Delegates to the shared helper, passing the "material" key.
        return Gallery56710_Content.navigationHelper.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The bounds check lets callers pass pos + 1 at the last page, or any out-of-range value,
     * without effect. instantiateItem returns the fragment the adapter already holds for that
     * position, or builds one through getItem, and records it in fragmentRefs. Only the
     * options-menu caption toggle passes toggle as true, and only for the current page.
     */
    private void updatePageFragment(int pos, boolean captions, boolean toggle) {
        if (pos >= 0 && pos < this.pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, pos);
            if (fragment != null) {
                fragment.setCaptionVisible(captions, toggle);
            }
        }
    }

    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * While scrolling, both the page on the left and the page on the right of the drag are
     * visible, so both get the current caption state; at the last page position + 1 equals the
     * count and is skipped.
     */
    public final void onPageScrolled(int position, float offset, int positionOffsetPixels) {
        updatePageFragment(position, captionsVisible, false);
        updatePageFragment(position + 1, captionsVisible, false);
    }

    public final void onPageSelected(int pos) {
        // Drops the pager's activeView reference before the newly selected page receives the
        // caption state.
        this.pager.activeView = null;
        updatePageFragment(pos, captionsVisible, false);
    }

    /**
     * getCount reads the file array afresh on each call, and getItem indexes the title and caption
     * arrays with the same position, so those two arrays need at least as many entries as the file
     * array.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a page position to a weak reference to its fragment, so that the caption toggle can
         * reach live pages without keeping destroyed ones alive. Entries are cleared but never
         * removed.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public final int getCount() {
            return Gallery56710_Content.this.getResources().getStringArray(R.array.Gallery56710_photo_files).length;
        }

        /**
         * Builds a new viewer fragment from the three arrays at the same index. For example,
         * position 0 whose file entry is "a.jpg" gets the asset path made of the fixed folder
         * prefix plus "a.jpg", together with the first title and the first caption. The fragment
         * also gets the current caption flag and the shared image cache. Returns null only when
         * resources or an array is null.
         */
        public final Fragment getItem(int pos) {
            Resources resources = Gallery56710_Content.this.getResources();
            if (resources != null) {
                String photoFile;
                String photoTitle;
                String photoCaption;
                String[] photoFiles = resources.getStringArray(R.array.Gallery56710_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery56710_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery56710_photo_captions);
                if (!(photoFiles == null || photoTitles == null || photoCaptions == null)) {
                    photoFile = photoFiles[pos];
                    photoTitle = photoTitles[pos];
                    photoCaption = photoCaptions[pos];
                    return PhotoViewerFragment.newInstance("Gallery56710/gallery_451551_492409_56710/" + photoFile, photoTitle, photoCaption, Gallery56710_Content.this.captionsVisible, Gallery56710_Content.this.imageCache);
                }
            }
            return null;
        }

        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clears the weak reference so the caption loop in onOptionsItemSelected finds null
            // for this position and skips it; the map key itself stays.
            WeakReference<Fragment> reference = this.fragmentRefs.get(position);
            if (reference != null) {
                reference.clear();
            }
        }

        public final Object instantiateItem(ViewGroup container, int position) {
            // The cast below means every page object must be a PhotoViewerFragment. Any older
            // reference for the position is cleared before the new one replaces it.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment f = (PhotoViewerFragment) object;
                WeakReference<Fragment> reference = this.fragmentRefs.get(position);
                if (reference != null) {
                    reference.clear();
                }
                this.fragmentRefs.put(position, new WeakReference<Fragment>(f));
            }
            return object;
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        // Both the wallpaper and share actions act on the page shown when the menu item is chosen.
        int position = this.pager.getCurrentItem();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
        // 2 is consumed with no action, and other groups go to the superclass.
        switch (item.getGroupId()) {
            case 1:
                if (this.wallpaperEnabled) {
                    // Wallpaper never starts directly; it goes through the permission check, which
                    // calls setPhotoAs once storage access is granted.
                    checkStoragePermission();
                }
                return true;
            case 2:
                return true;
            case 3:
                if (this.shareEnabled) {
                    Intent intent = createShareIntent(position);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The order matters. The caption flag is set before the adapter exists so the first fragments
     * are built with it, and the adapter is attached before setCurrentItem so the jump has pages
     * to land on. For example, an "index_position" extra of 3 opens the fourth photo without a
     * scroll animation, while a missing extra or -1 stays on the first page.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery56710_activity_title);
        // After a recreation with no saved key, captions default to shown; on a fresh start they
        // follow captionsDefault.
        this.captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : this.captionsDefault;
        this.imageCache = ImageCache.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(this.wallpaperReceiver, filter);
        this.pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.pager = findViewById(R.id.pager);
        // Converts 16 dp to pixels for the current display, so the gap between pages keeps the
        // same physical size on every screen density.
        this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if (this.honorIndexPosition) {
            Bundle extras = getIntent().getExtras();
            int indexPosition = -1;
            if (extras != null) {
                indexPosition = extras.getInt("index_position", -1);
            }
            if (indexPosition != -1) {
                this.pager.setCurrentItem(indexPosition, false);
            }
        }
        findViewById(R.id.contentAdLayout);
        int adType = com.prilezo.gallery.ads.AdConfig.adType;
        // Ads load here and again from onDelayedAdLoad.
        AdManager.loadAds();
    }

    /**
     * Every entry uses item id 0, so onContextItemSelected tells them apart only by group id.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (this.wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * The captions and wallpaper items come from the inflated menu resource and are removed when
     * their feature is off. Share is added in code under R.id.share so that onOptionsItemSelected
     * can match it, and it is always shown as an action with a share icon.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (this.shareEnabled) {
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

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        int adType = com.prilezo.gallery.ads.AdConfig.adType;
        AdManager.loadAds();
    }

    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(this.wallpaperReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions:
                // Flips the shared flag first, so that both the current page and the loop below
                // read the new value.
                this.captionsVisible = !this.captionsVisible;
                int currentPage = this.pager.getCurrentItem();
                // Only the page on screen gets toggle set to true; the other live pages get the
                // new state with toggle false in the loop.
                updatePageFragment(currentPage, this.captionsVisible, true);
                // Only pages that are still alive are updated; no new fragments are created here.
                for (int j = 0; j < this.pagerAdapter.getCount(); j++) {
                    Fragment pageFragment = null;
                    WeakReference<Fragment> reference = this.pagerAdapter.fragmentRefs.get(j);
                    if (reference != null) {
                        pageFragment = reference.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) pageFragment;
                    if (!(j == currentPage || fragment == null)) {
                        fragment.setCaptionVisible(this.captionsVisible, false);
                    }
                }
                break;
            case R.id.set_as_wallpaper:
                // The menu path uses the same permission gate as the context menu.
                checkStoragePermission();
                break;
            case R.id.share:
                startActivity(createShareIntent(this.pager.getCurrentItem()));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs after onCreate and reads the same key with the same default, so the flag matches the
     * value saved in onSaveInstanceState.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saved under the key that onCreate and onRestoreInstanceState read back.
            outState.putBoolean("CaptionState", this.captionsVisible);
        }
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Returns a chooser around an ACTION_SEND intent of type image/jpeg whose stream extra is a
     * content URI under the FileAssetProvider authority followed by the asset path. For example, a
     * file entry "c.jpg" gives that authority, then the folder prefix, then "c.jpg". Returns null
     * when sharing is off or the position has no asset path.
     */
    private Intent createShareIntent(int currentPosition) {
        if (this.shareEnabled) {
            Intent intent = null;
            if (this.shareEnabled) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");
                String uriString = getPhotoAssetPath(currentPosition);
                if (uriString != "") {
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + uriString));
                } else {
                    intent = null;
                }
            }
            if (intent != null) {
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
            return null;
        }
        return null;
    }

    /**
     * Returns "" when the position is negative, at or past the array length, or names an empty
     * entry. For example, -1 or the page count both give "". Otherwise it returns the same
     * folder-prefixed path that getItem builds.
     */
    private String getPhotoAssetPath(int currentPosition) {
        String[] photo_files = getResources().getStringArray(R.array.Gallery56710_photo_files);
        if (currentPosition < 0 || currentPosition >= photo_files.length || photo_files[currentPosition].isEmpty()) {
            return "";
        }
        return "Gallery56710/gallery_451551_492409_56710/" + photo_files[currentPosition];
    }

    /**
     * Takes one of two paths. Below GINGERBREAD, and only when WallpaperHelper reports no set-as
     * support, it streams the asset straight into WallpaperManager. Otherwise it copies the photo
     * into a public pictures folder, finds or creates the matching MediaStore row, and offers an
     * ATTACH_DATA chooser so another app can apply the image. If no app handles the chooser, it
     * opens the wallpaper picker when one exists and else falls back to the direct stream.
     */
    private void setPhotoAs(int currentPosition) {
        if (this.wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsSetAs()) {
                String uriString = getPhotoAssetPath(currentPosition);
                if (uriString != "") {
                    try {
                        // Set before setStream so that the wallpaper-changed broadcast it triggers
                        // finds the flag and shows the success toast.
                        this.wallpaperPending = true;
                        try (InputStream photoStream = getResources().getAssets().open(uriString)) {
                            WallpaperManager.getInstance(this).setStream(photoStream);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Photo", "Set as wallpaper", uriString);
                        Analytics.trackEvent("Photo", "Set as wallpaper");
                    } catch (IOException e) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (this.wallpaperEnabled) {
                String assetPath = getPhotoAssetPath(currentPosition);
                if (assetPath != "") {
                    // The copy always gets the "wallpaper" base name here, because
                    // wallpaperEnabled is true inside this branch.
                    Uri destUri = copyPhotoToPictures(currentPosition, this.wallpaperEnabled);
                    File destFile = new File(destUri.getPath());
                    String destPath = destFile.getAbsolutePath();
                    // Looks up an existing media row whose _data column equals the absolute path
                    // of the copied file.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{destPath}, null);
                    Uri imageUri;
                    if (cursor != null && cursor.moveToFirst()) {
                        // For example, a row with _id 57 gives the images content URI with "/57"
                        // appended.
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (destFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put("_data", destPath);
                        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        imageUri = null;
                    }
                    // Closed after both branches, because the insert branch can run with the
                    // cursor still open.
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (imageUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(imageUri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        // The read and write grants let the chosen app open the media URI without
                        // holding storage permission itself.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // NEW_TASK starts the chooser's target in its own task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Photo", "Set picture as", assetPath);
                        Analytics.trackEvent("Photo", "Set picture as");
                        try {
                            startActivity(chooserIntent);
                        } catch (ActivityNotFoundException e) {
                            // With no app able to take the attach intent, the system wallpaper
                            // picker is preferred when WallpaperHelper reports one.
                            if (WallpaperHelper.hasWallpaperPicker()) {
                                WallpaperHelper.openWallpaperPicker(this);
                                return;
                            }
                            // No "set as" handler: fall back to setting the wallpaper directly.
                            try {
                                if (assetPath != "") {
                                    try {
                                        this.wallpaperPending = true;
                                        try (InputStream photoStream = getResources().getAssets().open(assetPath)) {
                                            WallpaperManager.getInstance(this).setStream(photoStream);
                                        }
                                        getActivityTitleForAnalytics();
                                        Analytics.trackEvent("Photo", "Set as wallpaper", assetPath);
                                        Analytics.trackEvent("Photo", "Set as wallpaper");
                                    } catch (IOException e2) {
                                        this.wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException e3) {
                            }
                        }
                    }
                }
            }
        }
    }

    // Copies the photo asset into the public pictures folder and returns its file:// URI.
    private Uri copyPhotoToPictures(int currentPosition, boolean isWallpaper) {
        String uriString = getPhotoAssetPath(currentPosition);
        File destFile = null;
        if (uriString != "") {
            Uri uri = Uri.parse(uriString);
            if (uri != null) {
                String lastSegment = uri.getLastPathSegment();
                String baseName = lastSegment;
                // The extension keeps its leading dot, such as ".jpg"; a name with no dot has none.
                String ext = lastSegment.lastIndexOf(".") < 0 ? "" : lastSegment.substring(lastSegment.lastIndexOf("."));
                // For wallpaper the base name becomes "wallpaper" and the asset's own extension is
                // kept, so "sunset.jpg" turns into "wallpaper.jpg". Other copies keep the asset's
                // name and fall back to "image.jpg" only when the last segment is empty.
                if (isWallpaper) {
                    if (lastSegment != null && !"".equals(lastSegment)) {
                        ext = lastSegment.lastIndexOf(".") < 0 ? "" : lastSegment.substring(lastSegment.lastIndexOf("."));
                        baseName = "wallpaper";
                    } else {
                        baseName = "wallpaper";
                        ext = ".jpg";
                    }
                } else if (lastSegment == null || "".equals(lastSegment)) {
                    baseName = "image";
                    ext = ".jpg";
                }
                File publicDirectory;
                // From FROYO on the folder sits inside the public Pictures directory; on older
                // versions a "Pictures" folder under the external storage root is used instead.
                // Either way a fixed app subfolder is created when missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    publicDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Bhagavad Gita Gallery");
                } else {
                    publicDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
                }
                if (!publicDirectory.exists()) {
                    publicDirectory.mkdirs();
                }
                String photoDestUri = publicDirectory.getAbsolutePath();
                if (photoDestUri != null) {
                    photoDestUri = uniqueFileUrl(photoDestUri, baseName, ext);
                }
                Uri destUri;
                if (photoDestUri != null) {
                    destUri = Uri.parse(photoDestUri);
                    if (destUri != null) {
                        destFile = new File(destUri.getPath());
                    }
                } else {
                    destUri = null;
                }
                if (destFile != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package; for a
                        // compressed asset it throws, which lands in the catch below.
                        copyAssetToFile(getResources().getAssets().openFd(uriString), destFile);
                        // Asks the media scanner to index the new file, which the MediaStore
                        // lookup in setPhotoAs depends on.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));
                        return destUri;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The partly written file is removed, but the URI is still returned;
                        // setPhotoAs then finds no file and offers nothing.
                        destFile.delete();
                        return destUri;
                    }
                }
                return destUri;
            }
        }
        return null;
    }

    // Builds a file:// URL in dirPath for a name not taken yet, adding a counter when needed.
    private static String uniqueFileUrl(String dirPath, String baseName, String ext) {
        String retval = baseName + ext;
        File f = new File(dirPath, retval);
        int count = 0;
        while (f.exists()) {
            count++;
            retval = baseName + (count) + ext;
            f = new File(dirPath, retval);
        }
        return "file://" + dirPath + File.separator + retval;
    }

    /**
     * Copies the asset in 8192-byte chunks until read returns -1, writing only the bytes actually
     * read on each pass. Errors are logged and rethrown to the caller. The finally block closes
     * the input first and then the output, which flushes the buffered output to the file.
     */
    private static void copyAssetToFile(AssetFileDescriptor src, File dest) throws IOException {
        OutputStream output = null;
        InputStream inputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(src.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(dest));
            int i;
            while (true) {
                i = inputStream.read(buffer);
                if (i == -1) {
                    break;
                }
                output.write(buffer, 0, i);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * When write access is already granted, it goes straight to setPhotoAs for the page now on
     * screen. Otherwise it either shows a rationale dialog whose OK button requests the
     * permission, or requests it at once. In both of those cases the flow continues in
     * onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        this.storagePermissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only OK goes on to request the permission.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery56710_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery56710_Content.this.storagePermissionRequestCode);
                        }
                    }
                };
                // OK and Cancel share one listener, which requests the permission only for the
                // positive button; Cancel simply closes the dialog.
                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return;
            }
        }
        int position = this.pager.getCurrentItem();
        setPhotoAs(position);
    }

    /**
     * Only request code 2 is handled here. On a grant it sets the wallpaper from the page showing
     * when the result arrives; on a denial or an empty result array it does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            int position = this.pager.getCurrentItem();
            setPhotoAs(position);
        }
    }

    /**
     * Listens for ACTION_WALLPAPER_CHANGED, which fires for any wallpaper change. The success
     * toast is shown only while a direct set is pending, and the flag is then cleared so each
     * direct set produces at most one toast.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            if (Gallery56710_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery56710_Content.this.wallpaperPending = false;
            }
        }
    }
}
