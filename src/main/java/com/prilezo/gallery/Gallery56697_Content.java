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
import android.support.v7.app.AlertDialog;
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
 * The activity class for viewing photos from a gallery.
 */
public class Gallery56697_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
	PhotoViewPager photoPager;
	PhotoPagerAdapter pagerAdapter;

	int selectedIndex = -1;

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * Keep a reference to each of the fragments, keyed by their position in the adapter.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();
		
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int i) {
			Resources res = getResources();
			if (res != null) {
				String[] photos = res.getStringArray(R.array.Gallery56697_photo_files);
				String[] titles = res.getStringArray(R.array.Gallery56697_photo_titles);
				String[] captions = res.getStringArray(R.array.Gallery56697_photo_captions);
				if (photos != null && titles != null && captions != null) {
					// Instantiate a new fragment.
					Fragment fragment = PhotoViewerFragment.newInstance("Gallery56697/gallery_451551_492409_56697/" + photos[i],
									titles[i], captions[i], captionsVisible, imageCache);
					return fragment;
				} else {
					return null;
				}
			} else {
				return null;
			}
		}
		
		@Override
		public int getCount() {
			Resources res = getResources();
			return res.getStringArray(R.array.Gallery56697_photo_files).length;
		}

		/**
		 * Override FragmentStatePagerAdapter's instantiateItem to get reference to fragment as well.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super.instantiateItem ends up calling getItem above
			Object ret = super.instantiateItem(container, position);

			if (ret != null) {
				PhotoViewerFragment photoFragment = (PhotoViewerFragment) ret;

				// A fragment recreated at the same position replaces the old entry, so the map
				// never holds two fragments for one page.
				WeakReference<Fragment> prev = fragmentRefs.get(position);
				if (prev != null) {
					prev.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(photoFragment));
			}
			return ret;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// The entry stays in the map with its reference cleared. Readers must treat a null
			// get() as "no live fragment".
			WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}
		}
	}
	
	private boolean restorePosition = true;
	// Whether viewer allow user to set the photo as wallpaper
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
	// Whether the share option will be enabled or not
	private boolean shareEnabled = true;
	// Whether captions are visible on application load by default. This value can be changed by clicking the menu option.
	private boolean captionsDefault = false;
	/**
	 * This is only the field's start value. onCreate always overwrites it, either from saved state
	 * or from captionsDefault.
	 */
	private boolean captionsVisible = captionsDefault;

	/**
	 * Image cache handed to each photo viewer fragment.
	 */
	private ImageCache imageCache = null;

	private Uri exportPhotoToPictures(int index, boolean isWallpaper) {
		// First get the path to the asset file
		String assetPath = getPhotoAssetPath(index);
		if (assetPath == "") {
			return null;
		}

		// Convert the path (URI coded) into a Uri
		Uri uri = Uri.parse(assetPath);
		if (uri == null) {
			return null;
		}

		/**
		 * Get the file base name and type from the asset name, and then create an appropriate file under
		 * the Pictures folder so the file is visible via the Gallery.
		 */
		File dest = null;
		String assetLastSegment = uri.getLastPathSegment();
		String fileName = assetLastSegment;
		// The extension keeps its leading dot, so "photo.png" gives ".png". It is appended
		// directly after the base name when the destination file is named.
		String fileType = assetLastSegment.lastIndexOf(".") < 0 ? "" : assetLastSegment.substring(assetLastSegment.lastIndexOf("."));

		// Overrides in case of missing or invalid correct name
		if (isWallpaper) {
			fileName = "wallpaper";
			if (assetLastSegment == null || ("".equals(assetLastSegment))) {
				fileType = ".jpg";
			}
		} else {
			if (assetLastSegment == null || ("".equals(assetLastSegment))) {
				fileName = "image";
				fileType = ".jpg";
			}
		}

		File folder;
		// From API 8 the platform gives the public Pictures directory directly. Older devices
		// build the same path by hand under the external storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			folder = new File (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Bhagavad Gita Gallery");
		} else {
			folder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
		}
		if (!folder.exists()) {
			// The result of mkdirs is not checked. If the folder cannot be made, the copy below
			// fails with an IOException and is logged.
			folder.mkdirs();
		}

		String outputFileUrl;
		// Fail gracefully if external SD card not accessible
		String pathnameFolder = folder.getAbsolutePath();
		if (pathnameFolder != null) {
			// The name is made unique before copying so an earlier export is never overwritten.
			outputFileUrl = uniqueFileUrl(pathnameFolder, fileName, fileType);
		} else {
			outputFileUrl = null;
		}
		// From here uri holds the destination file rather than the asset. It stays null, and so
		// does the return value, when no destination could be built.
		uri = null;
		if (outputFileUrl != null) {
			uri = Uri.parse(outputFileUrl);
			if (uri != null) {
				dest = new File(uri.getPath());
			}
		}
		if (dest != null) {
			// Only copy if there is a valid file (based on Uri, otherwise skip and return null Uri)
			try {
				// openFd only works on assets stored uncompressed. For a compressed asset it
				// throws an IOException, which is logged, and the returned Uri then points at a
				// file that was never written.
				AssetFileDescriptor fd = getResources().getAssets().openFd(assetPath);
				copyAssetToFile(fd, dest);

				// Ask the media scanner to pick up the new file so the Gallery shows it.
				Intent fileScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
				sendBroadcast(fileScanIntent);
			} catch (IOException e) {
				e.printStackTrace();
				dest.delete();
			}
		}
		return uri;
	}

	private static String uniqueFileUrl(String folder, String fileName, String fileType) {
		String destName = fileName + fileType;
		File filePath = new File(folder, destName);
		int counter = 0;
		// The counter starts after the bare name. If "image.jpg" and "image1.jpg" exist, the loop
		// stops at "image2.jpg". The check and the later write are separate steps, so the name is
		// unique only at the moment of the check.
		while (filePath.exists()) {
			counter++;
			destName = fileName + counter + fileType;
			filePath = new File(folder, destName);
		}
		// Prepend a URI scheme so the result can be parsed back into a Uri.
		return "file://" + folder + File.separator + destName;
	}

	private int permissionRequestCode;

	/**
	 * Requests permission to write to external storage (if necessary), and then sets the
	 * current photo as wallpaper.
	 */
	private void checkStoragePermission() {
		// The code must match the value tested in onRequestPermissionsResult, which resumes
		// setting the wallpaper once access is granted.
		permissionRequestCode = 2;
		// Request runtime permissions if necessary
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the permission is requested again once it is accepted.
				String message = getString(R.string.file_save_permission_request);
				android.content.DialogInterface.OnClickListener listener =
						new android.content.DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery56697_Content.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// Do nothing
								break;
						}
					}
				};
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Gallery56697_Content.this);
				alertBuilder.setMessage(message);
				alertBuilder.setPositiveButton(android.R.string.ok, listener);
				alertBuilder.setNegativeButton(android.R.string.cancel, listener);
				AlertDialog alert = alertBuilder.create();
				alert.show();
			} else {
				// The callback method gets the result of the request.
				ActivityCompat.requestPermissions(Gallery56697_Content.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestCode);
			}
		} else {
			// Permission is already held, so the wallpaper is set straight away without a request
			// round-trip.
			setCurrentPhoto(photoPager.getCurrentItem());
		}
	}

	/**
	 * Private broadcast receiver that listens for when the wallpaper is changed.
	 * Tracks the wallpaper change state here so we can display a toast when it has completed successfully.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		private WallpaperChangeReceiver() {
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			// The receiver sees every wallpaper change on the device. The flag limits the toast to
			// changes this activity started, and clearing it stops a later unrelated change from
			// toasting again.
			if (wallpaperSetPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				// Reset the flag now in case of any future callbacks.
				wallpaperSetPending = false;
			}
		}
	}
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	private boolean wallpaperSetPending = false;

	
	/**
	 * Tell the fragment at the specified position to modify the visibility of its caption.
	 * @param position The position of the fragment in the adapter.
	 * @param captionsVisible Whether to show or hide the caption.
	 * @param animated Whether to animate the change.
	 */
	private void updateFragmentAt(int position, boolean captionsVisible, boolean animated) {
		// The bounds check lets callers pass position + 1 on the last page, or -1, without special
		// handling.
		if (position >= 0 && position < pagerAdapter.getCount()) {
			// FragmentStatePagerAdapter returns the fragment already attached at that position
			// when there is one, so this finds the live page rather than always making a new one.
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(photoPager, position);
			if (fragment != null) {
				fragment.setCaptionVisible(captionsVisible, animated);
			}
		}
	}
	
	/**
	 * A helper method for copying an asset. Performs the copy on the calling thread.
	 * @param fd The asset file descriptor to copy from.
	 * @param destFile The destination file to write to.
	 * @throws IOException If there was a problem copying the file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor fd, File destFile) throws IOException {
		// Make a buffered stream so we can copy in chunks.
		InputStream fis = null;
		OutputStream output = null;
		try {
			// The stream is copied in 8 KB chunks. A 20 000 byte asset takes three reads: 8192,
			// 8192 and 3616 bytes.
			byte[] buffer = new byte[8192];
			fis = new BufferedInputStream(fd.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(destFile));
			int numRead;
			while ((numRead = fis.read(buffer)) != -1) {
				output.write(buffer, 0, numRead);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			// The exception is rethrown after logging so the caller skips the media scan. The
			// finally block still closes both streams.
			throw ex;
		} finally {
			// Close out the streams.
			try {
				if (fis != null) {
					// If closing the input fails, the exception is rethrown before the output is
					// closed.
					fis.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	/**
	 * Build an intent to share the current photo.
	 * @param position The item position.
	 * @return A valid share intent if the current photo has been found (based on the position),
	 * or null if no photo can be found.
	 */
	private Intent createShareIntent(int position) {
		if (shareEnabled) {
			Intent shareIntent = null;
			if (shareEnabled) {
				// Configure the intent to share the image
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				String photo = getPhotoAssetPath(position);
				// A blank path means the position is out of range, so no share intent is built and
				// the caller receives null.
				if (photo != "") {
					// Retrieve the photo referenced by the current position in the pager.
					shareIntent.putExtra(Intent.EXTRA_STREAM, 
							Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + photo));
				} else {
					shareIntent = null;
				}
			}
			// Finally, invoke the share selection UI if we can support sharing otherwise return null
			if (shareIntent != null) {
				return Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}
		// If we get here, an error occurred.
		return null;
	}
	
	/**
	 * Obtains the asset path to the current photo based on the current item position.
	 * @param position The current position in the viewpager.
	 * @return A valid asset resource path if the current photo is found, or "" if not.
	 */
	private String getPhotoAssetPath(int position) {
		String path = "";
		String[] photos = getResources().getStringArray(R.array.Gallery56697_photo_files);
		// Out-of-range positions, including -1, yield "" instead of throwing.
		if ((position >= 0) && (position < photos.length)) {
			if (!photos[position].isEmpty()) {
				path = "Gallery56697/gallery_451551_492409_56697/" + photos[position];
			}
		}
		return path;
	}
	
	/**
	 * Sets the currently displayed photo based on the specified index as the desktop wallpaper.
	 * If the operation succeeded, a result flag will be set to indicate this. 
	 * @param position The position to set inside the viewpager.
	 */
	private void setCurrentPhoto(int position) {
		if (wallpaperEnabled) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsSetAs()) {
				String path = getPhotoAssetPath(position);
				if (path != "") {
					// Copy the asset stream straight into the wallpaper.
					try {
						// The flag is raised before setStream so the wallpaper-changed broadcast,
						// which may arrive as soon as the stream is applied, is recognised as this
						// activity's change.
						wallpaperSetPending = true;
						try (InputStream ins = getResources().getAssets().open(path)) {
							WallpaperManager wm = WallpaperManager.getInstance(this);
							wm.setStream(ins);
						}

						// Send this info for analytics
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Photo", "Set as wallpaper", path);
						Analytics.trackEvent("Photo", "Set as wallpaper");
					} catch (IOException ex) {
						wallpaperSetPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				if (wallpaperEnabled) {
					String path = getPhotoAssetPath(position);
					if (path != "") {
						// Export the photo to the Pictures folder
						Uri imageFile = exportPhotoToPictures(position, wallpaperEnabled);

						File picturefile = new File(imageFile.getPath());
						String filePath = picturefile.getAbsolutePath();
						Uri myUri = null;
						String[] selectionArgs = new String[1];
						String[] colsToReturn = {MediaStore.Images.Media._ID};
						Cursor cur;
						selectionArgs[0] = filePath;
						// The media store is searched by file path so an already indexed export
						// reuses its row. Only a file that exists on disk but has no row is
						// inserted, which gives the Set As target a content Uri instead of a file
						// path.
						cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, colsToReturn, MediaStore.Images.Media.DATA+"=? ", selectionArgs, null);
						if (cur != null && cur.moveToFirst()) {
							int ID = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media._ID) );
							myUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(ID));
						} else {
							if (picturefile.exists()) {
								ContentValues myContentValues = new ContentValues();
								myContentValues.put(MediaStore.Images.Media.DATA, filePath);
								myUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, myContentValues);
							}
						}
						if (cur != null) {
							cur.close();
						}

						// Invoke the ATTACH_DATA intent to select (1) wallpaper or (2) to SET_AS apps to use.
						if (myUri != null) {
							Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
							setAsIntent.setDataAndType(myUri, "image/*");
							setAsIntent.putExtra("mimeType", "image/*");
							// The grant flags let the chosen app open the media store Uri even if
							// it holds no storage permission of its own.
							setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);      
							Intent chooserIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
							// NEW_TASK lets the chooser start its target in a task of its own.
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							// Add a basic notification to Analytics that the Set As action has selected.
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Photo", "Set picture as", path);
							Analytics.trackEvent("Photo", "Set picture as");

							try {
								startActivity(chooserIntent);
							} catch (ActivityNotFoundException ex) {
								// Fall back to the wallpaper picker if there is one
								if (WallpaperHelper.hasWallpaperPicker()) {
									WallpaperHelper.openWallpaperPicker(this);
								} else { // Otherwise copy the asset stream straight into the wallpaper.
									try {
										if (path != "") {
											try {
												wallpaperSetPending = true;
												try (InputStream ins = getResources().getAssets().open(path)) {
													WallpaperManager wm = WallpaperManager.getInstance(this);
													wm.setStream(ins);
												}

												// Send this info for analytics
												getActivityTitleForAnalytics();
												Analytics.trackEvent("Photo", "Set as wallpaper", path);
												Analytics.trackEvent("Photo", "Set as wallpaper");
											} catch (IOException exc) { 
												wallpaperSetPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException exc) {
										// Ignored
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The key must match the one read in onCreate and onRestoreInstanceState.
		if (savedInstanceState != null)
			savedInstanceState.putBoolean("CaptionState", captionsVisible);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);
		
		// If captioning is not enabled, remove the menu option entirely
		if (menu != null) {
			// The captions option is removed whenever captions are off by default, so the toggle
			// is only offered when they start visible.
			if (!captionsDefault) {
				menu.removeItem(R.id.captions);
			}
			// Remove the wallpaper option entirely if it is not enabled
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		// If the share option is enabled and available, add a shortcut button to the action bar
		if (shareEnabled) {
			// The share item is added in code rather than inflated so it can be pinned to the
			// action bar with its own icon.
			MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the request made by checkStoragePermission is handled here. An empty result array
		// means the user dismissed the dialog, and nothing happens.
		if (requestCode==2) {
			// If request is cancelled, the permissions array will be empty
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission was granted, do the permitted task
				setCurrentPhoto(photoPager.getCurrentItem());
			}
		} else {
			// Other permissions can be handled here
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Clear the pager's reference to the previous page
		photoPager.activeView = null;

		updateFragmentAt(position, captionsVisible, false);
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Update both the current fragment and the next fragment.
		updateFragmentAt(position, captionsVisible, false);
		// While dragging, the page to the right is partly on screen, so it is given the caption
		// state too.
		updateFragmentAt(position + 1, captionsVisible, false);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.captions:
			// Toggle the caption state
			captionsVisible = !captionsVisible;
			// Apply the caption state to the current photo 
			int position = photoPager.getCurrentItem();
			updateFragmentAt(position, captionsVisible, true);
			// Apply the caption state to any non-current photos (to ensure that swipes show the correct value)
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				Fragment existing = null;
				WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
				if (fragmentRef != null) {
					existing = fragmentRef.get();
				}
				PhotoViewerFragment fragment = (PhotoViewerFragment) existing;
				if (i != position && fragment != null) {
					fragment.setCaptionVisible(captionsVisible, false);
				}
			}
			return true;
		case R.id.set_as_wallpaper:
			checkStoragePermission();
			return true;
		case R.id.share:
			int currentPosition = photoPager.getCurrentItem();
			Intent shareIntent = createShareIntent(currentPosition);
			// The share intent can be null when no photo is found at the position. Unlike the
			// context menu path, it is passed to startActivity unchecked.
			startActivity(shareIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Adds the wallpaper and share options.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			// The group id, not the item id, identifies the action. Groups 1 and 3 must match the
			// cases in onContextItemSelected.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}
	
	/**
	 * Handle setting as wallpaper and sharing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = photoPager.getCurrentItem();
		if (position != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (wallpaperEnabled) {
					checkStoragePermission();
				}
				return true;
			// Group 2 is consumed without action. No item in that group is added in
			// onCreateContextMenu.
			case 2:
				return true;
			case 3:
				if (shareEnabled) {
					Intent intent = createShareIntent(position);
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Properly configure this activity's content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
    @Override
    public void onBackPressed() {
		super.onBackPressed();
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery56697_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected int getDetailOverridesResId() {
		int resId = super.getDetailOverridesResId();
		// Unpinned styles are swapped for their pinned counterparts. Any other style passes
		// through unchanged.
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
			resId = R.style.DetailOverrides_PinnedNoImage;
		}
		return resId;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery56697_activity_title);

		// Restore any saved state first, before restoring any locally saved states
		if (savedInstanceState != null) {
			// With no saved state for the key, captions default to visible here, not to
			// captionsDefault.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsVisible = captionsDefault;
		}

		imageCache = ImageCache.getInstance(this);

		// Register the wallpaper event receiver.
		IntentFilter wallFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// The receiver is registered once per onCreate and paired with the unregister in
		// onDestroy. Both must stay in these two callbacks, or it leaks or throws when
		// unregistered.
		registerReceiver(wallpaperReceiver, wallFilter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		photoPager = findViewById(R.id.pager);

		// Add padding between the proceeding and following images.
		photoPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
		
		// Attach the image adapter to the viewpager and configure it.
		photoPager.setAdapter(pagerAdapter);
		photoPager.setOnPageChangeListener(this);

		// Jump to the specified index, if it was present in the intent.
		int restoredIndex = -1;
		if (restorePosition) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				restoredIndex = extras.getInt("index_position", -1);
			}
			// -1 is the sentinel for "no index in the intent". The pager then starts at the first
			// photo. Jumping happens without animation so the user does not see the pager scroll
			// on open.
			if (restoredIndex != -1) {
				photoPager.setCurrentItem(restoredIndex,false);
			}
		}

		View container = findViewById(R.id.contentAdLayout);
		int adType = AdConfig.adType;
		AdManager.loadAds();

	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		View container = findViewById(R.id.contentAdLayout);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// This runs after onCreate and reads the same key, so the saved caption state is
			// applied again before the fragments restore.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
    /**
	 * Unregister our wallpaper receiver.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}
}
