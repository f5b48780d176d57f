/*
 * Shows one gallery's photos in a swipeable pager, with one page per entry of a string-array
 * resource of asset file names, and lets the user share the current photo or set it as wallpaper.
 * Each photo path is the folder prefix joined to an array entry, and the same arrays drive the
 * page count, the page fragments and the share and wallpaper actions. Caption visibility is a
 * single activity-wide flag. It is pushed into pages as they scroll or are selected, toggled from
 * the options menu, and saved across recreation under "CaptionState". Setting a wallpaper first
 * passes a storage-permission check, then either streams the asset to WallpaperManager or copies
 * it into the public Pictures folder and offers an attach-data chooser. A receiver registered in
 * onCreate and unregistered in onDestroy shows a success toast for a pending direct set.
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

public class Gallery56684_Content extends AndromoActivity
		implements ViewPager.OnPageChangeListener {

	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager pager;
	int selectedIndex = -1;
	/**
	 * Set to 2 before each request so the rationale dialog's request uses the same code that
	 * onRequestPermissionsResult handles.
	 */
	private int permissionRequestCode;

	/**
	 * When true, onCreate moves the pager to the "index_position" extra of the launching intent.
	 */
	private boolean restoreIndexFromIntent = true;

	/**
	 * False on devices reported as lacking wallpaper support; it removes the wallpaper menu
	 * entries and makes setPhotoAsWallpaper return at once.
	 */
	private boolean wallpaperEnabled = !com.prilezo.gallery.DeviceCapabilities.isWallpaperUnsupported();
	private boolean shareEnabled = true;

	/**
	 * Used as the caption state on a fresh start, and when false onCreateOptionsMenu removes the
	 * captions toggle item.
	 */
	private boolean captionsDefault = false;

	private static AndromoActivity.NavigationHelper navigationHelper =
			new AndromoActivity.NavigationHelper();
	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperSetReceiver();
	/**
	 * True only while a direct WallpaperManager set started here is in flight, so the receiver's
	 * toast is not shown for wallpaper changes made elsewhere.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Field initializers run in declaration order, so captionsDefault is already assigned when
	 * this copies it.
	 */
	private boolean captionsVisible = captionsDefault;
	private ImageCache imageCache = null;

	/**
	 * Resource ids and the asset folder prefix come from the constructor, so a subclass can reuse
	 * this viewer with other arrays.
	 */
	private final int photoFilesArray;
	private final int photoTitlesArray;
	private final int photoCaptionsArray;
	private final String photoFolder;
	private final int activityTitle;

	/**
	 * Android creates activities through the no-argument constructor, which binds this gallery's
	 * own arrays, folder and title.
	 */
	public Gallery56684_Content() {
		this(R.array.Gallery56684_photo_files, R.array.Gallery56684_photo_titles,
				R.array.Gallery56684_photo_captions, "Gallery56684/gallery_451551_492409_56684/",
				R.string.Gallery56684_activity_title);
	}

	/** This viewer, showing another gallery's photos under its title. */
	protected Gallery56684_Content(int photoFilesArray, int photoTitlesArray, int photoCaptionsArray,
			String photoFolder, int activityTitle) {
		this.photoFilesArray = photoFilesArray;
		this.photoTitlesArray = photoTitlesArray;
		this.photoCaptionsArray = photoCaptionsArray;
		this.photoFolder = photoFolder;
		this.activityTitle = activityTitle;
	}

	private Uri copyPhotoToGallery(int index, boolean overwriteExisting) {
		String path = getPhotoPath(index);
		if (path != "") {
			Uri assetFileUri = Uri.parse(path);
			if (assetFileUri != null) {
				String imageName = assetFileUri.getLastPathSegment();
				// An asset name with no dot has no extension.
				String ext = imageName.lastIndexOf(".") < 0 ? "" : imageName.substring(imageName.lastIndexOf("."));

				// For wallpaper copies the base name becomes "wallpaper" and keeps the asset's
				// extension, so "sunset.png" gives "wallpaper.png"; an empty asset name falls back
				// to ".jpg".
				if (overwriteExisting) {
					if (imageName != null && !"".equals(imageName)) {
						ext = imageName.lastIndexOf(".") < 0 ? "" : imageName.substring(imageName.lastIndexOf("."));
						imageName = "wallpaper";
					} else {
						imageName = "wallpaper";
						ext = ".jpg";
					}
				} else {
					if (imageName == null || "".equals(imageName)) {
						imageName = "image";
						ext = ".jpg";
					}
				}

				File folder = null;
				// From FROYO on, the public Pictures directory is asked for directly; older builds
				// build the same layout by hand under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					folder = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), File.separator + "Bhagavad Gita Gallery");
				} else {
					folder = new File(Environment.getExternalStorageDirectory() +
							File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
				}
				// mkdirs also creates any missing parent folders.
				if (!folder.exists())
					folder.mkdirs();

				String uri = folder.getAbsolutePath();
				if (uri != null) {
					// uniqueFileUri probes the folder, so an earlier "wallpaper.png" is kept and
					// the new copy becomes "wallpaper1.png".
					uri = uniqueFileUri(uri, imageName, ext);
				}

				Uri destUri = null;
				File destFile = null;
				if (uri != null) {
					destUri = Uri.parse(uri);
					if (destUri != null) {
						destFile = new File(destUri.getPath());
					}
				}
				if (destFile != null) {
					try {
						// openFd only works for assets stored uncompressed in the package;
						// otherwise it throws an IOException, which lands in the catch below.
						copyAssetToFile(getResources().getAssets().openFd(path), destFile);
						// The scan request lets MediaStore and gallery apps pick up the new file,
						// but it runs asynchronously.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));
					} catch (IOException e) {
						e.printStackTrace();
						// Removes the partial file a failed copy leaves behind.
						destFile.delete();
					}
				}

				// destUri is returned even when the copy threw, so callers may get a URI whose
				// file is missing.
				return destUri;
			}
		}
		return null;
	}

	private static String uniqueFileUri(String targetDirectory, String baseName, String extensionWithDot) {
		String uniquePart = baseName + extensionWithDot;
		int i = 0;
		while ((new File(targetDirectory, uniquePart)).exists()) {
			uniquePart = baseName + (++i) + extensionWithDot;
		}
		return "file://" + targetDirectory + File.separator + uniquePart;
	}

	/**
	 * When the write-storage permission is granted it sets the current page as wallpaper at once.
	 * Otherwise it requests the permission, showing a rationale dialog first when the system asks
	 * for one, and returns. The set then resumes in onRequestPermissionsResult under code 2, and a
	 * refusal or Cancel ends the flow.
	 */
	private void ensureStoragePermissionThenSet() {
		permissionRequestCode = 2;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);

				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery56684_Content.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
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
				// The literal 2 matches permissionRequestCode and the case in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}
			return;
		}
		setPhotoAsWallpaper(pager.getCurrentItem());
	}

	/**
	 * instantiateItem returns the pager's existing fragment for the position or builds one through
	 * getItem. The range check drops positions such as position + 1 on the last page.
	 */
	private void applyCaptionStateToPage(int position, boolean shown, boolean animate) {
		if (position < 0 || position >= pagerAdapter.getCount())
			return;
		PhotoViewerFragment fragment = (PhotoViewerFragment)pagerAdapter.instantiateItem(pager, position);
		if (fragment != null) {
			fragment.setCaptionVisible(shown, animate);
		}
	}

	/**
	 * Streams the asset into targetFile in 8 KB chunks until read returns -1. Closing the buffered
	 * output stream flushes its last bytes, so errors from either close are logged and rethrown
	 * too. An exception thrown while closing replaces one already thrown by the copy.
	 */
	private static void copyAssetToFile(AssetFileDescriptor af, File targetFile) throws IOException {
		InputStream assetStream = null;
		OutputStream outStream = null;

		try {
			byte[] buffer = new byte[8192];
			assetStream = new BufferedInputStream(af.createInputStream());
			outStream = new BufferedOutputStream(new FileOutputStream(targetFile));
			int bytesRead = 0;
			while ((bytesRead = assetStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (assetStream != null) {
					assetStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Builds an ACTION_SEND intent whose stream extra is a content URI made of the provider
	 * authority followed by the asset path, wrapped in a chooser. It returns null when sharing is
	 * off or the position has no path. The type is always "image/jpeg", whatever the file's
	 * extension.
	 */
	private Intent createShareIntent(int position) {
		Intent sendIntent = null;

		if (shareEnabled) {
			String path = getPhotoPath(position);
			sendIntent = null;
			if (shareEnabled) {
				sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("image/jpeg");

				if (path != "") {
					sendIntent.putExtra(Intent.EXTRA_STREAM,
							Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + path));
				} else {
					sendIntent = null;
				}
			}
		}
		if (sendIntent != null) {
			return Intent.createChooser(sendIntent, getString(R.string.share_using));
		}
		return null;
	}

	/**
	 * Returns the folder prefix plus the array entry, or "" when the position is out of range or
	 * the entry is empty. Callers test for "" to skip the action, and the array is re-read from
	 * resources on each call.
	 */
	private String getPhotoPath(int position) {
		String path = "";
		String[] paths = getResources().getStringArray(photoFilesArray);
		if (position >= 0 && position < paths.length &&
				!paths[position].isEmpty()
				) {
			path = photoFolder +
					paths[position];
		}
		return path;
	}

	@SuppressLint("NewApi")
	private void setPhotoAsWallpaper(int position) {
		if (!wallpaperEnabled)
			return;

		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && !WallpaperHelper.supportsSetAs()) {
			String path = getPhotoPath(position);
			if (path != "") {
				try {
					// Marked pending before setStream so the wallpaper-changed broadcast that
					// follows a successful set finds the flag and shows the success toast.
					wallpaperPending = true;
					try (InputStream is = getResources().getAssets().open(path)) {
						WallpaperManager mgr = WallpaperManager.getInstance(this);
						mgr.setStream(is);
					}

					getActivityTitleForAnalytics();
					Analytics.trackEvent("Photo", "Set as wallpaper", path);
					Analytics.trackEvent("Photo", "Set as wallpaper");
				} catch (IOException e) {
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
			return;
		} else {
			if (wallpaperEnabled) {
				String path = getPhotoPath(position);
				if (path != "") {
					// wallpaperEnabled is true on this path, so the copy is named "wallpaper" plus
					// the asset's extension.
					Uri imageUri = copyPhotoToGallery(position, wallpaperEnabled);

					File imageFile = new File(imageUri.getPath());
					String imagePath = imageFile.getAbsolutePath();
					// Looks for an existing MediaStore row whose DATA column equals the copy's
					// absolute path, to reuse its id as a content URI.
					Cursor cursor = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[]{MediaStore.Images.Media._ID},
							MediaStore.Images.Media.DATA + "=? ",
							new String[]{imagePath}, null);
					Uri attachedUri = null;
					if (cursor != null && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
						attachedUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								String.valueOf(id));
					} else {
						// The scan request sent by the copy may not have finished yet. Inserting a
						// row by path gives a content URI at once, but only if the copy actually
						// exists.
						if (imageFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA, imagePath);
							attachedUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
					}
					if (cursor != null) {
						cursor.close();
					}

					if (attachedUri != null) {
						final Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
						setAsIntent.setDataAndType(attachedUri, "image/*");
						setAsIntent.putExtra("mimeType", "image/*");
						// The grant flags let whichever app the user picks open the content URI;
						// NEW_TASK is added to the chooser below.
						setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						final Intent chooseIntent = Intent.createChooser(setAsIntent,
								getString(R.string.set_as_chooser_title));
						chooseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						getActivityTitleForAnalytics();
						Analytics.trackEvent("Photo", "Set picture as", path);
						Analytics.trackEvent("Photo", "Set picture as");
						try {
							startActivity(chooseIntent);
							return;
						} catch (ActivityNotFoundException e) {
							// No compatible activity available to handle this intent.
							// Set the image as system wallpaper.

							if (WallpaperHelper.hasWallpaperPicker()) {
								WallpaperHelper.openWallpaperPicker(this);
								return;
							}
							
							try {
								if (path != "") {
									try {
										wallpaperPending = true;
										try (InputStream is = getResources().getAssets().open(path)) {
											WallpaperManager mgr = WallpaperManager.getInstance(this);
											mgr.setStream(is);
										}

										getActivityTitleForAnalytics();
										Analytics.trackEvent("Photo", "Set as wallpaper", path);
										Analytics.trackEvent("Photo", "Set as wallpaper");
									} catch (IOException e2) {
										wallpaperPending = false;
										Toast.makeText(this, com.prilezo.gallery.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch(NullPointerException e2) {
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

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// While dragging, both the current page and the next one can be on screen, so both get the
		// caption state without animation.
		applyCaptionStateToPage(position, captionsVisible, false);
		applyCaptionStateToPage(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		pager.activeView = null;
		// The newly selected page is brought to the shared caption state without animation.
		applyCaptionStateToPage(position, captionsVisible, false);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(activityTitle);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Swaps the two unpinned detail styles for their pinned counterparts; any other style id
	 * passes through unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int id = super.getDetailOverridesResId();
		if (id == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (id == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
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
	 * Group ids match those added in onCreateContextMenu: group 1 starts the wallpaper flow and
	 * group 3 shares the current photo. Group 2 is consumed without doing anything, and other
	 * groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int currentIndex = pager.getCurrentItem();
		if (currentIndex == -1)
			return super.onContextItemSelected(item);

		boolean done = false;

		switch (item.getGroupId()) {
		case 1:
			if (wallpaperEnabled) {
				ensureStoragePermissionThenSet();
			}
			done = true;
				break;
		case 2:
			done = true;
			break;
		case 3:
			if (shareEnabled) {
				Intent intent = createShareIntent(currentIndex);
				if (intent != null) {
					startActivity(intent);
				}
			}
			done = true;
			break;
		default:
				break;
		}

		if (done) {
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(activityTitle);

		// A missing "CaptionState" key in a saved bundle reads as true; a fresh start uses
		// captionsDefault.
		captionsVisible = (savedInstanceState != null) ?
				savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
		imageCache = ImageCache.getInstance(this);

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy, so each created instance keeps exactly
		// one registration.
		registerReceiver(wallpaperChangedReceiver, intentFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		pager = findViewById(R.id.pager);
		// Converts 16 dp to pixels for the gap between pages; on a density of 2.0 that is 32 px.
		pager.setPageMargin(
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
						getResources().getDisplayMetrics()));
		// The adapter is attached before the intent's index is applied, so setCurrentItem works
		// against the real page count.
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (restoreIndexFromIntent) {
			Intent intent = getIntent();
			int index = -1;
			Bundle extras = intent.getExtras();
			if (extras != null) {
				index = extras.getInt("index_position", -1);
			}
			// -1 means the extra is absent, so the pager stays on its first or restored page.
			if (index != -1) {
				pager.setCurrentItem(index, false);
			}
		}

		findViewById(R.id.contentAdLayout);
		int adType = com.prilezo.gallery.ads.AdConfig.adType;
		com.prilezo.gallery.AdManager.loadAds();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	/**
	 * Inflates the menu, removes the captions and wallpaper items when they are disabled, then
	 * adds a share item in code with an icon, always shown as an action.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			if (!captionsDefault) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		MenuItem item;
		if (shareEnabled) {
			item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		int adType = com.prilezo.gallery.ads.AdConfig.adType;
		com.prilezo.gallery.AdManager.loadAds();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperChangedReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The captions toggle animates the current page and updates the other live fragments from
		// the adapter's weak map without animation. Pages created later get the flag through
		// getItem.
		switch(item.getItemId()) {
		case R.id.captions:
			captionsVisible = !captionsVisible;
			int currentItem = pager.getCurrentItem();
			applyCaptionStateToPage(currentItem, captionsVisible, true);
			for (int i = 0; i < pagerAdapter.getCount(); i ++) {
				Fragment cached = null;
				WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentsByPosition.get(i);
				if (fragmentRef != null) {
					cached = fragmentRef.get();
				}
				PhotoViewerFragment fragment = (PhotoViewerFragment)cached;
				if (i != currentItem && fragment != null) {
					fragment.setCaptionVisible(captionsVisible, false);
				}
			}
			return true;
		case R.id.share:
			startActivity(createShareIntent(pager.getCurrentItem()));
			return true;
		case R.id.set_as_wallpaper:
			ensureStoragePermissionThenSet();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 2 is the storage request made for the wallpaper; if the first result is a grant,
		// the current page is set as wallpaper.
		switch(requestCode) {
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setPhotoAsWallpaper(pager.getCurrentItem());
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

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

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

    /**
     * ACTION_WALLPAPER_CHANGED fires for any wallpaper change, so the pending flag limits the
     * success toast to sets started by this activity.
     */
    private final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
								Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
								wallpaperPending = false;
			}
		}
	}

	/**
	 * Besides serving pages, it keeps weak references to live fragments by position, so the
	 * caption toggle can reach them without keeping destroyed pages in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		Map<Integer, WeakReference<Fragment>> fragmentsByPosition = new HashMap<Integer, WeakReference<Fragment>>();

	    public PhotoPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			// Clears the reference when the pager drops a page; the map entry itself stays until
			// instantiateItem replaces it.
			WeakReference<Fragment> fragmentRef = fragmentsByPosition.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}
		}

	    @Override
	    public final int getCount() {
	        // The file array sets the count, so the title and caption arrays must be at least as
	        // long, since getItem indexes all three by the same position.
	        return getResources().getStringArray(photoFilesArray).length;
	    }

	    @Override
		public final Fragment getItem(int position) {
			Resources res = getResources();
			if (res == null) return null;

			String[] imageNames = res.getStringArray(photoFilesArray);
			String[] imageTitles = res.getStringArray(photoTitlesArray);
			String[] imageCaptions = res.getStringArray(photoCaptionsArray);

			if (imageNames != null && imageTitles != null && imageCaptions != null) {
				// The current caption flag is passed in, so pages created after a toggle start in
				// the right state.
				return PhotoViewerFragment.newInstance(
						photoFolder + imageNames[position],
						imageTitles[position], imageCaptions[position],
						captionsVisible, imageCache);
				} else {
					return null;
				}
			}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns a fragment it still holds for this position or one newly
			// built by getItem; the map then points at that fragment.
			Object object = super.instantiateItem(container, position);
			if (object != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment)object;
				WeakReference<Fragment> fragmentRef = fragmentsByPosition.get(position);
				if (fragmentRef != null) {
					fragmentRef.clear();
				}
				fragmentsByPosition.put(position, new WeakReference<Fragment>(fragment));
			}
			return object;
		}
	}
}
