/*
 * Shows a swipeable gallery of photos packed as app assets, with one fragment page per entry in a
 * string array of file names and matching title and caption arrays. onCreate builds the pager
 * adapter and jumps to an index passed in the launch intent. A shared captionsVisible flag is
 * pushed into visible fragments by the page-change callbacks and by the captions menu item. Share
 * and wallpaper actions come from both the options menu and a context menu. A wallpaper request
 * first passes a storage permission check, then either writes the asset straight to
 * WallpaperManager or exports it to the public pictures folder and offers it through a set-as
 * chooser, while a receiver registered in onCreate and unregistered in onDestroy reports success
 * for a pending direct write.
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
import android.provider.MediaStore.Images;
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

/**
 * Acts as its own ViewPager listener, so the three page callbacks below run on every swipe.
 */
public class Gallery56708_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
	PhotoViewPager viewPager;
	PhotoPagerAdapter pagerAdapter;
	/**
	 * Set to 2 before each permission request; onRequestPermissionsResult matches the literal 2,
	 * so the two values must stay equal.
	 */
	private int storagePermissionRequestCode;
	int currentPosition = -1;
	/**
	 * When true, onCreate reads the starting page from the launch intent's index_position extra.
	 */
	private boolean useIntentIndex = true;
	/**
	 * Decided once, when the activity is constructed, from the device capability check; it gates
	 * every wallpaper menu entry and action.
	 */
	private boolean wallpaperSupported = !DeviceCapabilities.isWallpaperUnsupported();
	private boolean shareSupported = true;
	/**
	 * Stays false in the shown code; it seeds captionsVisible on a fresh start and decides whether
	 * the captions menu item is kept.
	 */
	private boolean defaultCaptionState = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Raised just before a direct WallpaperManager write and cleared by the receiver or on an
	 * IOException, so the success toast appears only for wallpapers this activity set itself.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Shared caption flag: new fragments get it from getItem, and the scroll, select and menu
	 * handlers apply it to fragments that already exist.
	 */
	private boolean captionsVisible = defaultCaptionState;
	/**
	 * Filled in onCreate before the adapter is created, so getItem hands every fragment a cache
	 * instance.
	 */
	private ImageCache imageCache = null;

	private static AndromoActivity.NavigationHelper parentNavigator =
			new NavigationHelper();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Copies the photo asset at index into the public pictures folder and returns its file URI.
	 * Returns null when the index has no asset. forWallpaper names the copy "wallpaper" plus
	 * a number; otherwise the asset's own file name is the prefix.
	 */
	private Uri exportPhoto(int index, boolean forWallpaper)
	{
		// An empty path means the index is out of range or its array entry is blank, so there is
		// nothing to copy.
		String assetFile = getPhotoAssetPath(index);
		if (assetFile == "")
			return null;
		Uri sourceUri = Uri.parse(assetFile);
		if (sourceUri == null)
			return null;
		String filePrefix;
		String fileExt;
		String fileName = sourceUri.getLastPathSegment();
		// The extension keeps its dot, e.g. ".png" for photo.png, and is empty when the name has
		// no dot.
		fileExt = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
		if (forWallpaper)
		{
			filePrefix = "wallpaper";
			if (fileName != null && !"".equals(fileName))
			{
				fileExt = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
			}
			else
			{
				filePrefix = "wallpaper";
				fileExt = ".jpg";
			}
		}
		else
		{
			if (fileName != null && !"".equals(fileName))
			{
				// The prefix keeps the whole last segment, extension included, and fileExt is
				// appended after it; for photo.jpg the first candidate name is photo.jpg.jpg.
				filePrefix = fileName;
			}
			else
			{
				filePrefix = "image";
				fileExt = ".jpg";
			}
		}
		File pictureDir;
		// From API 8 the platform's public pictures directory is used; older releases build the
		// same Pictures path by hand under external storage.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
			pictureDir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), File.separator+"Bhagavad Gita Gallery");
		}
		else
		{
			pictureDir = new File(Environment.getExternalStorageDirectory()+
					File.separator+"Pictures"+File.separator+"Bhagavad Gita Gallery");
		}
		// mkdirs also creates any missing parent folders.
		if (!pictureDir.exists())
			pictureDir.mkdirs();

		Uri result;
		String pictureDirPath = pictureDir.getAbsolutePath();
		if (pictureDirPath != null)
		{
			// Takes the first free name, so an earlier export is never overwritten.
			fileName = makeUniqueFileUrl(pictureDirPath, filePrefix, fileExt);
		}
		else
		{
			fileName = null;
		}
		result = fileName != null ? Uri.parse(fileName) : null;
		File destFile = null;
		if (result != null)
		{
			destFile = new File(result.getPath());
		}
		if (destFile != null)
		{
			try
			{
				AssetFileDescriptor fd = getResources().getAssets().openFd(assetFile);
				copyAssetToFile(fd, destFile);
				// Asks the media scanner to index the new file so it shows up in the MediaStore
				// and in gallery apps.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// A partial copy is deleted so no truncated image stays in the pictures folder.
				destFile.delete();
			}
		}
		return result;
	}

	private static String makeUniqueFileUrl(String basePath, String filePrefix, String fileExt)
	{
		int suffix = 0;
		String fileName = filePrefix + fileExt;
		File file = new File(basePath, fileName);
		while (file.exists())
		{
			fileName = filePrefix + (++suffix) + fileExt;
			file = new File(basePath, fileName);
		}
		return "file://" + basePath + File.separator + fileName;
	}

	/**
	 * Runs the wallpaper action at once only when external-storage write permission is already
	 * held; otherwise it requests the permission, and the action continues from
	 * onRequestPermissionsResult if it is granted.
	 */
	private void checkPermissionAndSetWallpaper() {
		storagePermissionRequestCode = 2;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// After an earlier denial a dialog explains the reason first, and only its OK button
			// sends the request; Cancel leaves things as they are.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Gallery56708_Content.this,
												new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												storagePermissionRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Nothing to do.
										break;
								}
							}
						};
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.create().show();
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						2);
			}
			return;
		}
		// Reached only with the permission held; acts on the page shown at this moment.
		applyPhotoAsWallpaperOrSetAs(viewPager.getCurrentItem());
	}

	/**
	 * Pushes caption visibility to the fragment at position. Positions outside 0..count-1 are
	 * ignored, which lets onPageScrolled pass position + 1 on the last page; instantiateItem
	 * supplies the page's fragment and also records it in fragmentsByPosition.
	 */
	private void updatePageState(int position, boolean showCaption, boolean isNewStatus) {
		if (position < 0 || position >= pagerAdapter.getCount())
			return;
		PhotoViewerFragment fragment;
		fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
		// In edge case when item is not instantiated.
		if (fragment == null)
			return;
		fragment.setCaptionVisible(showCaption, isNewStatus);
	}

    /**
     * Streams the asset into targetFile in 8 KB chunks until read returns -1. Both streams are
     * closed in finally, input first, and any IOException is logged and rethrown so the caller can
     * delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor fd, File targetFile)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            int read;
            in = new BufferedInputStream(fd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(targetFile));
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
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
	 * Builds a share chooser for the photo at position, or returns null when sharing is off or the
	 * index has no asset. The photo is passed as a content URI made of the app's file asset
	 * provider authority followed by the asset path, with type image/jpeg.
	 */
	private Intent createShareIntent(int position) {
		Intent shareIntent = null;
		if (shareSupported) {
			if (shareSupported) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				String filename = getPhotoAssetPath(position);
				if (filename != "") {
					shareIntent.putExtra(
							Intent.EXTRA_STREAM, Uri.parse("content://" +
									"com.prilezo.gallery.provider.FileAssetProvider" +
									"/" + filename));
				} else {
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

	/**
	 * Maps a page index to its path under the gallery's asset folder. It returns an empty string
	 * for an out-of-range index or a blank array entry, and callers test for that before using the
	 * path.
	 */
	private String getPhotoAssetPath(int index) {
		String filename = "";
		Resources resources = getResources();
		String[] photoFiles = resources.getStringArray(R.array.Gallery56708_photo_files);
		if (index >= 0 && index < photoFiles.length && !photoFiles[index].isEmpty()) {
			filename = "Gallery56708/gallery_451551_492409_56708/" + photoFiles[index];
		}
		return filename;
	}

	/**
	 * Below API 9, when set-as is not supported, the asset stream is written straight to
	 * WallpaperManager. Otherwise the asset is exported, its MediaStore row is found or created,
	 * and a set-as chooser lets another app apply it.
	 */
	private void applyPhotoAsWallpaperOrSetAs(int position) {
		if (!wallpaperSupported)
			return;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD &&
				!WallpaperHelper.supportsSetAs()) {
			if (wallpaperSupported) {
				String photoAssetPath = getPhotoAssetPath(position);
				if (photoAssetPath != "") {
					try {
						wallpaperPending = true;
						// try-with-resources closes the asset stream once setStream returns or
						// throws.
						try (InputStream in = getResources().getAssets().open(photoAssetPath)) {
							WallpaperManager wm = WallpaperManager.getInstance(this);
							wm.setStream(in);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Photo", "Set as wallpaper", photoAssetPath);
						Analytics.trackEvent("Photo", "Set as wallpaper");
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		} else {
			if (wallpaperSupported) {
				String photoAssetPath = getPhotoAssetPath(position);
				if (photoAssetPath != "") {
					// wallpaperSupported is true here, so the export gets a wallpaper-numbered
					// name and repeated requests create new files.
					Uri wallpaperUri = exportPhoto(position, wallpaperSupported);
					File wallpaperFile = new File(wallpaperUri.getPath());
					String photoPath = wallpaperFile.getAbsolutePath();
					Uri imageUri = null;
					// Looks for an existing MediaStore image whose DATA column equals the exported
					// file's absolute path; its _ID is then appended to the external images URI.
					Cursor cursor = getContentResolver().query(
							Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { Images.Media._ID },
							Images.Media.DATA + "=? ",
							new String[] { photoPath }, null);
					if (cursor != null && cursor.moveToFirst()) {
						int idIndex = cursor.getColumnIndex(Images.Media._ID);
						int id = cursor.getInt(idIndex);
						imageUri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI,
								String.valueOf(id));
					} else if (wallpaperFile.exists()) {
						ContentValues values = new ContentValues();
						values.put(Images.Media.DATA, photoPath);
						imageUri = getContentResolver().insert(
								Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					// The cursor is closed on both branches once the id has been read.
					if (cursor != null) {
						cursor.close();
					}

					if (imageUri != null) {
						Intent intent =
								new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(imageUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						// The read and write grants let the chosen app open the content URI.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent chooser = Intent.createChooser(intent,
								getString(R.string.set_as_chooser_title));
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Photo", "Set picture as", photoAssetPath);
						Analytics.trackEvent("Photo", "Set picture as");
						try {
							startActivity(chooser);
						} catch (ActivityNotFoundException e) {
							// When no app handles the set-as intent, the system wallpaper picker
							// is tried next; failing that, the asset is written directly as in the
							// legacy branch.
							if (WallpaperHelper.hasWallpaperPicker()) {
								WallpaperHelper.openWallpaperPicker(this);
								return;
							}
							// Something went wrong and there is no system handler for
							// the set wallpaper intent.  Just use the legacy wallpaper.
							try {
								if (photoAssetPath != "") {
									try {
										wallpaperPending = true;
										try (InputStream in = getResources().getAssets()
												.open(photoAssetPath)) {
											WallpaperManager wm =
													WallpaperManager.getInstance(this);
											wm.setStream(in);
										}
										getActivityTitleForAnalytics();
										Analytics.trackEvent("Photo", "Set as wallpaper", photoAssetPath);
										Analytics.trackEvent("Photo", "Set as wallpaper");
									} catch (IOException ex) {
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper,
												Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException npe) {
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Listens for ACTION_WALLPAPER_CHANGED. The success toast is shown, and the flag cleared, only
	 * while this activity has a direct write pending, so other wallpaper changes stay silent.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Supplies one PhotoViewerFragment per photo-file entry and reads the page count from the
	 * resource array on each call. fragmentsByPosition keeps weak references to live pages so the
	 * captions toggle can reach them without holding destroyed fragments in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragmentsByPosition =
				new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public final int getCount() {
			return getResources().getStringArray(R.array.Gallery56708_photo_files).length;
		}

		@Override
		public final void destroyItem (ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Clearing the weak reference marks the page as gone; the map entry itself stays until
			// the position is instantiated again.
			WeakReference<Fragment> ref = fragmentsByPosition.get(position);
			if (ref != null)
				ref.clear();
		}

		@Override
		public final Fragment getItem(int position) {
			Resources resources = getResources();
			if (resources == null) {
				return null;
			}
			String[] files = resources.getStringArray(R.array.Gallery56708_photo_files);
			String[] titles = resources.getStringArray(R.array.Gallery56708_photo_titles);
			String[] captions = resources.getStringArray(R.array.Gallery56708_photo_captions);
			if (files == null || titles == null || captions == null)
				return null;

			// The three arrays are indexed in parallel, so the titles and captions arrays need at
			// least as many entries as the files array.
			return PhotoViewerFragment.newInstance(
					"Gallery56708/gallery_451551_492409_56708/" + files[position],
					titles[position], captions[position], captionsVisible, imageCache);
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// Any earlier reference for this position is cleared and replaced, so the map holds at
			// most one entry per position.
			Object page = super.instantiateItem(container, position);
			if (page != null) {
				PhotoViewerFragment frag = (PhotoViewerFragment) page;
				WeakReference<Fragment> ref = fragmentsByPosition.get(position);
				if (ref != null)
					ref.clear();
				fragmentsByPosition.put(position, new WeakReference<Fragment>(frag));
			}
			return page;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery56708_activity_title);
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Update both pages that are visible while scrolling.
		updatePageState(position, captionsVisible, false);
		// On the last page position + 1 equals the count, and updatePageState ignores it.
		updatePageState(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		// Resets the pager's activeView before the newly selected page gets the caption state.
		viewPager.activeView = null;
		updatePageState(position, captionsVisible, false);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = viewPager.getCurrentItem();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// Group ids match those set in onCreateContextMenu: 1 for wallpaper and 3 for share; group
		// 2 is consumed with no action.
		switch (item.getGroupId()) {
			case 1:
				if (wallpaperSupported) {
					checkPermissionAndSetWallpaper();
				}
				return true;
			case 2:
				return true;
			case 3:
				if (shareSupported) {
					Intent shareIntent = createShareIntent(position);
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery56708_activity_title);

		if (savedInstanceState != null) {
			// A missing key defaults to true, while a fresh start uses defaultCaptionState.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsVisible = defaultCaptionState;
		}
		// The cache has to exist before the adapter is attached, because getItem passes it to
		// every fragment.
		imageCache = ImageCache.getInstance(this);

		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(wallpaperReceiver, wallpaperFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		viewPager = findViewById(R.id.pager);
		// Converts 16 dp to pixels for the display density, e.g. 32 px at density 2.0.
		viewPager.setPageMargin(
				(int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		if (useIntentIndex) {
			int currentItem = -1;
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// -1 marks a missing extra, which leaves the pager on its first page.
				currentItem = bundle.getInt("index_position", -1);
			}
			if (currentItem != -1) {
				// Passing false jumps to the page without the scroll animation.
				viewPager.setCurrentItem(currentItem, false);
			}
		}
		findViewById(R.id.contentAdLayout);
		int adType = AdConfig.adType;
		// Ads are loaded at creation, and onDelayedAdLoad repeats the same call.
		AdManager.loadAds();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (wallpaperSupported) {
			// Only the group id matters here, because onContextItemSelected switches on it.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareSupported) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		// Hide menus if the system does not support it.
		if (menu != null) {
			// While defaultCaptionState is false, the captions toggle is removed from the inflated
			// menu.
			if (!defaultCaptionState) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperSupported) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareSupported) {
			// Added in code with the R.id.share id that onOptionsItemSelected handles, and shown
			// as a toolbar action with a share icon.
			MenuItem mi = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				mi.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		int adType = AdConfig.adType;
		AdManager.loadAds();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.captions:
				// The current page gets isNewStatus true, and the other live pages taken from the
				// weak map get false.
				captionsVisible = !captionsVisible;
				int pagerPosition = viewPager.getCurrentItem();
				updatePageState(pagerPosition, captionsVisible, true);

				// Pages whose reference is cleared or collected are skipped; they pick up
				// captionsVisible when getItem recreates them.
				for (int i = 0; i < pagerAdapter.getCount(); ++i) {
					Fragment fragment = null;
					WeakReference<Fragment> ref = pagerAdapter.fragmentsByPosition.get(i);
					if (ref != null) {
						fragment = ref.get();
					}
					PhotoViewerFragment photoFragment = (PhotoViewerFragment) fragment;
					if (i != pagerPosition && photoFragment != null) {
						photoFragment.setCaptionVisible(captionsVisible, false);
					}
				}
				return true;

			case R.id.share:
				startActivity(createShareIntent(viewPager.getCurrentItem()));
				return true;

			case R.id.set_as_wallpaper:
				checkPermissionAndSetWallpaper();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// Callback for accepting or rejecting app's permission request.
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
	                                       int[] grantResults) {
		// Case 2 matches the request code used in checkPermissionAndSetWallpaper.
		switch (requestCode) {
			case 2: {
				// Check if we've storage permission. If not, do nothing.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					applyPhotoAsWallpaperOrSetAs(viewPager.getCurrentItem());
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		if (state != null) {
			// Restores the flag before the superclass restores fragment state, using the same
			// CaptionState key and true default as onCreate.
			captionsVisible = state.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// Saved under the key that onCreate and onRestoreInstanceState read back.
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

	@Override
	protected int getDetailOverridesResId() {
		// Unpinned detail styles are swapped for their pinned counterparts, and any other style
		// passes through unchanged.
		int result = super.getDetailOverridesResId();
		if (result == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
		} else if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		return result;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static navigation helper with the "material" key.
		return parentNavigator.isParentReachable(this, "material");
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
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
