/*
 * Runs a full-screen photo viewer that pages through photos bundled as app assets. The photos are
 * listed in a string-array resource, and the viewer can share the current photo, set it as
 * wallpaper and toggle captions. The pager adapter builds one viewer fragment per asset entry and
 * keeps weak references by position, so caption visibility can be pushed to live fragments when
 * the toggle flips or a page scrolls. A wallpaper request first goes through the
 * storage-permission check. It then either streams the asset straight to WallpaperManager or
 * copies it into public Pictures storage, registers it with MediaStore and offers an
 * ACTION_ATTACH_DATA chooser. A receiver registered in onCreate and unregistered in onDestroy
 * reports success only while wallpaperPending is set.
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
import android.util.DisplayMetrics;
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

public class Gallery56700_Content extends AndromoActivity implements ViewPager.OnPageChangeListener{

	/**
	 * Static, so every instance of this activity shares one helper; it is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

	PhotoViewPager viewPager;
	PhotoPagerAdapter pagerAdapter;
	int currentPage = -1;

	/**
	 * Set to 2 before each request; onRequestPermissionsResult compares against the literal 2, so
	 * both values must stay in step.
	 */
	private int permissionRequestCode;
	/**
	 * When true, onCreate opens the page given by the "index_position" intent extra.
	 */
	private boolean restorePosition = true;
	/**
	 * Computed once when the activity is constructed; it gates both menus and setPhotoAs.
	 */
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
	private boolean shareEnabled = true;
	/**
	 * Besides the first caption state, this also decides whether the captions toggle stays in the
	 * options menu.
	 */
	private boolean captionsDefault = false;
	/**
	 * Final, so the same instance registered in onCreate is the one unregistered in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set just before this activity streams a wallpaper and cleared on failure or by
	 * WallpaperReceiver, so only changes started here produce the success toast.
	 */
	private boolean wallpaperPending = false;
	private boolean captionsVisible = captionsDefault;
	/**
	 * Assigned in onCreate and handed to every fragment in getItem, so fragments must not be
	 * created before onCreate runs.
	 */
	private ImageCache photoLoader = null;

	/**
	 * Copies the photo asset at photoIndex into the public Pictures folder under a name that does
	 * not collide with an existing file, asks the media scanner to index it and returns its file
	 * Uri. The result is null when the index has no path; a failed copy is logged, its partial file
	 * is deleted and the Uri is still returned.
	 */
	private Uri exportPhotoToStorage(int photoIndex, boolean addWallpaperPrefix) {
		Uri pathUri = null;
		String assetPath = "";
		File file = null;
		// An empty result means the index is out of range or its resource entry is blank; nothing
		// is exported and null is returned.
		assetPath = getPhotoPath(photoIndex);
		if (assetPath != "") {
			Uri parsedUri = Uri.parse(assetPath);
			if (parsedUri != null) {
				String filename = parsedUri.getLastPathSegment();
				// The suffix keeps the dot: "rose.png" gives ".png", and a name without a dot
				// gives "".
				String suffix = filename.lastIndexOf(".") < 0 ? "" : filename.substring(filename.lastIndexOf("."));
				// With the prefix, the base name becomes "wallpaper" and the extension is kept, so
				// "rose.png" becomes "wallpaper.png", or "wallpaper1.png" if that name is taken.
				if (addWallpaperPrefix) {
					if (filename == null || "".equals(filename)) {
						filename = "wallpaper";
						suffix = ".jpg";
					} else {
						suffix = filename.lastIndexOf(".") < 0 ? "" : filename.substring(filename.lastIndexOf("."));
						filename = "wallpaper";
					}
				} else {
					if (filename == null || "".equals(filename)) {
						filename = "image";
						suffix = ".jpg";
					}
				}

				File wallpaperImagePathFile;
				// FROYO and later use the public Pictures directory API; older builds assemble the
				// same location by hand.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
					wallpaperImagePathFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator
							+ "Bhagavad Gita Gallery");
				} else {
					wallpaperImagePathFile = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator
							+ "Bhagavad Gita Gallery");
				}

				// The mkdirs result is not checked; a missing folder shows up as an IOException
				// from the copy below and is handled there.
				if (!wallpaperImagePathFile.exists()) {
					wallpaperImagePathFile.mkdirs();
				}

				String wallpaperImagePath = wallpaperImagePathFile.getAbsolutePath();

				if (wallpaperImagePath != null) {
					wallpaperImagePath = uniqueFileUrl(wallpaperImagePath, filename, suffix);
				}

				if (wallpaperImagePath != null) {
					pathUri = Uri.parse(wallpaperImagePath);

				}

				if (pathUri != null) {
					file = new File(pathUri.getPath());
				}

				if (file != null) {
					try {
						// openFd needs the asset stored uncompressed in the package; otherwise it
						// throws, and the catch removes any partial file.
						copyAssetToFile(getResources().getAssets().openFd(assetPath), file);
						// Asks the media scanner to index the new file; setPhotoAs looks the file
						// up in MediaStore and inserts a row itself if the scan has not landed
						// yet.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pathUri));
					} catch (IOException e) {
						e.printStackTrace();
						file.delete();
					}
				}
			}
		}
		return pathUri;
	}

	private static String uniqueFileUrl(String rootUrl, String base, String suffix) {
		// Appends a counter to the base name until no file with that name exists
		String pathEnd = base + suffix;
		File chkFile = new File(rootUrl, pathEnd);
		int pass = 0;
		while (chkFile.exists()) {
			pass++;
			pathEnd = base + pass + suffix;
			chkFile = new File(rootUrl, pathEnd);
		}
		return "file://" + rootUrl + File.separator + pathEnd;
	}

	/**
	 * Shared entry point for the wallpaper action from both menus. When permission is already
	 * granted it runs setPhotoAs on the current page at once; otherwise the flow resumes in
	 * onRequestPermissionsResult.
	 */
	private void checkStoragePermission() {
		permissionRequestCode = 2;		// checked again in onRequestPermissionsResult
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// True when the user denied before without choosing never to be asked again; an
			// explanation dialog is shown first in that case.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String permissionRequestMessage = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button sends the request; cancel just closes the
						// dialog and the wallpaper action ends.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery56700_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
						}
					}
				};

				AlertDialog dialog = new AlertDialog.Builder(this).setMessage(permissionRequestMessage).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create();

				dialog.show();

			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}

		} else {
			setPhotoAs(viewPager.getCurrentItem());
		}
	}

	/**
	 * instantiateItem returns the fragment already held for that position or creates one through
	 * getItem, and records its weak reference. Positions outside the adapter, such as position + 1
	 * on the last page, are ignored.
	 */
	private void updateFragmentAt(int itemPosition, boolean showCaption, boolean animate) {
		if ((itemPosition >= 0) && (itemPosition < pagerAdapter.getCount())) {
			PhotoViewerFragment fragmentAt = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, itemPosition);
			if (fragmentAt != null) {
				fragmentAt.setCaptionVisible(showCaption, animate);
			}
		}
	}

	/**
	 * Streams the asset in 8 KB chunks and closes both streams in the finally block. Exceptions
	 * are printed and rethrown, so the caller deletes the partial file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFd, File destinationFile) throws IOException {

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(assetFd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destinationFile));

			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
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
	 * Returns a chooser around an ACTION_SEND intent whose stream Uri is the provider authority
	 * followed by the asset path. It returns null when sharing is off or the index has no path.
	 * The MIME type is image/jpeg for every photo.
	 */
	private Intent createShareIntent(int photoIndex) {

		Intent shareIntent = null;

		if (shareEnabled) {
			if (shareEnabled) {
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				String assetPath = getPhotoPath(photoIndex);
				if (assetPath != "") {
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + assetPath));
				} else {
					shareIntent = null;
				}
			}
		}
		if (shareIntent != null) {
			return Intent.createChooser(shareIntent, getString(R.string.share_using));
		} else {
			return null;
		}
	}

	/**
	 * Maps an index to its asset path under the fixed gallery folder. For example, index 5 with
	 * three entries gives "", as does a blank entry.
	 */
	private String getPhotoPath(int photoIndex) {
		String fullPath = "";
		String[] filesList = getResources().getStringArray(R.array.Gallery56700_photo_files);
		if ((photoIndex >= 0) && (photoIndex < filesList.length)) {
			if (!filesList[photoIndex].isEmpty()) {
				fullPath = "Gallery56700/gallery_451551_492409_56700/" + filesList[photoIndex];
			}
		}
		return fullPath;
	}

	/**
	 * Chooses between a direct wallpaper stream and a "set picture as" chooser backed by an
	 * exported copy in MediaStore. A direct stream relies on the broadcast receiver to confirm
	 * success.
	 */
	private void setPhotoAs(int photoIndex) {

		if (wallpaperEnabled) {

			// Below Android 2.3 the wallpaper is set directly
			if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) && !WallpaperHelper.supportsSetAs()) {

				String imagePath = getPhotoPath(photoIndex);

				if (imagePath != "") {
					try {
						// The flag is set before streaming so the change broadcast that follows is
						// recognised by the receiver; a failure clears it and shows a toast.
						wallpaperPending = true;
						try (InputStream ims = getResources().getAssets().open(imagePath)) {
							WallpaperManager manager = WallpaperManager.getInstance(this);
							manager.setStream(ims);
						}
						Analytics.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", imagePath);
						Analytics.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper");
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
				// Returning here means the old-platform path never falls through to the chooser,
				// even when the path is empty.
				return;
			}

			// Otherwise offer a "set picture as" chooser
			if (wallpaperEnabled) {
				String photoPath = getPhotoPath(photoIndex);

				if (photoPath != "") {
					// The photo is exported under a "wallpaper" base name; imageUri is non-null
					// here because photoPath was checked just above.
					Uri imageUri = exportPhotoToStorage(photoIndex, wallpaperEnabled);
					File file = new File(imageUri.getPath());
					String filePath = file.getAbsolutePath();

					// Looks for an existing MediaStore row with the same file path and reuses its
					// id; id 42, for example, gives the media Uri ending in "/42".
					Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{filePath},
							null);
					Uri contentUri = null;
					if (cursor != null && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
						Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						contentUri = Uri.withAppendedPath(baseUri, "" + id);
					} else {
						// Without a matching row, a new one pointing at the file is inserted, but
						// only if the copy actually produced the file.
						if (file.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, filePath);
							contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
					}
					if (cursor != null) {
						cursor.close();
					}

					if (contentUri != null) {
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(contentUri, "image/*");

						intent.putExtra("mimeType", "image/*");
						// Lets the receiving app open the content Uri without holding storage
						// permission itself.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						Analytics.trackEvent(getActivityTypeForAnalytics(), "Set picture as", photoPath);
						Analytics.trackEvent(getActivityTypeForAnalytics(), "Set picture as");
						try {
							startActivity(chooser);
						} catch (ActivityNotFoundException anfe) {
							if (WallpaperHelper.hasWallpaperPicker()) {
								WallpaperHelper.openWallpaperPicker(this);
							} else {
								try {
									if (photoPath != "") {
										try {
											wallpaperPending = true;
											try (InputStream ims = getResources().getAssets().open(photoPath)) {
												WallpaperManager manager = WallpaperManager.getInstance(this);
												manager.setStream(ims);
											}
											Analytics.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper", photoPath);
											Analytics.trackEvent(getActivityTypeForAnalytics(), "Set as wallpaper");
										} catch (IOException e) {
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException npe) {
									// ignored, the wallpaper is simply left unchanged
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outStateBundle) {
		super.onSaveInstanceState(outStateBundle);
		if (outStateBundle != null) {
			// Read back in both onCreate and onRestoreInstanceState, so the caption state survives
			// recreation.
			outStateBundle.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery56700_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected int getDetailOverridesResId() {
		// The unpinned detail styles are swapped for their pinned counterparts; any other style is
		// returned unchanged.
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// A missing key yields true here, while a fresh start in onCreate uses captionsDefault
			// instead.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		// Runs the same ad load that onCreate performs at its end.
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		int adType = AdConfig.adType;
		AdManager.loadAds();

	}

	@Override
	public void onDestroy() {
		// Cancel wallpaper receiver
		super.onDestroy();
		// Pairs with the registration in onCreate; the receiver is registered once per activity
		// instance.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		int photoIndex = viewPager.getCurrentItem();
		if (photoIndex != -1) {
			// Group ids match those given in onCreateContextMenu: 1 is wallpaper and 3 is share.
			// Group 2 is consumed with no action.
			switch (aItem.getGroupId()) {
				case 1:
					if (wallpaperEnabled) {
						checkStoragePermission();
					}
					return true;

				case 2:
					return true;

				case 3:
					if (shareEnabled) {
						Intent shareIntent = createShareIntent(photoIndex);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					return true;

				default:
					return super.onContextItemSelected(aItem);
			}
		} else {
			return super.onContextItemSelected(aItem);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery56700_activity_title);

		// A saved bundle wins; otherwise captions start hidden, since captionsDefault is false.
		captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;

		photoLoader = ImageCache.getInstance(this);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		viewPager = findViewById(R.id.pager);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Converts 16 dp to pixels for the gap between pages; at a density of 2.0 this gives 32
		// px.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);
		viewPager.setPageMargin(pageMargin);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		// An extra of -1, or no extra at all, keeps the first page. Passing false jumps to the
		// page without animating.
		if (restorePosition) {
			int index = -1;
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				index = bundle.getInt("index_position", -1);
			}
			if (index != -1) {
				viewPager.setCurrentItem(index, false);
			}
		}

		findViewById(R.id.contentAdLayout);
		int adType = AdConfig.adType;
		AdManager.loadAds();

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			// onContextItemSelected dispatches on the group id, so every item id here is 0.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			// The captions toggle is offered only when captionsDefault is true.
			if (captionsDefault == false) {
				menu.removeItem(R.id.captions);
			}
			if (wallpaperEnabled == false) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareEnabled) {
			// Added in code rather than from the menu XML, under R.id.share so
			// onOptionsItemSelected can match it, and always shown as an action icon.
			MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {

		switch (aItem.getItemId()) {
			case R.id.set_as_wallpaper:
				checkStoragePermission();
				return true;
			case R.id.share:
				Intent shareIntent = createShareIntent(viewPager.getCurrentItem());
				startActivity(shareIntent);
				return true;
			case R.id.captions:
				// The current page is updated with animation; other live fragments are reached
				// through the weak references and updated without it. Pages with no live fragment
				// pick up captionsVisible in getItem when they are created.
				captionsVisible = !captionsVisible;
				int photoIndex = viewPager.getCurrentItem();
				updateFragmentAt(photoIndex, captionsVisible, true);
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
					PhotoViewerFragment fragmentAt = (PhotoViewerFragment) (fragmentRef != null ? fragmentRef.get() : null);
					if ((i != photoIndex) && (fragmentAt != null)) {
						fragmentAt.setCaptionVisible(captionsVisible, false);
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(aItem);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		// First figure out if it was a request we sent
		if (requestCode != 2) {
			// If not, fall back to the Activity superclass
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// If it was one of our own, check the result
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Continues the wallpaper action started by checkStoragePermission; a denial ends it
			// silently.
			setPhotoAs(viewPager.getCurrentItem());
		}
	}

	/**
	 * Receives wallpaper-change broadcasts on the main thread, so it shares wallpaperPending with
	 * setPhotoAs without locking. Changes made while no request is pending are ignored.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Both the outgoing page and the one sliding in are synced, so the incoming page already
		// shows the right caption state mid-swipe.
		updateFragmentAt(position, captionsVisible, false);
		updateFragmentAt(position + 1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int position) {
		viewPager.activeView = null;
		// The newly selected page is synced without animation.
		updateFragmentAt(position, captionsVisible, false);
	}

	/**
	 * FragmentStatePagerAdapter destroys off-screen fragments and keeps their saved state. The
	 * extra map lets the activity reach whichever fragments are still alive.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Keyed by page position; weak references keep the map from holding destroyed fragments in
		 * memory.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Clearing the reference lets the caption loop skip this page until it is instantiated
			// again.
			WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}
		}

		@Override
		public int getCount() {
			// Re-reads the array on each call; the count equals the number of photo file entries,
			// blanks included.
			return getResources().getStringArray(R.array.Gallery56700_photo_files).length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			Resources resources = getResources();
			if (resources != null) {
				String[] filesList = resources.getStringArray(R.array.Gallery56700_photo_files);
				String[] titleList = resources.getStringArray(R.array.Gallery56700_photo_titles);
				String[] captionList = resources.getStringArray(R.array.Gallery56700_photo_captions);
				// Titles and captions are read by the same position as files, so the three arrays
				// must stay aligned in order and length.
				if ((filesList != null) && (titleList != null) && (captionList != null)) {
					String photoPath = "Gallery56700/gallery_451551_492409_56700/" + filesList[position];
					String title = titleList[position];
					String caption = captionList[position];
					fragment = PhotoViewerFragment.newInstance(photoPath, title, caption, captionsVisible, photoLoader);
				}
			}
			return fragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base class returns a restored or new fragment; its weak reference is replaced so
			// the map always points at the current instance.
			Object object = super.instantiateItem(container, position);
			if (object != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) object;
				WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
				if (fragmentRef != null) {
					fragmentRef.clear();
				}
				fragmentRef = new WeakReference<Fragment>(fragment);
				fragmentRefs.put(position, fragmentRef);
			}
			return object;
		}
	}
}
