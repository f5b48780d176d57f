/*
 * Shows the photos bundled as app assets in a swipeable pager, one fragment per entry in the
 * Gallery56694 string arrays, and lets the user toggle captions, share the current photo, or set
 * it as wallpaper. Setting a wallpaper first needs the storage-write permission, asked for
 * directly or after a rationale dialog; the result comes back in onRequestPermissionsResult under
 * request code 2. setPhotoAs then copies the asset into the public pictures folder, finds or adds
 * its media store row and opens an "attach data" chooser, falling back to the system picker or
 * WallpaperManager. A receiver lives from onCreate to onDestroy and shows a toast while
 * wallpaperPending is set, and caption visibility is saved under "CaptionState".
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

public class Gallery56694_Content extends AndromoActivity implements ViewPager.OnPageChangeListener
{
	/**
	 * Created in onCreate before the pager gets it; setCaptionsForPage and the caption toggle both
	 * read its getCount and cached fragments.
	 */
	Gallery56694_Content.PhotoPagerAdapter pagerAdapter;
	PhotoViewPager photoPager;
	int pendingIndex = -1;
	/**
	 * Set to 2 by checkPermissionThenSetWallpaper and sent as the request code;
	 * onRequestPermissionsResult matches the literal 2, so the two must stay equal.
	 */
	private int permissionRequestCode;

	/**
	 * Static, so every instance of this activity shares one helper; only isParentReachable uses
	 * it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	private boolean restorePosition = true;
	/**
	 * Decided once per instance; it gates the context and options menu entries as well as
	 * setPhotoAs itself.
	 */
	private boolean wallpaperSupported = !DeviceCapabilities.isWallpaperUnsupported();
	private boolean shareSupported = true;
	private boolean captionsEnabledByDefault = false;

	private final BroadcastReceiver wallpaperChangedReceiver = new Gallery56694_Content.WallpaperChangeReceiver();
	/**
	 * Set to true just before a direct WallpaperManager.setStream call and cleared on IOException
	 * or by the receiver after it shows its toast, so changes made by other apps show no toast.
	 */
	private boolean wallpaperPending = false;

	/**
	 * Only the starting value; onCreate and onRestoreInstanceState overwrite it from the saved
	 * bundle.
	 */
	private boolean captionsVisible = captionsEnabledByDefault;
	private ImageCache imageCache = null;

	/**
	 * Resolves the asset path, picks a target name, makes sure the folder exists, reserves a free
	 * file name through uniqueFilePath, copies the asset bytes and asks the media scanner to index
	 * the copy. Returns the file URI of the copy, or null when the index has no photo path.
	 */
	private Uri copyPhotoToGallery(int photoIndex, boolean isWallpaper) {

		Uri uri = null;
		final String photoPath = getPhotoPath(photoIndex);

		if (photoPath != "") {

			// TODO: refactor this so the paths only exist in one place
			uri = Uri.parse(photoPath);

			if (uri != null) {

				String fileName = uri.getLastPathSegment();
				// Takes everything from the last dot on, e.g. "lotus.jpg" gives ".jpg", and
				// "lotus" with no dot gives "".
				String fileExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));

				// For a wallpaper the base name is replaced and the extension kept, so "lotus.png"
				// becomes "wallpaper.png"; an empty name falls back to "wallpaper.jpg".
				if (isWallpaper) {

					if (fileName == null || "".equals(fileName)) {
						fileName = "wallpaper";
						fileExtension = ".jpg";
					} else {
						fileExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					}

				} else {

					// Ordinary copies keep the asset's own name and only fall back to "image.jpg"
					// when there is none.
					if (fileName == null || "".equals(fileName)) {
						fileExtension = ".jpg";
						fileName = "image";
					}

				}

				File file = null;
				File downloadDirectory;
				// From API 8 the platform's public pictures directory is used; older devices build
				// the same "Pictures" subpath under the external storage root by hand, so both end
				// in the same named subfolder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

					downloadDirectory = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES),
							File.separator + "Bhagavad Gita Gallery");
				} else {

					downloadDirectory =
							new File(Environment.getExternalStorageDirectory()
									+ File.separator + "Pictures"
									+ File.separator + "Bhagavad Gita Gallery");
				}

				// mkdirs also creates missing parent folders, which the copy needs because
				// FileOutputStream does not create them.
				if (!downloadDirectory.exists()) {
					downloadDirectory.mkdirs();
				}

				String photoFileName = downloadDirectory.getAbsolutePath();

				if (photoFileName != null)
					photoFileName = this.uniqueFilePath(photoFileName, fileName, fileExtension);

				if (photoFileName != null) {

					uri = Uri.parse(photoFileName);

					if (uri != null)
						file = new File(uri.getPath());
				} else {
					uri = null;
				}

				if (file != null) {

					try {

						// openFd gives a descriptor over the asset, which copyStream reads in
						// chunks into the target file.
						copyStream(this.getResources().getAssets().openFd(photoPath), file);
						// The scan broadcast lets the media store and gallery apps pick up the new
						// file; setPhotoAs still looks the file up or inserts it itself
						// afterwards.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
						this.sendBroadcast(mediaScanIntent);

					} catch (IOException e1) {

						// Deleting on failure drops a partly written copy so it does not linger in
						// the pictures folder.
						e1.printStackTrace();
						file.delete();

					}
				}
			}
		}

		return uri;
	}

	private static String uniqueFilePath(String pathOrDir, String baseName, String fileExtension) {

		String fileName = baseName + fileExtension;
		File file = new File(pathOrDir, fileName);
		int i = 0;

		while (file.exists()) {

			i++;
			fileName = baseName + i + fileExtension;
			file = new File(pathOrDir, fileName);

		}

		return "file://" + pathOrDir + File.separator + fileName;
	}

	/**
	 * When the permission is already granted the current page is set at once; otherwise the
	 * request is made, right away or after a rationale dialog, and work resumes in
	 * onRequestPermissionsResult.
	 */
	private void checkPermissionThenSetWallpaper() {

		permissionRequestCode = 2;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {

			setPhotoAs(photoPager.getCurrentItem());

		} else {

			// The rationale is true after the user has denied once without choosing not to be
			// asked again; then the reason is shown first and only OK goes on to the system
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {

						// Cancel makes no request, so the wallpaper is not set and no callback
						// follows.
						switch (which) {

							case DialogInterface.BUTTON_POSITIVE:

								final int REQUEST_EXTERNAL_STORAGE = permissionRequestCode; // use to handle callback

								// hopefully this brings up the permission dialog
								String[] PERMISSIONS_STORAGE = {
										Manifest.permission.WRITE_EXTERNAL_STORAGE
								};

								ActivityCompat.requestPermissions(Gallery56694_Content.this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);

								break;

							case DialogInterface.BUTTON_NEGATIVE:

								// cancel: do nothing

								break;

						}

					}
				};

				// ask if it's okay - just ask, nothing else
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
				builder.setPositiveButton(android.R.string.ok, onClickListener)
						.setNegativeButton(android.R.string.cancel, onClickListener);
				builder.create().show();

			} else {

				final int REQUEST_EXTERNAL_STORAGE = permissionRequestCode; // use to handle callback

				// hopefully this brings up the permission dialog
				String[] PERMISSIONS_STORAGE = {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
				};

				ActivityCompat.requestPermissions(Gallery56694_Content.this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return this.getString(R.string.Gallery56694_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Photo";
	}

	/**
	 * Swaps the two unpinned detail styles for their pinned forms so this screen always uses the
	 * pinned layout; any other style id is returned unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {

		// TODO: this is kludgy and hard to maintain across multiple activity subclasses; see if we can't just get
		// the styles element and check its parent resource
		int overridesResId = super.getDetailOverridesResId();

		if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			return R.style.DetailOverrides_PinnedWithBackgroundImage;

		if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage)
			return R.style.DetailOverrides_PinnedNoImage;

		return overridesResId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {

		// Parent activity class names come from a resource array that the base activity reads.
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

	@Override
	public final void onPageScrollStateChanged(int state) {

	}

	/**
	 * While dragging, the current page and the one to its right can both be on screen, so both get
	 * the current caption state without animation; setCaptionsForPage ignores position + 1 past
	 * the last page.
	 */
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		setCaptionsForPage(position, captionsVisible, false);
		setCaptionsForPage(position + 1, captionsVisible, false);
	}

	/**
	 * Selecting a page resets the pager's activeView and reapplies the caption state to the new
	 * page without animation.
	 */
	@Override
	public final void onPageSelected(int position) {

		photoPager.activeView = null;

		setCaptionsForPage(position, captionsVisible, false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int photoPosition = photoPager.getCurrentItem();

		if (photoPosition != -1) {

			// Group ids match those given to menu.add in onCreateContextMenu: 1 for wallpaper and
			// 3 for share; any other group goes to the base class.
			switch (item.getGroupId()) {

				case 1: // set as wallpaper

					if (wallpaperSupported)
						this.checkPermissionThenSetWallpaper();

					return true;

				case 2: // set as (generic)

					// TODO call a method that does that shit

					return true;

				case 3: // share (generic)

					if (shareSupported) {

						// createShareIntent returns null when sharing is off or the photo has no
						// path, hence the check before starting it.
						Intent shareIntent = createShareIntent(photoPosition);

						if (shareIntent != null)
							startActivity(shareIntent);

					}

					return true;

				default:

					return super.onContextItemSelected(item);

			}

		} else {

			return super.onContextItemSelected(item);

		}

	}

	/**
	 * Caption state is restored before the adapter exists because getItem passes captionsVisible
	 * to each new fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Gallery56694_activity_title);

		// After a restart a missing key reads as true; a fresh start uses
		// captionsEnabledByDefault, which is false.
		this.captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean(
				"CaptionState", true) : captionsEnabledByDefault;
		// Needed before the adapter, since every fragment built in getItem gets this cache.
		this.imageCache = ImageCache.getInstance(this);

		final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy; the receiver only reacts while
		// wallpaperPending is set.
		registerReceiver(this.wallpaperChangedReceiver, intentFilter);

		pagerAdapter = new Gallery56694_Content.PhotoPagerAdapter(getSupportFragmentManager());
		photoPager = findViewById(R.id.pager);
		// The 16dp page gap is turned into pixels for the current density, e.g. 32 px at a density
		// of 2.0.
		photoPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				this.getResources().getDisplayMetrics()));
		photoPager.setAdapter(pagerAdapter);
		photoPager.setOnPageChangeListener(this);

		// The launching intent's "index_position" extra picks the first page without a scroll
		// animation; -1, or no extra, leaves the pager on page 0.
		if (restorePosition) {

			final int previousPosition = getPreviousPositionFromBundle();
			if (previousPosition != -1)
				photoPager.setCurrentItem(previousPosition, false);

		}

		findViewById(R.id.contentAdLayout);
		final int adType = com.prilezo.gallery.ads.AdConfig.adType;
		// Ads load on creation and again from onDelayedAdLoad, which does the same steps.
		AdManager.loadAds();
	}

	/**
	 * Both entries use item id 0, so onContextItemSelected tells them apart only by group id.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (wallpaperSupported)
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);

		if (shareSupported)
			menu.add(3, 0, 0, R.string.photo_context_menu_share);

	}

	/**
	 * After inflation the captions item is removed when captions are off by default and the
	 * wallpaper item when wallpaper is unsupported; share is added in code under R.id.share with
	 * an icon and always shown as an action.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {

			if (!captionsEnabledByDefault)
				menu.removeItem(R.id.captions);

			if (!wallpaperSupported)
				menu.removeItem(R.id.set_as_wallpaper);
		}

		if (shareSupported) {

			MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		final int adType = com.prilezo.gallery.ads.AdConfig.adType;
		AdManager.loadAds();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		unregisterReceiver(this.wallpaperChangedReceiver);
	}

	/**
	 * Toggling captions animates only the current page; other live fragments switch at once, and
	 * pages made later get the new value through getItem.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.captions:

				this.captionsVisible = !this.captionsVisible;

				int position = this.photoPager.getCurrentItem();

				this.setCaptionsForPage(position, this.captionsVisible, true);

				// TODO copy this to a method and call it from onDelayedAdLoad?
				for (int i = 0; i < this.pagerAdapter.getCount(); i++) {

					// getFragmentAt gives null for pages never built or already released, so those
					// are skipped.
					PhotoViewerFragment fragment = null;

					if (this.pagerAdapter != null)
						fragment = (PhotoViewerFragment) this.pagerAdapter.getFragmentAt(i);

					if (i != position && fragment != null)
						fragment.setCaptionVisible(this.captionsVisible, false);

				}

				return true;

			case R.id.set_as_wallpaper:

				this.checkPermissionThenSetWallpaper();

				return true;

			case R.id.share:

				Intent shareIntent = createShareIntent(this.photoPager.getCurrentItem());

				startActivity(shareIntent);

				return true;

			default:

				return super.onOptionsItemSelected(item);

		}
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	/**
	 * Uses the page that is current when the answer arrives, not when the request was made. An
	 * empty grantResults array, as when the request is interrupted, is treated as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {

			case 2: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// user agreed: permission has now been granted: proceed with wallpaper
					setPhotoAs(photoPager.getCurrentItem());
				}
				return;

			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// must check other permissions above, or pass back to its superclass

	}

	/**
	 * Reads the same "CaptionState" key and default as onCreate, so both paths agree.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		if (savedInstanceState != null)
			this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {

		super.onResume();

		// TODO: call onResume on all fragments? Or at least the visible ones?

	}

	/**
	 * The value saved here is read back by onCreate and onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (outState != null)
			outState.putBoolean("CaptionState", captionsVisible);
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
	 * Reads the launching intent's extras, not the saved instance state; returns -1 when there are
	 * no extras or no key.
	 */
	private int getPreviousPositionFromBundle() {

		final Bundle extras = this.getIntent().getExtras();

		return extras != null ? extras.getInt("index_position", -1) : -1;
	}

	/**
	 * Positions below 0 or at or past getCount are ignored, so callers can pass position + 1 on
	 * the last page.
	 */
	private void setCaptionsForPage(int position, boolean visible, boolean animate) {

		if (position >= 0 && position < pagerAdapter.getCount()) {

			// instantiateItem returns the fragment already held for that position or builds one
			// through getItem, and the adapter override records it in fragmentsByPosition.
			final PhotoViewerFragment fragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.photoPager, position);

			if (fragment != null) {

				fragment.setCaptionVisible(visible, animate);
			}
		}
	}

	/**
	 * Copies in 8 KB chunks until read returns -1, closes both streams in finally, and rethrows
	 * errors so copyPhotoToGallery can delete the partial file.
	 */
	private static void copyStream(AssetFileDescriptor assetFileDescriptor, File file)
			throws IOException {

		byte[] buf = new byte[8192];
		InputStream is = null;
		OutputStream os = null;
		int c = 0;

		try {

			is = new BufferedInputStream(assetFileDescriptor.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(file));

			while ((c = is.read(buf)) != -1) {

				os.write(buf, 0, c);
			}

		} catch (IOException ex) {

			ex.printStackTrace();

			throw ex;

		} finally {

			try {

				if (is != null)
					is.close();

				if (os != null)
					os.close();

			} catch (IOException iox) {

				iox.printStackTrace();

				throw iox;
			}
		}
	}

	/**
	 * Builds a JPEG ACTION_SEND intent whose stream extra is a content URI on the app's
	 * FileAssetProvider authority followed by the asset path, wrapped in a chooser. Returns null
	 * when sharing is off or the index has no photo.
	 */
	private Intent createShareIntent(int photoIndex) {

		if (shareSupported) {

			Intent shareIntent = null;

			if (shareSupported) {

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				final String photoPath = getPhotoPath(photoIndex);

				if (photoPath != "")
					shareIntent.putExtra(Intent.EXTRA_STREAM,
							Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + photoPath));
				else
					shareIntent = null;

			}

			if (shareIntent != null)
				return Intent.createChooser(shareIntent, getString(R.string.share_using));

		}

		return null;
	}

	/**
	 * Returns "" for an index outside the array or a blank entry; callers take "" to mean there is
	 * no photo.
	 */
	private String getPhotoPath(int photoIndex) {

		final String[] galleryImageFiles = this.getResources().getStringArray(R.array.Gallery56694_photo_files);

		if (photoIndex >= 0 && photoIndex < galleryImageFiles.length) {

			// Prefixes the gallery's asset folder, as getItem does, so the share, copy and
			// wallpaper paths match what the pager displays.
			return (!galleryImageFiles[photoIndex].isEmpty() ? "Gallery56694/gallery_451551_492409_56694/" + galleryImageFiles[photoIndex] : "");

		}

		return "";
	}

	/**
	 * Below API 9, and only when WallpaperHelper.supportsSetAs is false, the asset is streamed
	 * straight into WallpaperManager. Otherwise the photo is copied into the pictures folder and
	 * offered through an ACTION_ATTACH_DATA chooser, with fallbacks when no app can take it.
	 */
	private void setPhotoAs(int photoIndex) {

		if (wallpaperSupported) {

			// very old platforms set the wallpaper directly from the asset
			boolean doUseDeprecatedSetWallpaperFunc = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
					&& !WallpaperHelper.supportsSetAs();

			if (doUseDeprecatedSetWallpaperFunc) {

				final String photoPath = getPhotoPath(photoIndex);

				if (photoPath != "") {

					try {

						this.wallpaperPending = true;

						// try-with-resources closes the asset stream once setStream returns;
						// wallpaperPending is set first so the change broadcast leads to the
						// success toast.
						try (InputStream inputStream = getResources().getAssets().open(photoPath)) {
							WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
							wallpaperManager.setStream(inputStream);
						}

						Analytics.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", photoPath);
						Analytics.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper");

					} catch (IOException e) {
						this.wallpaperPending = false;

						Toast.makeText(this,
								R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}

				}

			} else {

				// use new shit

				if (wallpaperSupported) {

					final String photoPath = getPhotoPath(photoIndex);

					if (photoPath != "") {

						// copy photo to the public pictures folder then fire a native wallpaper setting intent:
						// if that isn't possible then use the wallpaper manager directly

						// make a copy of the pic in a folder we can actually see...

						Uri photoUri = copyPhotoToGallery(photoIndex, wallpaperSupported);

						// Assumes copyPhotoToGallery returned a URI, which it does whenever the
						// photo path is not empty.
						File photoFile = new File(photoUri.getPath());

						String photoFilePath = photoFile.getAbsolutePath();
						// Looks for a media store row whose DATA column equals the copy's absolute
						// path, passed as a selection argument.
						Cursor cursor = this.getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[]{MediaStore.Images.Media._ID},
								MediaStore.Images.Media.DATA + "=? ",
								new String[]{photoFilePath}, null);

						Uri photoMediaUri = null;
						// An existing row's id is appended to the external images URI, e.g. id 42
						// gives that content URI with "/42" at the end.
						if (cursor != null && cursor.moveToFirst()) {

							// the file is already known to the media store
							int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							photoMediaUri = Uri.withAppendedPath(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									String.valueOf(imageId));

						} else if (photoFile.exists()) {

							// the file is not in the media store yet
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, photoFilePath);

							photoMediaUri = this.getContentResolver().insert(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

						}
						if (cursor != null) {
							cursor.close();
						}

						// With no row and no file on disk there is no media URI, and nothing is
						// launched.
						if (photoMediaUri != null) {

							// if we've finished processing the file, launch the "set as" dialog and fire analytics events
							// TODO: check whether the user has some kind of invert alpha setting / setting that enables
							// dialogs to be dark on device. If not, go with light here and dark on content.

							Intent photoIntent = new Intent(Intent.ACTION_ATTACH_DATA);
							photoIntent.setDataAndType(photoMediaUri, "image/*");
							photoIntent.putExtra("mimeType", "image/*");
							// The grant flags let the app chosen from the chooser read and write
							// the media URI.
							photoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
									| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

							Intent chooserIntent = Intent.createChooser(
									photoIntent, this.getString(R.string.set_as_chooser_title));
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							Analytics.trackEvent(getActivityTypeForAnalytics(), "Set picture as", photoPath);
							Analytics.trackEvent(getActivityTypeForAnalytics(), "Set picture as");

							// ActivityNotFoundException leads to the system wallpaper picker when
							// one exists; otherwise the asset is set directly through
							// WallpaperManager.
							try {

								startActivity(chooserIntent);

							} catch (ActivityNotFoundException e) {

								// this may happen if device app set lacks a "use as wallpaper" app

								if (WallpaperHelper.hasWallpaperPicker()) {

									WallpaperHelper.openWallpaperPicker(this);

								} else {
									try {

										if (photoPath != "") {

											this.wallpaperPending = true;

											try (InputStream inputStream = getResources().getAssets().open(photoPath)) {
												WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
												wallpaperManager.setStream(inputStream);
											}

											Analytics.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", photoPath);
											Analytics.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper");

										}

									} catch (IOException ioe) {

										// TODO implement this everywhere
										this.wallpaperPending = false;

										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();

									} catch (NullPointerException npe) {

									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Holds a weak reference to each page's fragment so the activity can reach live fragments for
	 * caption changes without keeping destroyed pages in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		Map<Integer, WeakReference<Fragment>> fragmentsByPosition;

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
			fragmentsByPosition = new HashMap<>();
		}

		/**
		 * The map entry stays after destruction, but its reference is cleared, so getFragmentAt
		 * returns null for that position.
		 */
		@Override
		public final void destroyItem(ViewGroup viewGroup, int position, Object object) {

			super.destroyItem(viewGroup, position, object);

			// release the reference to a destroyed page
			WeakReference<Fragment> reference = this.fragmentsByPosition.get(position);
			if (reference != null)
				reference.clear();
		}

		/**
		 * Returns null for positions never built and for fragments that were destroyed or
		 * collected.
		 */
		public final Fragment getFragmentAt(int position) {

			WeakReference<Fragment> reference = this.fragmentsByPosition.get(position);

			return reference != null ? reference.get() : null;
		}

		/**
		 * Uses the same array as getPhotoPath and getItem, so page positions and photo indexes
		 * always match.
		 */
		@Override
		public final int getCount() {

			return getResources().getStringArray(R.array.Gallery56694_photo_files).length;
		}

		/**
		 * Takes the file, title and caption at the same index, so the titles and captions arrays
		 * need at least getCount entries. Returns null only when resources are unavailable.
		 */
		@Override
		public final Fragment getItem(int index) {

			Fragment fragment = null;

			// bundle data and instantiate a photo and return it

			Resources resources = Gallery56694_Content.this.getResources();

			if (resources != null) {

				final String[] galleryImageFiles = resources.getStringArray(R.array.Gallery56694_photo_files);
				final String[] galleryImageTitles = resources.getStringArray(R.array.Gallery56694_photo_titles);
				final String[] galleryImageCaptions = resources.getStringArray(R.array.Gallery56694_photo_captions);

				// The asset folder prefix here must match the one in getPhotoPath, or share and
				// wallpaper would point at other files than the page shows.
				if (galleryImageFiles != null && galleryImageTitles != null && galleryImageCaptions != null)

					// TODO: look up using map

					fragment = PhotoViewerFragment.newInstance("Gallery56694/gallery_451551_492409_56694/" + galleryImageFiles[index],
							galleryImageTitles[index],
							galleryImageCaptions[index],
							captionsVisible,
							imageCache
					);
			}

			return fragment;
		}

		/**
		 * Each call replaces the previous reference for the position, so the map always tracks the
		 * fragment most recently handed to the pager.
		 */
		@Override
		public final Object instantiateItem(ViewGroup viewGroup, int position) {

			Object fragment = super.instantiateItem(viewGroup, position);

			if (fragment != null) {

				PhotoViewerFragment castFragment = (PhotoViewerFragment) fragment;
				WeakReference<Fragment> reference = this.fragmentsByPosition.get(position);
				if (reference != null)
					reference.clear();
				this.fragmentsByPosition.put(position, new WeakReference<Fragment>(castFragment));
			}

			return fragment;
		}
	}

	/**
	 * Registered in onCreate for ACTION_WALLPAPER_CHANGED and unregistered in onDestroy.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {

			// Only changes this activity started through WallpaperManager show the toast; the flag
			// is cleared so a later change elsewhere shows nothing.
			if (Gallery56694_Content.this.wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

				Gallery56694_Content.this.wallpaperPending = false;
			}
		}
	}
}
