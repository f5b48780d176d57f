/*
 * Shows the photos of one bundled asset gallery in a swipeable pager, with captions that can be
 * toggled, a share action and a "set as wallpaper" action. The inner adapter builds one viewer
 * fragment per entry of the photo-file string array and keeps weak references to live fragments so
 * a caption toggle can reach them. captionsVisible is the shared state read by getItem, the
 * page-change callbacks and the options menu, and it is saved under "CaptionState". The wallpaper
 * action goes through requestStoragePermission, which runs applyPhotoAction at once when write
 * permission is held or later from onRequestPermissionsResult. A receiver registered in onCreate
 * and unregistered in onDestroy shows a success toast only while wallpaperPending is set.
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
import android.provider.BaseColumns;
import android.provider.MediaStore;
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

public class Gallery56704_Content extends AndromoActivity implements ViewPager.OnPageChangeListener
{
  /**
   * Static, so one helper serves every instance of this screen; used only by isParentReachable.
   */
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

  /**
   * Set to 2 on each storage request and matched by case 2 in onRequestPermissionsResult.
   */
  private int permissionRequestCode;
  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager pager;
  int selectedIndex = -1;
  /**
   * When true, onCreate opens the pager at the "index_position" intent extra instead of the first
   * page.
   */
  private boolean useIntentIndex = true;
  /**
   * Fixed at construction. When false, the wallpaper menu and context items are not offered and
   * applyPhotoAction returns at once.
   */
  private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
  private boolean shareEnabled = true;
  /**
   * Seeds captionsVisible on a fresh start; while false, onCreateOptionsMenu removes the captions
   * toggle item.
   */
  private boolean captionsDefault = false;
  private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
  /**
   * Set just before WallpaperManager.setStream and cleared by the receiver or on failure, so the
   * success toast appears only for wallpaper changes this screen started.
   */
  private boolean wallpaperPending = false;
  private boolean captionsVisible = captionsDefault;
  /**
   * Obtained in onCreate and handed to every fragment getItem creates.
   */
  private ImageCache photoLoader = null;

  private Uri copyImageToPictures(int index, boolean forWallpaper)
  {
    String assetPath = getPhotoPath(index);

    if (assetPath != "")
    {
      Uri photoUri = Uri.parse(assetPath);

      if (photoUri != null)
      {
        String lastSegment = photoUri.getLastPathSegment();
        // The extension is cut from the last dot before the null or empty check below, so a
        // null segment throws here before the fallbacks are reached. No dot gives no extension.
        String extension = lastSegment.lastIndexOf(".") < 0 ? "" : lastSegment.substring(lastSegment.lastIndexOf("."));

        if (forWallpaper)
        {
          if (lastSegment == null || "".equals(lastSegment))
          {
            lastSegment = "wallpaper";
            extension = ".jpg";
          }
          else
          {
            extension = lastSegment.lastIndexOf(".") < 0 ? "" : lastSegment.substring(lastSegment.lastIndexOf("."));
            lastSegment = "wallpaper";
          }
        }
        else
        {
          if (lastSegment == null || "".equals(lastSegment))
          {
            lastSegment = "image";
            extension = ".jpg";
          }
        }

        String destDirectory;

        // From API 8 the public Pictures directory comes from Environment; older versions build
        // the same location by hand under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
          destDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Bhagavad Gita Gallery").toString();
        else
          destDirectory = Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery";

        File destDirectoryPath = new File(destDirectory);

        // mkdirs also creates any missing parent folders; its result is not checked, so a folder
        // that cannot be made shows up as an IOException when the file is opened for writing.
        if (!destDirectoryPath.exists())
          destDirectoryPath.mkdirs();

        String destDirectoryUri = destDirectoryPath.getAbsolutePath();

        if (destDirectoryUri != null)
          destDirectoryUri = buildUniqueFileUri(destDirectoryUri, lastSegment, extension);

        Uri destUri = null;
        File destPath = null;

        if (destDirectoryUri != null)
        {
          destUri = Uri.parse(destDirectoryUri);

          if (destUri != null)
          {
            destPath = new File(destUri.getPath());
          }
        }

        if (destPath != null)
        {
          try
          {
            // AssetManager.openFd throws for assets stored compressed in the package; that
            // IOException is handled by the catch below.
            AssetFileDescriptor assetFd = getResources().getAssets().openFd(assetPath);
            copyAssetToFile(assetFd, destPath);

            // Asks the media scanner to index the new file so other apps can see it; the scan runs
            // asynchronously.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri);
            sendBroadcast(mediaScanIntent);
          }
          catch (IOException e)
          {
            e.printStackTrace();
            destPath.delete();
          }
        }

        return destUri;
      }
    }

    return null;
  }

  private static String buildUniqueFileUri(String parentDirectory, String filename, String extension)
  {
    String targetPath = filename + extension;
    File targetFile = new File(parentDirectory, targetPath);

    int count = 0;

    while (targetFile.exists())
    {
      count++;
      targetPath = filename + count + extension;
      targetFile = new File(parentDirectory, targetPath);
    }

    return "file://" + parentDirectory + File.separator + targetPath;
  }

  /**
   * Runs applyPhotoAction on the current page at once when write permission is already held.
   * Otherwise it prompts, first through a rationale dialog when the platform says one should be
   * shown, and the action resumes in onRequestPermissionsResult. Cancel in the dialog, or a
   * denial, ends the flow with nothing done.
   */
  private void requestStoragePermission()
  {
    permissionRequestCode = 2;
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String explanationMessage = getString(R.string.file_save_permission_request);

        DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Gallery56704_Content.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
          }
        };

        AlertDialog explanationDialog = new AlertDialog.Builder(this).setMessage(explanationMessage).setPositiveButton(android.R.string.ok, dialogCallback).setNegativeButton(android.R.string.cancel, dialogCallback).create();
        explanationDialog.show();
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
      }
    }
    else
    {
      applyPhotoAction(pager.getCurrentItem());
    }
  }

  /**
   * instantiateItem returns the fragment already attached at that position or creates one through
   * getItem. The range check drops out-of-range positions such as position + 1 on the last page
   * from onPageScrolled.
   */
  private void refreshPhotoFragment(int index, boolean showCaptions, boolean animate)
  {
    if (index >= 0 && index < pagerAdapter.getCount())
    {
      PhotoViewerFragment photoFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);

      if (photoFragment != null)
      {
        photoFragment.setCaptionVisible(showCaptions, animate);
      }
    }
  }

  /**
   * Streams the asset to the file in 8 KB chunks. Errors are logged and rethrown so the caller can
   * delete the partial file.
   */
  private static void copyAssetToFile(AssetFileDescriptor assetFile, File outputFile) throws IOException
  {
    InputStream inputStream = null;
    OutputStream outputStream = null;

    try
    {
      byte[] buffer = new byte[8192];

      inputStream = new BufferedInputStream(assetFile.createInputStream());
      outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));

      for (int readBytes = inputStream.read(buffer); readBytes != -1; readBytes = inputStream.read(buffer))
      {
        outputStream.write(buffer, 0, readBytes);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
      throw e;
    }
    finally
    {
      try
      {
        if (inputStream != null)
          inputStream.close();

        // Closing the buffered output stream flushes its last buffered bytes to the file; without
        // it the copy can end up short.
        if (outputStream != null)
          outputStream.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * Returns a chooser around an ACTION_SEND intent whose stream points at the asset through a
   * content provider Uri. It returns null when sharing is off or the index has no asset. Every
   * photo is sent with the image/jpeg type whatever its extension.
   */
  private Intent createShareIntent(int index)
  {
    Intent intent = null;

    if (shareEnabled)
    {
      if (shareEnabled)
      {
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");

        String filePath = getPhotoPath(index);

        if (filePath != "")
        {
          // The Uri is the provider authority followed by the asset path from getPhotoPath, so the
          // provider receives the same path that AssetManager uses.
          intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + filePath));
        }
        else
        {
          intent = null;
        }
      }

      if (intent != null)
      {
        return Intent.createChooser(intent, getString(R.string.share_using));
      }
    }

    return null;
  }

  private String getPhotoPath(int index)
  {
    Resources resources = getResources();
    String cardName = "Gallery56704";
    String collectionName = "gallery_451551_492409_56704";

    String[] photoAssets = resources.getStringArray(R.array.Gallery56704_photo_files);

    if (index >= 0 && index < photoAssets.length && !photoAssets[index].isEmpty())
      return cardName + "/" + collectionName + "/" + photoAssets[index];
    else
      return "";
  }

  /**
   * On API 9 and up, or when WallpaperHelper supports "set as", the photo is exported to Pictures,
   * resolved to a media store content Uri and offered through an attach-data chooser. If no app
   * takes it, the system wallpaper picker is tried, and then WallpaperManager. Older devices
   * without "set as" go straight to WallpaperManager from the asset stream.
   */
  private void applyPhotoAction(int index)
  {
    if (!wallpaperEnabled)
      return;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.supportsSetAs())
    {
      if (wallpaperEnabled)
      {
        String assetPath = getPhotoPath(index);

        if (assetPath != "")
        {
          Uri exportPath = copyImageToPictures(index, wallpaperEnabled);
          File exportFile = new File(exportPath.getPath());
          String filePath = exportFile.getAbsolutePath();

          Uri imageUri = null;

          ContentResolver contentResolver = getContentResolver();
          // Looks up the media store row by the copy's absolute path in the DATA column. The scan
          // broadcast is asynchronous, so the row may not exist yet, which is why an insert
          // follows as a fallback.
          Cursor uriCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { BaseColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ", new String[] { filePath }, null);

          int _id;

          if (uriCursor != null && uriCursor.moveToFirst())
          {
            _id = uriCursor.getInt(uriCursor.getColumnIndex(BaseColumns._ID));
            imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(_id));
          }
          else if (exportFile.exists())
          {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, filePath);
            // Inserts a row holding only the file path so a content Uri can be handed to the
            // receiving app.
            imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          }

          if (uriCursor != null)
          {
            uriCursor.close();
          }

          if (imageUri != null)
          {
            Intent setIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            setIntent.setDataAndType(imageUri, "image/*");
            setIntent.putExtra("mimeType", "image/*");
            // Lets the app picked in the chooser read and write the media store item behind
            // imageUri.
            setIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            Intent chooserIntent = Intent.createChooser(setIntent, getString(R.string.set_as_chooser_title));
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Photo", "Set picture as", assetPath);
            Analytics.trackEvent("Photo", "Set picture as");

            try
            {
              startActivity(chooserIntent);
              return;
            }
            catch (ActivityNotFoundException e)
            {
              // When no activity handles the chooser, the system wallpaper picker is opened if one
              // exists; otherwise control falls through to setting the wallpaper directly.
              if (WallpaperHelper.hasWallpaperPicker())
              {
                WallpaperHelper.openWallpaperPicker(this);
                return;
              }
            }

            // No activity handles the chooser, so set the wallpaper directly
            try
            {
              if (assetPath != "")
              {
                try
                {
                  // Set before setStream because the wallpaper-changed broadcast that follows is
                  // what the receiver reacts to; the catch clears it again so a later unrelated
                  // change shows no success toast.
                  wallpaperPending = true;

                  // try-with-resources closes the asset stream after setStream, whether or not it
                  // throws.
                  try (InputStream photoStream = getResources().getAssets().open(assetPath))
                  {
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                    wallpaperManager.setStream(photoStream);
                  }

                  getActivityTitleForAnalytics();
                  Analytics.trackEvent("Photo", "Set as wallpaper", assetPath);
                  Analytics.trackEvent("Photo", "Set as wallpaper");
                }
                catch (IOException e)
                {
                  wallpaperPending = false;

                  Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
              }
            }
            catch (java.lang.NullPointerException exception)
            {
              // ignored
            }
          }
        }
      }
    }
    else
    {
      // Without "set as" support the wallpaper is set straight from the asset stream, with no copy
      // in Pictures and no media store entry.
      String assetPath = getPhotoPath(index);

      if (assetPath != "")
      {
        try
        {
          wallpaperPending = true;

          try (InputStream photoStream = getResources().getAssets().open(assetPath))
          {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            wallpaperManager.setStream(photoStream);
          }

          getActivityTitleForAnalytics();
          Analytics.trackEvent("Photo", "Set as wallpaper", assetPath);
          Analytics.trackEvent("Photo", "Set as wallpaper");
        }
        catch (IOException e)
        {
          wallpaperPending = false;

          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Gallery56704_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Photo";
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Maps the two unpinned detail styles to their pinned counterparts so this screen keeps a pinned
   * toolbar; any other style passes through unchanged.
   */
  @Override
  protected int getDetailOverridesResId()
  {
    int detailOverrides = super.getDetailOverridesResId();

    if (detailOverrides == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
      return R.style.DetailOverrides_PinnedWithBackgroundImage;
    else if (detailOverrides == R.style.DetailOverrides_UnpinnedNoImage)
      return R.style.DetailOverrides_PinnedNoImage;

    return detailOverrides;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.photo_main);
  }

  /**
   * Dispatches on the group ids that onCreateContextMenu assigns: 1 is wallpaper and 3 is share.
   * Group 2 is consumed with no action, and other groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int pageIndex = pager.getCurrentItem();

    if (pageIndex != -1)
    {
      int groupId = item.getGroupId();

      switch (groupId)
      {
        case 1:
          {
            if (wallpaperEnabled)
            {
              requestStoragePermission();
            }

            return true;
          }
        case 2:
          {
            return true;
          }
        case 3:
          {
            if (shareEnabled)
            {
              Intent shareIntent = createShareIntent(pageIndex);

              if (shareIntent != null)
                startActivity(shareIntent);
            }

            return true;
          }
        default:
          {
            return super.onContextItemSelected(item);
          }
      }
    }
    else
    {
      return super.onContextItemSelected(item);
    }
  }

  /**
   * captionsVisible is restored before the adapter is created so the first fragments built by
   * getItem use the restored value. The wallpaper receiver registered here is released in
   * onDestroy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Gallery56704_activity_title);

    // A saved bundle without the key defaults to captions shown, unlike a fresh start, which uses
    // captionsDefault.
    if (savedInstanceState != null)
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    else
      captionsVisible = captionsDefault;

    photoLoader = ImageCache.getInstance(this);

    IntentFilter wallpaperChangeIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    registerReceiver(wallpaperReceiver, wallpaperChangeIntentFilter);

    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

    pager = findViewById(R.id.pager);
    // Converts a 16 dp gap between pages to pixels for the current screen density.
    pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
    pager.setAdapter(pagerAdapter);
    // The listener callbacks keep caption visibility in sync on pages as they scroll into view.
    pager.setOnPageChangeListener(this);

    if (useIntentIndex)
    {
      Bundle extras = getIntent().getExtras();
      int positionIndex = -1;

      if (extras != null)
      {
        // A missing extra gives -1, which leaves the pager on its first page; otherwise
        // setCurrentItem jumps there without animation.
        positionIndex = extras.getInt("index_position", -1);
      }

      if (positionIndex != -1)
        pager.setCurrentItem(positionIndex, false);
    }

    findViewById(R.id.contentAdLayout);
    int adType = com.prilezo.gallery.ads.AdConfig.adType;
    AdManager.loadAds();
  }

  /**
   * The group ids 1 and 3 given here are the values onContextItemSelected switches on; each item
   * appears only when its feature flag is on.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);

    menu.setHeaderTitle(R.string.photo_context_menu_title);

    if (wallpaperEnabled)
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);

    if (shareEnabled)
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
  }

  /**
   * The captions and wallpaper items come from the inflated menu and are removed when their flags
   * are off; the share item is added in code under R.id.share and always shown as an action with
   * an icon.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

    if (menu != null)
    {
      if (!captionsDefault)
        menu.removeItem(R.id.captions);

      if (!wallpaperEnabled)
        menu.removeItem(R.id.set_as_wallpaper);
    }

    if (shareEnabled)
    {
      MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      // Toggling captions flips the shared flag so later fragments from getItem and the
      // page-change callbacks use the new value.
      case R.id.captions:
        {
          // The current page is refreshed with animate true. Other live pages are updated
          // through the adapter's weak references, so pages already collected pick up
          // captionsVisible when they are rebuilt in getItem.
          captionsVisible = !captionsVisible;

          int currentIndex = pager.getCurrentItem();

          refreshPhotoFragment(currentIndex, captionsVisible, true);

          for (int i = 0; i < pagerAdapter.getCount(); i++)
          {
            Fragment fragment = null;
            WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);

            if (fragmentRef != null)
              fragment = fragmentRef.get();

            PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;

            if (i == currentIndex || photoFragment == null)
              continue;

            photoFragment.setCaptionVisible(captionsVisible, false);
          }

          return true;
        }
      // Goes through the permission check, which calls applyPhotoAction on the current page once
      // write access is held.
      case R.id.set_as_wallpaper:
        {
          requestStoragePermission();
          return true;
        }
      case R.id.share:
        {
          int index = pager.getCurrentItem();
          startActivity(createShareIntent(index));
          return true;
        }
      default:
        {
          return super.onOptionsItemSelected(item);
        }
    }
  }

  @Override
  public void onPageScrollStateChanged(int state)
  {
  }

  /**
   * During a swipe both partly visible pages, position and position + 1, are brought in line with
   * captionsVisible without animation.
   */
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
  {
    refreshPhotoFragment(position, captionsVisible, false);
    refreshPhotoFragment(position + 1, captionsVisible, false);
  }

  /**
   * Clears the pager's activeView, then applies the current caption state to the newly selected
   * page without animation.
   */
  @Override
  public void onPageSelected(int index)
  {
    pager.activeView = null;
    refreshPhotoFragment(index, captionsVisible, false);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  /**
   * Code 2 matches requestStoragePermission. The action runs on the page that is current when the
   * result arrives, which can differ from the page current at the request if the user swiped. An
   * empty grantResults counts as a denial.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 2:
        {
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
            applyPhotoAction(pager.getCurrentItem());
          }
          break;
        }
      default:
        {
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
  }

  /**
   * Reads the same key onSaveInstanceState writes, defaulting to captions shown when it is absent.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    if (savedInstanceState != null)
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);

    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Stores the caption state under "CaptionState" for onCreate and onRestoreInstanceState to read
   * back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (outState != null)
      outState.putBoolean("CaptionState", captionsVisible);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
  }

  /**
   * Repeats the ad loading done in onCreate when ads are loaded later.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    findViewById(R.id.contentAdLayout);
    int adType = com.prilezo.gallery.ads.AdConfig.adType;
    AdManager.loadAds();
  }

  /**
   * Balances registerReceiver in onCreate; the receiver must be unregistered before the activity
   * goes away or it leaks.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    unregisterReceiver(wallpaperReceiver);
  }

  /**
   * Any wallpaper-changed broadcast reaches this receiver, but it acts only while wallpaperPending
   * is set, showing one success toast and clearing the flag.
   */
  private final class WallpaperSetReceiver extends BroadcastReceiver
  {
    @Override
    public final void onReceive(Context context, Intent intent)
    {
      if (wallpaperPending)
      {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  /**
   * FragmentStatePagerAdapter destroys off-screen fragments and keeps their saved state.
   * fragmentRefs maps page positions to weak references so the captions toggle can reach live
   * fragments without keeping them in memory.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
  {
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

    public PhotoPagerAdapter(FragmentManager fragmentManager)
    {
      super(fragmentManager);
    }

    /**
     * Clears the weak reference but leaves its map entry, so a later get() returns null and the
     * captions loop skips that position.
     */
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object)
    {
      super.destroyItem(container, position, object);

      WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);

      if (fragmentRef != null)
      {
        fragmentRef.clear();
      }
    }

    /**
     * The page count is the length of the photo-file array, read from resources on each call.
     */
    @Override
    public final int getCount()
    {
      Resources resources = getResources();

      String[] photoFiles = resources.getStringArray(R.array.Gallery56704_photo_files);

      return photoFiles.length;
    }

    /**
     * The file, title and caption arrays are indexed together, so the title and caption arrays
     * must be at least as long as the file array. Each new fragment takes the current
     * captionsVisible and the shared image cache.
     */
    @Override
    public final Fragment getItem(int index)
    {
      Resources resources = getResources();

      if (resources != null)
      {
        String libraryPath = "Gallery56704";
        String cardName = "gallery_451551_492409_56704";
        String fullPath = libraryPath + "/" + cardName + "/";

        String[] photoFiles = resources.getStringArray(R.array.Gallery56704_photo_files);
        String[] photoTitles = resources.getStringArray(R.array.Gallery56704_photo_titles);
        String[] photoCaptions = resources.getStringArray(R.array.Gallery56704_photo_captions);

        PhotoViewerFragment photoFragment = null;

        if (photoFiles != null && photoTitles != null && photoCaptions != null)
        {
          photoFragment = PhotoViewerFragment.newInstance(fullPath + photoFiles[index], photoTitles[index], photoCaptions[index], captionsVisible, photoLoader);
        }

        return photoFragment;
      }

      return null;
    }

    /**
     * super returns either the fragment already at this position or a new one from getItem; any
     * older reference for the position is cleared and replaced with one to that fragment.
     */
    @Override
    public final Object instantiateItem(ViewGroup container, int position)
    {
      Object fragment = super.instantiateItem(container, position);

      if (fragment != null)
      {
        PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
        WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);

        if (fragmentRef != null)
          fragmentRef.clear();

        fragmentRefs.put(position, new WeakReference<Fragment>(photoFragment));
      }

      return fragment;
    }
  }
}
