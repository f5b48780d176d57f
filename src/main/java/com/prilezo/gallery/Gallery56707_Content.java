/*
 * Shows a fixed set of bundled photo assets in a swipeable pager and lets the user toggle
 * captions, share the current photo or set it as wallpaper. A PhotoPagerAdapter builds one
 * PhotoViewerFragment per entry of the photo file, title and caption arrays, and keeps weak
 * references so caption changes can reach pages that are already alive. Wallpaper actions first
 * pass a storage-permission check, then copy the asset into a public Pictures folder, register it
 * with the media store and offer a set-as chooser, falling back to the wallpaper picker or
 * WallpaperManager. The caption flag is saved and restored across instance state, and a receiver
 * registered in onCreate and unregistered in onDestroy reports a wallpaper change this activity
 * started.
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

public class Gallery56707_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
	int pendingPosition = -1;
	PhotoPagerAdapter photoAdapter;
    PhotoViewPager viewPager;
    /**
     * Request code for the storage permission. requestStoragePermissionAndSet sets it to 2 before
     * the rationale dialog can use it, which matches case 2 in onRequestPermissionsResult.
     */
    private int permissionRequestCode;
    /**
     * Shared by every instance of this activity; isParentReachable delegates to it.
     */
    private static NavigationHelper parentHelper = new NavigationHelper();
    private boolean restoreIndexOnCreate = true;
    /**
     * Computed once per instance from the device check. When false, the wallpaper menu entries are
     * removed and setAsWallpaper does nothing.
     */
    private boolean wallpaperSupported = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareSupported = true;
	private boolean captionsAvailable = false;
    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy, so it
     * receives only between those two calls.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Set just before this activity writes a wallpaper, so only changes it started produce the
     * success toast. The receiver clears it, and so does an IOException during the write.
     */
    private boolean wallpaperPending = false;
    /**
     * Field initializers run in declaration order, so this starts with captionsAvailable's value,
     * false. onCreate then overwrites it from saved state or from captionsAvailable.
     */
    private boolean captionsShown = captionsAvailable;
    /**
     * Obtained in onCreate and passed to each fragment that getItem creates; it is null until
     * then.
     */
    private ImageCache imageCache = null;

    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Ignores wallpaper changes this activity did not start. Resetting the flag means one
            // set produces one toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Weak references to live fragments, keyed by page position. instantiateItem replaces the
         * entry, and destroyItem clears the referent without removing the key, so get() on a stale
         * entry yields null. The captions option walks this map to update off-screen pages without
         * forcing new ones to be created.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // The page count is the length of the file-name array. Titles and captions are indexed
            // by the same position, so those arrays need at least as many entries.
            return getResources().getStringArray(R.array.Gallery56707_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            // Stays null when resources are missing or any of the three array lookups yields null.
            Fragment fragment = null;
            Resources resources = getResources();
            if (resources != null) {
                // Each file name is prefixed with the same asset folder that getPhotoPath uses, so
                // the pages and the share and wallpaper actions read the same asset.
                String[] photoFileNames = resources.getStringArray(R.array.Gallery56707_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery56707_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery56707_photo_captions);
                if (photoFileNames != null && photoTitles != null && photoCaptions != null) {
                    // The caption state passed in here is the one in effect when the page is
                    // created. Later changes reach the page only through setCaptionVisible.
                    fragment = PhotoViewerFragment.newInstance("Gallery56707/gallery_451551_492409_56707/" + photoFileNames[position],
		                    photoTitles[position], photoCaptions[position], captionsShown, imageCache);
                }
            }
            return fragment;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The base class removes the fragment first. The weak reference is then cleared so the
            // captions loop no longer reaches this page.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the fragment it already holds for this position, or creates
            // one through getItem. Either way the map is pointed at the current instance, and any
            // older reference is cleared first.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // Only one permission is requested under code 2, so the first result decides. An
                // empty array, as from a cancelled request, does nothing. On a grant, the photo
                // set is the one showing now, which may differ from the one shown when the request
                // began.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                final int currentItem = viewPager.getCurrentItem();
	                setAsWallpaper(currentItem);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Declares that it throws the type variable T. With no other bound, T is inferred as
     * RuntimeException at the call site, so a checked IOException passes through without being
     * wrapped. The RuntimeException return type only lets callers write throw sneakyRethrow(ex);
     * the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    private static void copyAssetToFile(AssetFileDescriptor asset, File dest) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Copies in 8192-byte chunks. read returns -1 only at end of stream, and the last pass
            // may be shorter: a 20000-byte asset gives writes of 8192, 8192 and 3616 bytes.
            byte[] buffer = new byte[1024 * 8];
            inputStream = new BufferedInputStream(asset.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(dest));
            int size;
            while ((size = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, size);
            }
        } catch (IOException ex) {
            // Logged and rethrown so the caller can delete the partly written file.
            ex.printStackTrace();
            throw ex;
        } finally {
            // Input is closed before output. Closing the buffered output flushes its last bytes to
            // dest. A failure there is rethrown through sneakyRethrow and is still an IOException
            // at runtime, so the caller's IOException handler catches it.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw sneakyRethrow(ex);
            }
        }
    }

    /**
     * Returns null when sharing is off or the position has no photo. Otherwise it returns a
     * chooser that wraps an ACTION_SEND image/jpeg intent.
     */
    private Intent createShareIntent(int position) {
        Intent intent = null;
        if(shareSupported) {
            if (shareSupported) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpeg");

                String fileName = getPhotoPath(position);
                if (fileName != "") {
                    // The photo is exposed through the app's asset content provider by appending
                    // the full asset path to the provider's authority, so the receiving app reads
                    // the bundled file without any copy being made.
                    Uri photoUri = Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + fileName);
                    intent.putExtra(Intent.EXTRA_STREAM, photoUri);
                } else {
                    intent = null;
                }
            }
            if (intent != null) {
                intent = Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return intent;
    }

    private static String uniqueFileUri(String directoryPath, String fileName, String extName) {
        String uniqueName = fileName + extName;
        File file = new File(directoryPath, uniqueName);
        int index = 0;
        while (file.exists()) {
            ++index;
            uniqueName = fileName + index + extName;
            file = new File(directoryPath, uniqueName);
        }

        return "file://" + directoryPath + File.separator + uniqueName;
    }

    private Uri exportPhotoToPictures(int position, final boolean wallpaper) {
        Uri pictureUri = null;
        String fileName = getPhotoPath(position);
        if (fileName != "") {
            File publicPicFile = null;
            Uri photoUri = Uri.parse(fileName);
            if (photoUri != null) {
                File directory;
                String sharedFileName = photoUri.getLastPathSegment();
                // The extension includes the dot: photo.png gives .png, and a name with no dot
                // gives an empty extension.
                String extName = sharedFileName.lastIndexOf(".") < 0 ? "" : sharedFileName.substring(sharedFileName.lastIndexOf("."));
                if (wallpaper) {
                    if (sharedFileName != null && !"".equals(sharedFileName)) {
                        extName = sharedFileName.lastIndexOf(".") < 0 ? "" : sharedFileName.substring(sharedFileName.lastIndexOf("."));
                        sharedFileName = "wallpaper";
                    } else {
                        extName = ".jpg";
                        sharedFileName = "wallpaper";
                    }
                } else {
                    if (sharedFileName == null || "".equals(sharedFileName)) {
                        extName = ".jpg";
                        sharedFileName = "image";
                    }
                }

                // API 8 and later use the platform's public Pictures directory. Older versions
                // build the same location under external storage by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Bhagavad Gita Gallery");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator +
                            "Bhagavad Gita Gallery");
                }
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                String directoryPath = directory.getAbsolutePath();
                if (directoryPath != null) {
                    photoUri = Uri.parse(uniqueFileUri(directoryPath, sharedFileName, extName));
                    if (photoUri != null) {
                        publicPicFile = new File(photoUri.getPath());
                    }
                } else {
                    photoUri = null;
                }
                if (publicPicFile != null) {
                    try {
                        copyAssetToFile(getResources().getAssets().openFd(fileName), publicPicFile);
                        // A copied file is announced to the media scanner so it appears in gallery
                        // apps and can later be matched by path in the media store.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        publicPicFile.delete();
                    }
                }
                pictureUri = photoUri;
            }
        }
        return pictureUri;
    }

    /**
     * Returns the asset path for position, or "" when position is out of range or its entry is
     * empty. Callers test the result with != "", which compares references and matches only the
     * literal returned here.
     */
    private String getPhotoPath(int position) {
        String fileName = "";
        final String[] fileNames = getResources().getStringArray(R.array.Gallery56707_photo_files);
        if (position >= 0 && position < fileNames.length && !fileNames[position].isEmpty()) {
            fileName = "Gallery56707/gallery_451551_492409_56707/" + fileNames[position];
        }
        return fileName;
    }

    /**
     * Chooses among three ways to set the wallpaper. On API 9 and later, or when WallpaperHelper
     * reports set-as support, it exports a copy, resolves a media-store content Uri and offers an
     * ACTION_ATTACH_DATA chooser. If no activity handles that, it opens the wallpaper picker when
     * one exists, or else streams the asset into WallpaperManager. Older devices without set-as
     * support stream the asset directly.
     */
    private void setAsWallpaper(int position) {
	    if(wallpaperSupported) {
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.supportsSetAs()) {
			    if (wallpaperSupported) {
				    String fileName = getPhotoPath(position);
				    if (fileName != "") {
					    Uri pictureUri = exportPhotoToPictures(position, wallpaperSupported);

					    Uri photoContentUri = null;
					    //Convert the exported file path to a content uri first.
				        File imageFile = new File(pictureUri.getPath());
                        String filePath = imageFile.getAbsolutePath();
                        // Looks up the media-store row whose DATA column equals the exported path.
                        // If a row exists, its _ID is appended; id 42 gives
                        // EXTERNAL_CONTENT_URI/42. If there is no row but the file exists, a new
                        // row is inserted and its Uri is used. With neither, nothing is launched.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[] { MediaStore.Images.Media._ID },
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[] { filePath }, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            photoContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (imageFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            photoContentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

					    if(photoContentUri != null) {
	                        Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
	                        attachIntent.setDataAndType(photoContentUri, "image/*");
	                        attachIntent.putExtra("mimeType", "image/*");
	                        // The flags grant the chosen app read and write access to the content
	                        // Uri. The chooser itself is started in a new task.
	                        attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	                        Intent chooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
	                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            // Two events are logged: one labelled with the asset path, and one
                            // without a label.
                            Analytics.trackEvent("Photo", "Set picture as", fileName);
                            Analytics.trackEvent("Photo", "Set picture as");
	                        try {
	                            startActivity(chooserIntent);
	                            // Returns after a successful launch so that none of the fallbacks
	                            // run.
	                            return;
	                        }
	                        catch (ActivityNotFoundException ex) {
	                            if(WallpaperHelper.hasWallpaperPicker()) {
	                                WallpaperHelper.openWallpaperPicker(this);
	                                return;
	                            }
	                            //Fall back to setting the wallpaper directly
	                            try {
	                                String sourcePath = fileName;
	                                if (sourcePath != "") {
	                                    try {
	                                        // Set before writing so that the WALLPAPER_CHANGED
	                                        // broadcast triggered by setStream shows the success
	                                        // toast. It is reset if the stream fails.
	                                        wallpaperPending = true;
	                                        // try-with-resources closes the asset stream even when
	                                        // setStream throws.
	                                        try (InputStream inputStream = getResources().getAssets().open(sourcePath)) {
	                                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(Gallery56707_Content.this);
	                                            wallpaperManager.setStream(inputStream);
	                                        }
                                            getActivityTitleForAnalytics();
                                            Analytics.trackEvent("Photo", "Set as wallpaper", sourcePath);
                                            Analytics.trackEvent("Photo", "Set as wallpaper");
	                                    } catch (IOException ex2) {
	                                        wallpaperPending = false;
	                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
	                                    }
	                                }
	                            } catch (NullPointerException ex2) {
	                            }
	                        }
					    }
					}
				}
			} else {
				// Path for devices below API 9 without set-as support. The bundled asset is
				// streamed straight into WallpaperManager, with no export and no storage
				// permission needed for the copy.
				String sourcePath = getPhotoPath(position);
				if (sourcePath != "") {
					try {
						wallpaperPending = true;
						try (InputStream inputStream = getResources().getAssets().open(sourcePath)) {
							WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
							wallpaperManager.setStream(inputStream);
						}
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Photo", "Set as wallpaper", sourcePath);
                        Analytics.trackEvent("Photo", "Set as wallpaper");
					} catch (IOException ex) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
    }

    /**
     * Calls setAsWallpaper for the current page at once when storage write permission is already
     * held. Otherwise it asks for the permission, first showing an explanatory dialog when the
     * platform says a rationale is due. The result arrives in onRequestPermissionsResult under
     * code 2, which then sets the wallpaper.
     */
    private void requestStoragePermissionAndSet() {
	    permissionRequestCode = 2;

	    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
		    if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				//Show custom explanation dialog
                String requestText = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery56707_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							// Cancel dismisses the dialog without requesting, so the wallpaper is
							// not set.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								break;
						}

					}
				};
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                final android.support.v7.app.AlertDialog alertDialog = dialogBuilder.setMessage(requestText).setPositiveButton(android.R.string.ok, dialogClick).setNegativeButton(android.R.string.cancel, dialogClick).create();
                alertDialog.show();
		    } else {
			    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
		    }
	    } else {
		    setAsWallpaper(viewPager.getCurrentItem());
	    }
    }

    /**
     * Pushes the caption state to the page at fragmentPosition. Positions outside 0 to count-1 are
     * ignored, which lets onPageScrolled pass position + 1 on the last page. instantiateItem
     * returns the adapter's existing fragment for that position or creates one.
     */
    private void updateFragmentCaptions(int fragmentPosition, boolean captionsShown, boolean animateTransitions) {
        if(fragmentPosition < 0 || fragmentPosition >= photoAdapter.getCount()) {
            return;
        }

        PhotoViewerFragment fragment = (PhotoViewerFragment) photoAdapter.instantiateItem(viewPager, fragmentPosition);
        if (fragment != null) {
            fragment.setCaptionVisible(captionsShown, animateTransitions);
        }
	}


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery56707_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Maps the two unpinned detail styles to their pinned counterparts. Any other style id from
     * the base class is returned unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int overrideResId = super.getDetailOverridesResId();
        if (overrideResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            overrideResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (overrideResId == R.style.DetailOverrides_UnpinnedNoImage) {
            overrideResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return overrideResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag, the page at position and the next page are both visible, so both get the
        // current caption state without animation. A position + 1 past the end is dropped by the
        // range check.
        updateFragmentCaptions(position, captionsShown, false);
        updateFragmentCaptions(position + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int position) {
        viewPager.activeView = null;
        // The newly selected page is brought in line with captionsShown without animation, in case
        // it was created before the last toggle.
        updateFragmentCaptions(position, captionsShown, false);
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery56707_activity_title);
        if (savedInstanceState != null) {
            // Saved state takes precedence, and a bundle without CaptionState shows captions. A
            // fresh start uses captionsAvailable instead.
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsShown = captionsAvailable;
        }
        imageCache = ImageCache.getInstance(this);
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(wallpaperReceiver, intentFilter);
        photoAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        {
            // The 16dp gap between pages is converted to pixels for this screen, for example 32 px
            // at density 2.0; the int cast drops any fraction.
            final int photoPageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            viewPager.setPageMargin(photoPageMargin);
        }
        viewPager.setAdapter(photoAdapter);
        viewPager.setOnPageChangeListener(this);

        // The index_position extra selects the first page. A value of -1, or no extras at all,
        // leaves the pager where the adapter starts it. The jump is made without animation.
        if (restoreIndexOnCreate) {
            int startPosition = -1;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                startPosition = extras.getInt("index_position", -1);
            }
            if (startPosition != -1) {
                viewPager.setCurrentItem(startPosition, false);
            }
        }
        {
            View adLayout = findViewById(R.id.contentAdLayout);
            int adType = AdConfig.adType;
            // Ads are requested here at create time and again from onDelayedAdLoad.
            AdManager.loadAds();
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        {
            // Items are told apart by group id, 1 for wallpaper and 3 for share. Every item id is
            // 0, which is why onContextItemSelected switches on the group.
            menu.setHeaderTitle(R.string.photo_context_menu_title);
	        if(wallpaperSupported) {
		        menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
	        }
            if(shareSupported) {
                menu.add(3, 0, 0, R.string.photo_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int currentItem = viewPager.getCurrentItem();
        if (currentItem == -1) {
            return super.onContextItemSelected(item);
        }

	    switch(item.getGroupId()) {
		    case 1: {
			    if(wallpaperSupported) {
                    requestStoragePermissionAndSet();
			    }
			    return true;
		    }
		    // Group 2 is consumed with no action; no item in that group is added here.
		    case 2: {
			    return true;
		    }
            case 3: {
                if(shareSupported) {
                    Intent shareIntent = createShareIntent(currentItem);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
		    default: {
				return super.onContextItemSelected(item);
		    }
	    }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu is trimmed to the features enabled for this instance, and then a share
        // item is added in code.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
	        if(!captionsAvailable) {
		        menu.removeItem(R.id.captions);
	        }
	        if(!wallpaperSupported) {
		        menu.removeItem(R.id.set_as_wallpaper);
	        }
        }
        //Add a share item that is always shown as an icon
	    if(shareSupported) {
           // Uses R.id.share so that onOptionsItemSelected routes it to createShareIntent.
           // SHOW_AS_ACTION_ALWAYS keeps it on the toolbar as an icon rather than in the overflow
           // menu.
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
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.captions: {
                // Toggling animates only the visible page. Every other live fragment reached
                // through fragmentRefs is updated without animation, and pages not yet created
                // pick up the new value from getItem.
                captionsShown = !captionsShown;
                int currentItem = viewPager.getCurrentItem();
                updateFragmentCaptions(currentItem, captionsShown, true);

                //Update off-screen captions without animation
                for (int i = 0; i < photoAdapter.getCount(); ++i) {
                    Fragment cachedFragment = null;
                    WeakReference<Fragment> fragmentRef = photoAdapter.fragmentRefs.get(i);
                    if (fragmentRef != null) {
                        cachedFragment = fragmentRef.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) cachedFragment;
                    if (i != currentItem && fragment != null) {
                        fragment.setCaptionVisible(captionsShown, false);
                    }
                }
                return true;
            }

            case R.id.set_as_wallpaper: {
                requestStoragePermissionAndSet();
                return true;
            }

            case R.id.share: {
                final int currentItem = viewPager.getCurrentItem();
                startActivity(createShareIntent(currentItem));
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }

    }

    @SuppressLint("NewApi")
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper, passing the theme key material.
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the same CaptionState key that onSaveInstanceState writes, defaulting to shown,
        // before the base restore runs.
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Read back under the same key by onCreate and onRestoreInstanceState.
            outState.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. unregisterReceiver throws for a receiver that
        // is not registered, so the two calls must stay matched.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        View adLayout = findViewById(R.id.contentAdLayout);
        int adType = AdConfig.adType;
        AdManager.loadAds();
    }
    @Override
    protected void setContentView() {
        // Supplies photo_main as this screen's layout. The pager and ad container ids looked up in
        // this class are expected to be in it.
        setContentView(R.layout.photo_main);
    }
}
