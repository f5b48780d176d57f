/*
 * Shows a swipeable photo gallery whose pages come from three parallel string-array resources:
 * asset file names, titles and captions. onCreate connects a PhotoPagerAdapter to the
 * PhotoViewPager, restores caption visibility and jumps to the page given by the "index_position"
 * intent extra. The adapter builds a PhotoViewerFragment per position and keeps weak references to
 * them, so a caption toggle can reach pages that are already live. The menus lead either to
 * sharing through a content URI, or to setting the wallpaper. For the wallpaper,
 * ensureStoragePermission and onRequestPermissionsResult run first, then setAsWallpaper exports
 * the asset, registers it in the MediaStore and opens a chooser, with other routes as fallbacks.
 * wallpaperPending is shared with WallpaperSetReceiver so that the success toast follows only a
 * change started through WallpaperManager here.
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

public class Gallery56699_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

	/**
	 * Bundle key for captionsVisible; onCreate and onRestoreInstanceState read it back with a
	 * default of true when it is missing.
	 */
	static private final String EXTRA_CAPTION_STATE = "CaptionState";

	// Navigation Helper
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	// Feature Support
	private boolean wallpaperSupported = !DeviceCapabilities.isWallpaperUnsupported();
	/**
	 * When false, share is left out of both menus and createShareIntent returns null.
	 */
	private boolean shareSupported = true;
	/**
	 * Being false, this removes the captions item from the options menu and starts captionsVisible
	 * hidden on a fresh launch.
	 */
	private boolean captionsDefault = false;
	
	int pendingIndex = -1;

	// Run-Time Permissions
	private int permissionRequestCode;	

	/**
	 * Registered in onCreate and unregistered in onDestroy, so its lifetime matches the
	 * activity's.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	/**
	 * Set to true just before WallpaperManager.setStream is called, and cleared on IOException or
	 * when the receiver reports the change.
	 */
	private boolean wallpaperPending = false;
	/**
	 * When true, onCreate moves the pager to the index passed in the launching intent.
	 */
	private boolean useIntentIndex = true;
	/**
	 * Field initializers run in order, so captionsDefault is already set here; onCreate assigns
	 * this again.
	 */
	private boolean captionsVisible = captionsDefault;

	// Image cache shared with the photo fragments
	private ImageCache imageCache = null;

	/**
	 * Both pager fields are assigned in onCreate; every method that dereferences them depends on
	 * onCreate having run.
	 */
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager viewPager;

	public Gallery56699_Content() { }

	private Uri exportPhoto(int index, boolean forWallpaper) {
		String filePath = getPhotoPath(index);
		String fileNamePattern = "";
		String fileExtension = "";
		String destPath = "";

		Uri sourceUri = null;
		String sourceName = "";
		String sourceExtension = "";

		if (filePath == "") {
			// bail out
			return null;
		}

		sourceUri = Uri.parse(filePath);
		if (sourceUri == null) {
			// another bail out
			return null;
		}

		// make sure we have a valid file name and extension
		sourceName = sourceUri.getLastPathSegment();
		// Keeps the dot: "sunset.png" gives ".png", and a name without a dot gives "".
		sourceExtension = sourceName.lastIndexOf(".") < 0 ? "" : sourceName.substring(sourceName.lastIndexOf("."));

		if (forWallpaper) {
			// default name pattern and extension for wallpapers
			fileNamePattern = "wallpaper";
			fileExtension = ".jpg";

			// The ".jpg" default is replaced by the source's own extension, which is "" when the
			// source name has no dot.
			if (sourceName != null && !"".equals(sourceName)) {
				fileExtension = sourceName.lastIndexOf(".") < 0 ? "" : sourceName.substring(sourceName.lastIndexOf("."));
			}
		}
		// default name pattern and extension for shared pictures
		else {
			fileNamePattern = "image";
			fileExtension = ".jpg";

			if (sourceName != null && !"".equals(sourceName)) {
				fileNamePattern = sourceName;
				fileExtension = sourceExtension;
			}
		}

		File dstDir = null;

		// getExternalStoragePublicDirectory needs API level 8, so older devices build the same
		// Pictures path by hand.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			dstDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Bhagavad Gita Gallery");
		} else {
			dstDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
		}

		// The mkdirs result is not checked; if the folder is still missing, opening the output
		// stream throws and the catch below handles it.
		if (!dstDir.exists()) {
			dstDir.mkdirs();
		}

		destPath = dstDir.getAbsolutePath();
		if (destPath != null) {
			destPath = buildUniqueFileUri(destPath, fileNamePattern, fileExtension);
		}

		Uri destUri = null;
		File destFile = null;

		if (destPath != null) {
			destUri = Uri.parse(destPath);
			if (destUri != null) {
				destFile = new File(destUri.getPath());
			}
		}

		if (destFile != null) {
			try {
				// AssetManager.openFd throws an IOException for assets stored compressed, which
				// lands in the catch below like any copy error.
				copyAssetToFile(getResources().getAssets().openFd(filePath), destFile);

				// force a media index rebuild for the newly added image
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));

			} catch (IOException e) {
				e.printStackTrace();
				// A partial file is removed, yet destUri is still returned below; setAsWallpaper
				// checks that the file exists before using it.
				destFile.delete();
			}

			return destUri;
		}

		return null;
	}

	//generates a valid filename and uri for the desired path, filename and extension by appending a counter until a new filename is found
	private static String buildUniqueFileUri(String path, String fileName, String fileExtension) {
		String destName = "";

		int num = 0;

		destName = "" + fileName + fileExtension;

		File newFile;

		newFile = new File(path, destName);

		while (newFile.exists()) {
			num++;

			destName = "" + fileName + num + fileExtension;

			newFile = new File(path, destName);
		}

		return "file://" + path + File.separator + destName;
	}

  // Try to get the appropriate permissions to read/write from external storage
  private void ensureStoragePermission() {
    // The same code, 2, is matched in onRequestPermissionsResult. When the permission is already
    // granted, the method goes straight to setAsWallpaper for the current page.
    permissionRequestCode = 2;
    // check if we have to ask the user for permission
    int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (hasPermission != PackageManager.PERMISSION_GRANTED) {
      // True after an earlier denial. The explanation dialog then requests the permission only if
      // the user taps OK; Cancel leaves things as they are.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String explainText = getString(R.string.file_save_permission_request);
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Gallery56699_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                break;

              default:
                break;
            }
          }
        };
        // Show custom dialog that explains why we want to access the external storage
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(explainText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .create()
                .show();
      } else {
        // The literal 2 here matches permissionRequestCode.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
      }
    } else {
      setAsWallpaper(viewPager.getCurrentItem());
    }
  }

	/**
	 * instantiateItem returns the fragment already held for that position, or creates one through
	 * getItem. The bounds check stops position + 1 on the last page from reaching the adapter.
	 */
	private void updateFragmentState(int index, boolean captionState,
	                                 boolean animateChange) {
		if (index >= 0 && index < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter
					.instantiateItem(viewPager, index);
			if (fragment != null) {
				fragment.setCaptionVisible(captionState, animateChange);
			}
		}
	}

	/**
	 * Streams the asset into dst in 8192-byte chunks. Both streams are closed in finally, and any
	 * IOException is thrown again so exportPhoto can delete the partial file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor srcAdf, File dst) throws IOException {
		InputStream in = null;
		OutputStream out = null;

		try {
			byte[] buffer = new byte[8192];

			in = new BufferedInputStream(srcAdf.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dst));

			int n = 0;

			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw(e);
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
				throw(e);
			}
		}

	}

	/**
	 * Wraps an ACTION_SEND of type image/jpeg in a chooser. The stream extra is the
	 * FileAssetProvider authority followed by the asset path from getPhotoPath. It returns null
	 * when sharing is off or the index has no photo.
	 */
	private Intent createShareIntent(int index) {
		Intent sendIntent = null;
		String imagePath = "";

		if (shareSupported) {
			sendIntent = new Intent(Intent.ACTION_SEND);
			if (shareSupported) {
				sendIntent.setType("image/jpeg");
				imagePath = getPhotoPath(index);

				if (imagePath != "") {
					sendIntent.putExtra(Intent.EXTRA_STREAM, Uri
							.parse("content://com.prilezo.gallery.provider.FileAssetProvider/"
									+ imagePath));
				} else {
					sendIntent = null;
				}
			}

			if (sendIntent != null) {
				return Intent.createChooser(sendIntent,
						getString(R.string.share_using));
			}
		}

		return null;
	}

	private String getPhotoPath(int index) {
		Resources res = getResources();
		// The resource array is read again on every call, so the bounds check always uses the
		// current length.
		String[] photoFiles = res
				.getStringArray(R.array.Gallery56699_photo_files);
		String photoPath = "";

		if (index >= 0 && index < photoFiles.length && !photoFiles[index].isEmpty()) {
			// Paths are relative to the assets root. The same prefix is built in
			// PhotoPagerAdapter.getItem, and both must stay in step.
			photoPath = "Gallery56699/gallery_451551_492409_56699/"
					+ photoFiles[index];
		}

		return photoPath;
	}

	/**
	 * There are two routes. Before Gingerbread, on devices without set-as support, the asset bytes
	 * go straight to WallpaperManager. Otherwise the photo is exported, given a MediaStore content
	 * URI and offered through an ACTION_ATTACH_DATA chooser. If no app handles that chooser, the
	 * code falls back to the wallpaper picker and then to WallpaperManager.
	 */
	private void setAsWallpaper(int index) {
		if (wallpaperSupported) {
			// set via WallpaperManager on old devices without chooser support
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD
					&& !WallpaperHelper.supportsSetAs()) {
				String imagePath = getPhotoPath(index);
				InputStream in;

				if (imagePath != "") {
					try {
						wallpaperPending = true;
						in = getResources().getAssets().open(imagePath);
						try {
							WallpaperManager.getInstance(this).setStream(in);
						} finally {
							in.close();
						}
						getActivityTitleForAnalytics();
						// Two events are sent: one carries the asset path and one is per-action
						// only.
						Analytics.trackEvent("Photo", "Set as wallpaper", imagePath);
						Analytics.trackEvent("Photo", "Set as wallpaper");

					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(Gallery56699_Content.this,
								R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			// else set via "set picture as..."
			else {
				if (wallpaperSupported) {
					String filePath = getPhotoPath(index);
					if (filePath != "") {
						// export the photo
						Uri photoUri = exportPhoto(index, wallpaperSupported);

						// see if the photo is already in the media store
						File photoFile = new File(photoUri.getPath());
						String absFilePath = photoFile.getAbsolutePath();

						// Looks for an existing MediaStore row whose DATA column equals the
						// exported file's absolute path. If one is found, its _ID is appended to
						// the images content URI. Otherwise a row is inserted when the file
						// exists, and if it does not exist the URI becomes null and nothing
						// further happens.
						Cursor cursor = getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[] { MediaStore.Images.Media._ID },
								MediaStore.Images.Media.DATA + "=? ",
								new String[] { absFilePath }, null);

						// if we have the image in the media store, get the
						// content uri
						if (cursor != null && cursor.moveToFirst()) {
							int id = cursor.getInt(cursor
									.getColumnIndex(MediaStore.MediaColumns._ID));
							photoUri = Uri.withAppendedPath(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									String.valueOf(id));
						}
						// else add the image to the media store
						else if (photoFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA,
									absFilePath);

							photoUri = getContentResolver().insert(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									values);
						} else {
							photoUri = null;
						}
						if (cursor != null) {
							cursor.close();
						}

						// set the attach intent for the photo uri obtained
						if (photoUri != null) {
							Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
							// Locate image and set the MimeType
							setAsIntent.setDataAndType(photoUri, "image/*");

							setAsIntent.putExtra("mimeType", "image/*");
							// The grant flags let the app picked in the chooser open the content
							// URI without holding storage permission itself.
							setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent chooserIntent = Intent.createChooser(setAsIntent,getString(R.string.set_as_chooser_title));
							// The chooser is started in a new task.
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Photo", "Set picture as", filePath);
							Analytics.trackEvent("Photo", "Set picture as");

							try {
								// start the "set picture as..." intent
								startActivity(chooserIntent);
							} catch (ActivityNotFoundException e) {
								// no image chooser is installed, try the
								// alternative "set as" support first
								if (WallpaperHelper.hasWallpaperPicker()) {
									WallpaperHelper.openWallpaperPicker(this);
								}
								// fallback to WallpaperManager
								else {
									try {
										InputStream in;

										if (filePath != "") {
											try {
												wallpaperPending = true;
												in = getResources().getAssets()
														.open(filePath);
												try {
													WallpaperManager.getInstance(this).setStream(in);
												} finally {
													in.close();
												}
												getActivityTitleForAnalytics();
												Analytics.trackEvent("Photo", "Set as wallpaper", filePath);
												Analytics.trackEvent("Photo", "Set as wallpaper");

											} catch (IOException eHtc) {
												wallpaperPending = false;
												Toast.makeText(Gallery56699_Content.this,
																		R.string.failed_to_set_wallpaper,
																		Toast.LENGTH_LONG)
																		.show();
											}
										}
									} catch (NullPointerException eNullPointer) {
										// ignored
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
    public final void onPageScrollStateChanged(int state) { }

    @Override
    public final void onPageScrolled(int position, float position_offset, int positionOffsetPixels) {
        // While dragging, both the page at position and the one to its right can be on screen, so
        // both get the current caption state, without animation.
        updateFragmentState(position, captionsVisible, false);
        updateFragmentState(position + 1, captionsVisible, false);
    }

	@Override
	public final void onPageSelected(int position) {
		viewPager.activeView = null;
		// A page created while captions were in another state is brought in line once it becomes
		// current.
		updateFragmentState(position, captionsVisible, false);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery56699_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Swaps each unpinned detail style for its pinned counterpart and passes any other style
	 * through unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int style = super.getDetailOverridesResId();

		if (style == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			style = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (style == R.style.DetailOverrides_UnpinnedNoImage) {
			style = R.style.DetailOverrides_PinnedNoImage;
		}

		return style;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();

		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// navigationHelper is static, so every instance of this activity shares it.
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
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = false;
		
		// The actions always apply to the page currently shown, whichever page opened the menu.
		int index = viewPager.getCurrentItem();

		if (index != -1) {
			// Group ids match those given in onCreateContextMenu: 1 is wallpaper and 3 is share.
			// Group 2 is consumed without doing anything, and any other group goes to the
			// superclass.
			switch (item.getGroupId()) {
			case 1:
        if (wallpaperSupported) {
          ensureStoragePermission();
        }
        break;
			case 2:
				break;
			case 3:
				if (shareSupported) {
					Intent shareIntent = createShareIntent(index);
					
					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			
			processed = true;
		}
		else {
			processed = super.onContextItemSelected(item);
		}
		
		return processed;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Gallery title
		setToolbarTitle(R.string.Gallery56699_activity_title);

		// Get Captions visibility state
		if (savedInstanceState != null) {
			// On recreation the saved value wins over captionsDefault; if the key is missing it
			// falls back to true.
			captionsVisible = savedInstanceState.getBoolean(
					EXTRA_CAPTION_STATE, true);
		} else {
			captionsVisible = captionsDefault;
		}

		// Get the image cache instance
		imageCache = ImageCache.getInstance(this);

		// Set up receiver for wallpaper set broadcasts
		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Must stay paired with unregisterReceiver in onDestroy.
		registerReceiver(wallpaperReceiver, wallpaperFilter);

		// Set up the ViewPager with the sections adapter
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		viewPager = findViewById(R.id.pager);

		// Converts 16 dp to pixels for the gap between pages; at a density of 2.0 this gives 32
		// px.
		int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
						.getDisplayMetrics());
		viewPager.setPageMargin(pageMargin);

		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		// Update to the desired photo index from the intent
		if (useIntentIndex) {
			Bundle extras = getIntent().getExtras();
			int index = -1;

			if (extras != null) {
				// -1 means no starting page was passed, and the pager then stays on page 0.
				index = extras.getInt("index_position", -1);
			}

			if (index != -1) {
				// Set without animation so the chosen photo appears directly, not after sliding
				// past earlier pages.
				viewPager.setCurrentItem(index, false);
			}

		}

		findViewById(R.id.contentAdLayout);
		int adType = com.prilezo.gallery.ads.AdConfig.adType;
		AdManager.loadAds();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// Set menu header title
		menu.setHeaderTitle(R.string.photo_context_menu_title);

		// Build the option menu
		if (wallpaperSupported) {
			// The group ids 1 and 3 are what onContextItemSelected switches on; the item ids are
			// all 0.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareSupported) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    // Items are removed from the inflated menu according to the feature flags, and share is added
    // in code as an always-visible action with an icon.
    getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
    // Build the options menu based on application features
    if (menu != null) {
      if (!captionsDefault) {
        menu.removeItem(R.id.captions);
      }
      if (!wallpaperSupported) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }

    if (shareSupported) {
      MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }

    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		int adType = com.prilezo.gallery.ads.AdConfig.adType;
		AdManager.loadAds();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregister the wallpaper broadcast receiver
		unregisterReceiver(wallpaperReceiver);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
				// Share and set-as-wallpaper act on the page currently shown.
				case R.id.share:
					Intent shareIntent = createShareIntent(viewPager
							.getCurrentItem());
					startActivity(shareIntent);
					return true;
				case R.id.set_as_wallpaper:
            ensureStoragePermission();
					return true;
				case R.id.captions:
					// The current page animates its caption change. The loop then updates every
					// other live fragment without animation, skipping entries whose weak reference
					// is cleared or was collected.
					captionsVisible = !captionsVisible;
					int currentItem = viewPager.getCurrentItem();
					updateFragmentState(currentItem,
							captionsVisible, true);
					for (int i = 0; i < pagerAdapter.getCount(); i++) {
						Fragment fragment = null;
						WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
						if (ref != null) {
							fragment = ref.get();
						}
						PhotoViewerFragment pvf = (PhotoViewerFragment) fragment;
						if (i != currentItem && pvf != null) {
							pvf.setCaptionVisible(captionsVisible, false);
						}
					}
					return true;

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Only code 2, the storage request, is handled here; the arrays are empty when the request was
    // cancelled.
    switch (requestCode) {
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsWallpaper(viewPager.getCurrentItem());
        }
        return;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Applied before super so the restored value is already in place when restored
			// fragments ask for it.
			captionsVisible = savedInstanceState.getBoolean(
					EXTRA_CAPTION_STATE, true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The caption flag is stored under EXTRA_CAPTION_STATE so it survives recreation.
		super.onSaveInstanceState(savedInstanceState);

		if (savedInstanceState != null) {		
			savedInstanceState.putBoolean(EXTRA_CAPTION_STATE,
					captionsVisible);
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
	 * ACTION_WALLPAPER_CHANGED arrives for any wallpaper change. The toast shows only while
	 * wallpaperPending is set, which happens only on the WallpaperManager routes in
	 * setAsWallpaper; the chooser route never sets it.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			if(wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				
				wallpaperPending = false;
			}
		}

	}

	/**
	 * Builds pages from the photo arrays and maps each position to a weak reference of its
	 * fragment. onOptionsItemSelected uses that map to reach pages that are not current.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

		public PhotoPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// The map entry stays in place but is cleared, so a later get on it yields null until
			// instantiateItem puts a new one there.
			WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null) {
				ref.clear();
			}
		}

		@Override
		public final int getCount() {
			Resources res = getResources();
			// The page count is the length of the file array, read again on each call.
			String[] photoFiles = res.getStringArray(R.array.Gallery56699_photo_files);
			
			return photoFiles.length;
		}

		@Override
		public final Fragment getItem(int position) {
			Fragment newFragment = null;
			Resources res = getResources();

			if (res != null) {				
				// Position indexes all three arrays, so the title and caption arrays must be at
				// least as long as the file array.
				String[] photoFiles = res.getStringArray(R.array.Gallery56699_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Gallery56699_photo_titles);
				String[] photoCaptions = res.getStringArray(R.array.Gallery56699_photo_captions);
				
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					String path = "Gallery56699/gallery_451551_492409_56699/" + photoFiles[position];
					String title = photoTitles[position];
					String caption = photoCaptions[position];

					// The caption state passed here is the one at creation time; later toggles
					// reach the fragment through setCaptionVisible.
					newFragment = PhotoViewerFragment.newInstance(path, title, caption,
									captionsVisible, imageCache);
				}
			}

			return newFragment;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			Object object = super.instantiateItem(container, position);
			if (object != null) {
				// Every item is expected to be a PhotoViewerFragment. The old reference is cleared
				// and replaced, so the map always points at the fragment the superclass returned
				// last.
				PhotoViewerFragment fragment = (PhotoViewerFragment) object;
				WeakReference<Fragment> ref = fragmentRefs.get(position);
				if (ref != null) {
					ref.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return object;
		}
	}
}
