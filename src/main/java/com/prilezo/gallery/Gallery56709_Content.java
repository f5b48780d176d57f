/*
 * Shows the photos bundled as app assets in a swipeable full-screen pager, with an optional
 * caption overlay, sharing, and setting the current photo as wallpaper. The pager adapter builds
 * one viewer fragment per entry of the photo-file string array and keeps weak references to them,
 * so a caption toggle can reach every fragment that is still alive. Setting a wallpaper first
 * checks the external-storage write permission, then copies the asset to the public Pictures
 * folder, finds or creates its media-store row and offers an attach-data chooser. On old
 * platforms, or when no chooser target or wallpaper picker exists, it writes the asset stream to
 * the wallpaper manager instead. A receiver registered in onCreate and removed in onDestroy shows
 * a success toast only while wallpaperPending is set, and caption visibility survives recreation
 * under the saved-state key "CaptionState".
 */
package com.prilezo.gallery;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

public class Gallery56709_Content extends AndromoActivity
    implements ViewPager.OnPageChangeListener {

    /**
     * Static, so one helper is shared by every instance of this activity; the shown code uses it
     * only in isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    PhotoPagerAdapter pagerAdapter;
    int selectedIndex = -1;
    PhotoViewPager viewPager;
    /**
     * Set to 2 just before a permission request so the rationale dialog's listener can pass it on;
     * onRequestPermissionsResult compares against the literal 2, so the two values must stay
     * equal.
     */
    private int permissionRequestCode;

    /**
     * When true, onCreate opens the pager at the "index_position" extra of the launching intent.
     */
    private boolean useIntentIndex = true;
    /**
     * Evaluated once per instance at construction; it decides whether the wallpaper menu entries
     * are offered and whether setPhotoAs does anything.
     */
    private boolean canSetWallpaper = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean canShareImages = true;
    private boolean captionsAvailable = false;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or the
     * receiver leaks or unregistering throws.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
  /**
   * Raised just before this activity writes a wallpaper stream, and lowered by the receiver or by
   * a failed write, so only wallpaper changes made here produce the success toast.
   */
  private boolean wallpaperPending = false;
  /**
   * Only a starting value; onCreate overwrites it from saved state or from captionsAvailable
   * before any fragment is built.
   */
  private boolean captionsVisible = captionsAvailable;
    /**
     * Obtained in onCreate and handed to every fragment that getItem creates, so the pages share
     * one cache.
     */
    private ImageCache imageCache = null;

    private Uri exportPhoto(int position, boolean isWallpaper) {

      Uri internalUri = null;

        // Obtain the photo from assets
        String photoFile = getPhotoPath(position);

        if (photoFile != "") {

          internalUri = Uri.parse(photoFile);

          if (internalUri != null) {

            // Get filename components
            String internalFileName = internalUri.getLastPathSegment();
            // The extension keeps its dot: "sunset.png" gives ".png", and a name without a dot
            // gives "".
            String internalExtension = internalFileName.lastIndexOf(".") < 0 ? "" : internalFileName.substring(internalFileName.lastIndexOf("."));

            // Choose the base name and extension for the copy
            String fileName;
            String extension;
            // The only caller passes canSetWallpaper, which is true on that path, so the copy is
            // named "wallpaper" plus the source extension, e.g. "wallpaper.png".
            if (isWallpaper) {
              if (internalFileName != null && !"".equals(internalFileName)) {
                fileName = "wallpaper";
                extension = internalFileName.lastIndexOf(".") < 0 ? "" : internalFileName.substring(internalFileName.lastIndexOf("."));
              } else {
                fileName = "wallpaper";
                extension = ".jpg";
              }
            } else {
              if (internalFileName != null && !"".equals(internalFileName)) {
                fileName = internalFileName;
                extension = internalExtension;
              } else {
                fileName = "image";
                extension = ".jpg";
              }
            }

            File dirFile;
            // From FROYO on, the platform supplies the public Pictures directory; older versions
            // build the same location by hand under the external storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
              dirFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Bhagavad Gita Gallery");
            } else {
              dirFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
            }

            // Make sure the directory exists
            if (!dirFile.exists()) {
              // mkdirs also creates any missing parent folders.
              dirFile.mkdirs();
            }

            // Get a unique filename
            String newFileName = dirFile.getAbsolutePath();
            if (newFileName != null) {
              newFileName = uniqueFileName(newFileName, fileName, extension);
            }

            // Now make a File object for the new file location
            File newImageFile = null;
            Uri externalUri = null;
            if (newFileName != null) {
              externalUri = Uri.parse(newFileName);
              if (externalUri != null) {
                 newImageFile = new File(externalUri.getPath());
              }
            }

            // Let's go ahead and make the copy
            if (newImageFile != null) {
              try {
                // AssetFileDescriptor access works only for assets stored uncompressed in the
                // package; otherwise openFd throws an IOException, which the catch below handles.
                AssetFileDescriptor afd = getResources().getAssets().openFd(photoFile);
                copyAsset(afd, newImageFile);

                // Notify the media provider that a new file has been added
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, externalUri));

              } catch (IOException e) {
                 e.printStackTrace();
                 // Removes the partly written copy so a broken file is not left in the public
                 // folder.
                 newImageFile.delete();
              }
            }

            // Return the distinct URI to pass to the requesting activity
            return externalUri;

          }
        }

        // Failed, so no URI to return
        return null;

    }

    // Appends a counter to the name until no file of that name exists in the directory
    private static String uniqueFileName(String imageDir, String fileName, String extension) {
        // The counter goes before the extension: if "wallpaper.jpg" exists it tries
        // "wallpaper1.jpg", then "wallpaper2.jpg", and so on until a name is free.
        String joinedOutFile = fileName + extension;
        File f = new File(imageDir, joinedOutFile);
        int i = 0;
        while (f.exists()) {
            i++;
            joinedOutFile = fileName + i + extension;
            f = new File(imageDir, joinedOutFile);
        }
        return "file://" + imageDir + File.separator + joinedOutFile;
    }

    /**
     * Checks for the WRITE_EXTERNAL_STORAGE permission before
     * setting the current photo as wallpaper. If it is missing,
     * asks for it, showing a rationale dialog first when needed.
     */
    private void setWallpaperWithPermission() {
        // Stored in the field so the dialog's click listener, which runs later, can use the same
        // code as the direct request below.
        permissionRequestCode = 2;
        boolean haveSetPhotoPermission =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!haveSetPhotoPermission) {
            // True when the user has denied the permission before without choosing not to be asked
            // again, so an explanation is shown first.
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(Gallery56709_Content.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestPermissionRationale) {
                String messageText = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Both dialog buttons share this listener; only OK leads to the system
                        // request, and Cancel leaves the wallpaper unchanged.
                        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery56709_Content.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                };
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Gallery56709_Content.this)
                        .setMessage(messageText)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener);
                builder.create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            // With the permission already granted, the photo shown right now is used.
            int currentImageIndex = viewPager.getCurrentItem();
            setPhotoAs(currentImageIndex);
        }
    }


    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    /**
     * position is the page on the left of the swipe, so this page and the next one get the current
     * caption state without animation before they slide fully into view; position + 1 past the
     * last page is dropped by the range check in updatePhotoCaptions.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      // Page scrolled: Update fragments to the left and the right
        updatePhotoCaptions(position, captionsVisible, false);
        updatePhotoCaptions(position + 1, captionsVisible, false);

    }

    @Override
    public final void onPageSelected(int position) {

      viewPager.activeView = null;

      updatePhotoCaptions(position, captionsVisible, false);
    }

    /**
     * Positions outside 0..count-1 are ignored. instantiateItem returns the fragment already held
     * for that position or creates one, and it also refreshes the adapter's weak-reference map.
     */
    private void updatePhotoCaptions(int position, boolean captionsVisible, boolean animate) {
      if (position >= 0 && position < pagerAdapter.getCount()) {
        PhotoViewerFragment photoViewerFragment = ((PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position));
        if (photoViewerFragment != null) {
          photoViewerFragment.setCaptionVisible(captionsVisible, animate);
        }
      }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
      return getString(R.string.Gallery56709_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Streams the asset into destFile in 8 KB chunks and closes both streams in the finally block.
     * Each IOException is printed and then rethrown, so exportPhoto can delete the partial file.
     */
    private static void copyAsset (AssetFileDescriptor sourceAfd, File destFile) throws IOException {

      InputStream in = null;
      OutputStream out = null;

      byte[] buffer = new byte[8192];
      int len;

      try {

        in = new BufferedInputStream(sourceAfd.createInputStream());
        out = new BufferedOutputStream(new FileOutputStream(destFile));

        while((len = in.read(buffer))!= -1) {
          out.write(buffer, 0 ,len);
        }

      } catch (IOException e) {
        e.printStackTrace();
          throw e;
      } finally {
        try {
          if (in != null) {
            in.close();
          }
          if (out != null) {
              out.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
           throw e;
        }
      }
    }

    /**
     * Returns a chooser around an ACTION_SEND intent whose stream is a content URI formed by
     * appending the asset path to the app's file-asset provider authority. It returns null when
     * sharing is off or the index has no asset path.
     */
    private Intent createShareIntent(int imageIndex) {

        Intent shareIntent = null;

        if (canShareImages) {

            if (canShareImages) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String photoFile = getPhotoPath(imageIndex);
                if (photoFile != "") {
                    shareIntent.putExtra(Intent.EXTRA_STREAM,
                        Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + photoFile));
                } else {
                    shareIntent = null;
                }
            }

            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }

        }

        return shareIntent;

    }

    /**
     * Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares; group
     * 2 is consumed with no action, and any other group, or a pager with no current item, goes to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

      boolean result = true;

        int currentImageIndex = viewPager.getCurrentItem();
        if (currentImageIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (canSetWallpaper) {
                        setWallpaperWithPermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (canShareImages) {
                        Intent shareIntent = createShareIntent(currentImageIndex);
                        if (shareIntent != null) {
                          startActivity(shareIntent);
                        }
                    }
                break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;

    }



    /**
     * Maps the two unpinned detail styles to their pinned counterparts, so this screen always uses
     * a pinned variant; any other style passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int overridesResId = super.getDetailOverridesResId();
        if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            overridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return overridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
      return true;
    }

    /**
     * Supplies the parent activity class names from a resource array for the base class's
     * navigation.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * The caption state is settled before the adapter is built, because getItem passes
     * captionsVisible into every new fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery56709_activity_title);

      // With saved state but no "CaptionState" key, captions default to visible; on a fresh start
      // they follow captionsAvailable.
      captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsAvailable;
        imageCache = ImageCache.getInstance(this);

        // Listen for wallpaper changes
        final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        // Set up pager adapter and pager
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        this.viewPager = findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages; on a display with density 2.0 that
        // is 32 px.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        viewPager.setPageMargin(pageMargin);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // A missing extra, or one equal to -1, leaves the pager on its first page; the jump is
        // made without scroll animation.
        if (useIntentIndex) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            int currentPhotoIndex = -1;
            if (extras != null) {
                currentPhotoIndex = extras.getInt("index_position", -1);
            }
            if (currentPhotoIndex != -1) {
                viewPager.setCurrentItem(currentPhotoIndex, false);
            }
        }

        // Ad
        findViewById(R.id.contentAdLayout);
        int adType = AdConfig.adType;
        // Ads are loaded here and again in onDelayedAdLoad.
        AdManager.loadAds();

    }

    /**
     * The group ids chosen here, 1 for wallpaper and 3 for share, are what onContextItemSelected
     * switches on.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if (canShareImages) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }

    }

    /**
     * Removes the items for features this instance has turned off, then appends a share item with
     * id R.id.share that always appears as an action icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsAvailable) {
                menu.removeItem(R.id.captions);
            }
            if (!canSetWallpaper) {
                menu.removeItem(R.id.set_as_wallpaper);
            }

        }

        // Add share button
        if (canShareImages) {

            final MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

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

        // Ad
        findViewById(R.id.contentAdLayout);
        int adType = AdConfig.adType;
        AdManager.loadAds();

    }

    /**
     * Pairs with the registerReceiver call in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Returns the asset-relative path of the photo at position inside the gallery's asset folder,
     * or "" when position is out of range or its array entry is empty; callers test for "" before
     * using the path.
     */
    private String getPhotoPath(int position) {

      String result = "";

      Resources res = getResources();
      String[] photoFiles = res.getStringArray(R.array.Gallery56709_photo_files);
      if (position >= 0 && position < photoFiles.length) {
        if (!photoFiles[position].isEmpty()) {
          result = "Gallery56709/gallery_451551_492409_56709/" + photoFiles[position];
        }
      }

      return result;

    }

    /**
     * Toggling captions flips the shared flag, animates the change on the visible page and applies
     * it without animation to the other fragments still held. Pages not yet created pick up the
     * flag when getItem builds them, and unhandled ids fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

      boolean retVal = false;

      int itemId = item.getItemId();
      switch (itemId) {
        case R.id.captions:

          // Update captions
          captionsVisible = !captionsVisible;

          // Notify current fragment
          int currentImageIndex = this.viewPager.getCurrentItem();
          updatePhotoCaptions(currentImageIndex, captionsVisible, true);

          // Notify the other fragments still held by the adapter
          for (int i=0; i<pagerAdapter.getCount(); i++) {
              Fragment fragment = null;
              // A reference may be missing, cleared by destroyItem, or already collected; such
              // pages are skipped and get the flag when they are rebuilt.
              WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
              if (ref != null) {
                  fragment = ref.get();
              }
              PhotoViewerFragment pvf = (PhotoViewerFragment) fragment;
            if (i != currentImageIndex && pvf != null) {
              pvf.setCaptionVisible(captionsVisible, false);
            }
          }

            retVal = true;

        break;

        case R.id.set_as_wallpaper:
            setWallpaperWithPermission();
            retVal = true;
            break;

        case R.id.share:
            currentImageIndex = viewPager.getCurrentItem();
            startActivity(createShareIntent(currentImageIndex));
            retVal = true;
            break;
        }

        return retVal || super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    /**
     * Only request code 2, the wallpaper write permission, is handled here. A grant sets the photo
     * now on screen, a denial does nothing, and any other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                int currentImageIndex = viewPager.getCurrentItem();
                setPhotoAs(currentImageIndex);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reads the same key onCreate uses, defaulting to visible when it is absent.
     */
    @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
    protected void onResume() {

        super.onResume();

    }

    /**
     * Saves the caption flag under "CaptionState", the key read back in onCreate and
     * onRestoreInstanceState.
     */
    @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (outState != null) {
      outState.putBoolean("CaptionState", captionsVisible);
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

    /**
     * The layout must contain R.id.pager and R.id.contentAdLayout, both looked up in onCreate.
     */
    @Override
    protected void setContentView() {

        setContentView(R.layout.photo_main);

    }

    /**
     * Has two paths. Before GINGERBREAD, when WallpaperHelper reports no set-as support, the asset
     * stream goes straight to the wallpaper manager. Otherwise the asset is exported, the
     * media-store row of the copy is found by its file path or inserted, and an ACTION_ATTACH_DATA
     * chooser offers the resulting content URI to apps that can use it as a picture.
     */
    private void setPhotoAs(int index) {

        if (canSetWallpaper) {
            // Gather the required information
            String photoFile;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsSetAs()) {
                photoFile = getPhotoPath(index);
                if (photoFile != "") {
                    try {
                        // Raised before setStream so that the wallpaper-changed broadcast caused
                        // by this write finds the flag set and shows the success toast.
                        wallpaperPending = true;
                        try (InputStream is = getResources().getAssets().open(photoFile)) {
                            WallpaperManager wm = WallpaperManager.getInstance(this);
                            wm.setStream(is);
                        }
                        // Record activity in the analytics module
                        String activityTitle = getActivityTitleForAnalytics();
                        Analytics.trackEvent("Photo", "Set as wallpaper", photoFile);
                        Analytics.trackEvent("Photo", "Set as wallpaper");
                    } catch (IOException e) {
                        // Lowered so that a later unrelated wallpaper change does not show a
                        // success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (canSetWallpaper) {

                photoFile = getPhotoPath(index);
                if (photoFile != "") {

                    Uri externalPhotoUri = exportPhoto(index, canSetWallpaper);
                    File photoToFile = new File(externalPhotoUri.getPath());
                    Uri photoUri = null;
                    String photoFilePath = photoToFile.getAbsolutePath();
                    ContentResolver cr = getContentResolver();
                    // Looks up the copy's row by its absolute path in the DATA column; the scan
                    // requested in exportPhoto is asynchronous, so the row may not exist yet.
                    Cursor cursor = cr.query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.ImageColumns._ID},
                            MediaStore.Images.ImageColumns.DATA + "=? ",
                            new String[]{photoFilePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // Builds the row's content URI by appending the id, e.g. id 42 gives
                        // EXTERNAL_CONTENT_URI followed by "/42".
                        int photoId = cursor.getInt(cursor
                                .getColumnIndex(MediaStore.MediaColumns._ID));

                        photoUri = Uri
                                .withAppendedPath(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        String.valueOf(photoId));
                    } else if (photoToFile.exists()) {
                        // When the scanner has not indexed the copy yet but the file exists, a row
                        // holding only its path is inserted so a content URI is still available.
                        ContentValues values = new ContentValues();

                        values.put(MediaStore.Images.Media.DATA, photoFilePath);

                        photoUri = cr
                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        values);

                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (photoUri != null) {

                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

                        intent.setDataAndType(photoUri, "image/*");
                        intent.putExtra("mimeType", "image/*");

                        // Grant temporary read and write permission to the content URI
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        final Intent chooserIntent = Intent.createChooser(intent,
                                getString(R.string.set_as_chooser_title));
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Record activity in the analytics module
                        String activityTitle = getActivityTitleForAnalytics();
                        Analytics.trackEvent("Photo", "Set picture as", photoFile);
                        Analytics.trackEvent("Photo", "Set picture as");

                        // If no activity can take the chooser, the system wallpaper picker is
                        // opened when WallpaperHelper reports one; otherwise the asset stream is
                        // written directly, as on the old-platform path.
                        try {
                            startActivity(chooserIntent);
                        } catch (ActivityNotFoundException e) {

                            if (WallpaperHelper.hasWallpaperPicker()) {
                                // Let the helper handle setting the wallpaper
                                WallpaperHelper.openWallpaperPicker(this);
                            } else {
                                try {

                                    if (photoFile != "") {
                                        try {
                                            wallpaperPending = true;
                                            try (InputStream is = getResources().getAssets().open(photoFile)) {
                                                WallpaperManager wm = WallpaperManager.getInstance(this);
                                                wm.setStream(is);
                                            }
                                            // Record activity in the analytics module
                                            String activityTitle2 = getActivityTitleForAnalytics();
                                            Analytics.trackEvent("Photo", "Set as wallpaper", photoFile);
                                            Analytics.trackEvent("Photo", "Set as wallpaper");
                                        } catch (IOException e1) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }

                                } catch (NullPointerException e1) {
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * FragmentStatePagerAdapter destroys fragments that leave the screen and recreates them on
     * demand, so the activity can reach live pages only through the weak references kept here.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page position. Entries are never removed, only cleared, so a lookup may return
         * a reference whose get() yields null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // Clears the reference but keeps the key, so later readers see null from get() instead
            // of a destroyed fragment.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> ref = fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        /**
         * Re-reads the resource array on every call; the page count equals the number of
         * photo-file entries.
         */
        @Override
        public final int getCount() {
            Resources res = getResources();
            return res.getStringArray(R.array.Gallery56709_photo_files).length;
        }


        @Override
      public final Fragment getItem(int position) {

        Fragment result = null;

        Resources res = getResources();
        if (res != null) {
          String[] photoFiles = res.getStringArray(R.array.Gallery56709_photo_files);
          String[] photoTitles = res.getStringArray(R.array.Gallery56709_photo_titles);
          String[] photoCaptions = res.getStringArray(R.array.Gallery56709_photo_captions);
          if (photoFiles != null && photoTitles != null && photoCaptions != null) {
            // The titles and captions arrays need at least as many entries as the photo-file
            // array, or this indexing throws ArrayIndexOutOfBoundsException. The current
            // captionsVisible is passed in, so a newly built page matches the latest toggle.
            result = PhotoViewerFragment.newInstance("Gallery56709/gallery_451551_492409_56709/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, imageCache);
          }
        }

        return result;
      }

        /**
         * Called for both existing and new fragments; each call replaces the stored weak reference
         * for the position, so the map follows the fragment the pager is actually showing.
         */
        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);

            if (page != null) {

                PhotoViewerFragment fragment = (PhotoViewerFragment) page;

                WeakReference<Fragment> ref = fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }

                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));

            }

            return page;
        }

    }

    /**
     * Fires on every wallpaper change, including ones made by other apps, and reads and clears the
     * outer activity's wallpaperPending flag.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
          // Only show the 'successful' Toast for a wallpaper this activity set
          if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }

    }

}
