/*
 * A swipeable full-screen photo viewer: a ViewPager with a state-saving fragment adapter shows one
 * fragment per entry in the photo file resource array, and each fragment loads its image from a
 * fixed assets folder through a shared image cache. Caption visibility is one activity-wide flag.
 * It is saved across recreation and pushed to the visible fragment and to any live fragments the
 * adapter tracks through weak references. Share hands a content URI for the asset to a chooser.
 * Set as wallpaper first obtains storage write permission, copies the asset into a public pictures
 * folder, registers it with the media store and launches an attach-data chooser, with fallbacks to
 * the system picker or a direct WallpaperManager write. A receiver registered in onCreate and
 * unregistered in onDestroy shows a success toast only when the wallpaper change was started here.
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
import android.content.res.AssetManager;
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

public class Gallery56695_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

	// Wallpaper setting request permission code
	private int permissionRequestCode;
	
	// Adapter for the viewpager using FragmentStatePagerAdapter
	PhotoPagerAdapter pagerAdapter;
	
	// ViewPager to display photo fragments
	PhotoViewPager photoPager;
	
	// Navigation helper shared by all instances
    private static NavigationHelper navigator = new NavigationHelper();
    
	// Last requested position
	int pendingPosition = -1;
		
	// Should we use the index position from the intent?
	private boolean useIntentIndex = true;
	
	// Is set as wallpaper available?
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
	
	// Is share available?
	private boolean shareEnabled = true;
	
	// Is captions enabled?
	private boolean captionsDefault = false;
	
	// Current photo caption visibility setting (for all fragments)
	private boolean captionsVisible = captionsDefault;

	// Image cache passed to each photo fragment
	private ImageCache imageCache = null;
	
	// Wallpaper broadcast receiver
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();

	// Whether a wallpaper change was requested by this activity
	private boolean wallpaperPending = false;
	
	/**
	 * Pager adapter for the viewpager that keeps weak references to its instantiated fragments
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Keyed by pager position. destroyItem clears a reference but keeps its key, so a key can
		 * map to a cleared reference, and readers must null-check get().
		 */
		Map<Integer, WeakReference<Fragment>> pageFragments = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The page count is the length of the file array alone. getItem indexes the title and
			// caption arrays by the same position, so they must be at least as long.
			return getResources().getStringArray(R.array.Gallery56695_photo_files).length;
		}

		@Override
		public Fragment getItem(int i) {
			Resources resources = getResources();
			if (resources != null) {
				String[] files = resources.getStringArray(R.array.Gallery56695_photo_files);
				String[] titles = resources.getStringArray(R.array.Gallery56695_photo_titles);
				String[] captions = resources.getStringArray(R.array.Gallery56695_photo_captions);
				if (files != null && titles != null && captions != null) {
					// The asset path is the fixed folder prefix, a slash and the file name, the
					// same form getPhotoPath builds. The current caption flag is passed in, so
					// pages created after a toggle already match it.
					return PhotoViewerFragment.newInstance(String.format("%s/%s", "Gallery56695/gallery_451551_492409_56695", files[i]), titles[i], captions[i], captionsVisible, imageCache);
				}
			}
			// Reached only when resources or one of the three arrays is missing.
			return null;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The weak reference is cleared after the base class removes the fragment, so the
			// caption loop in onOptionsItemSelected skips destroyed pages.
			super.destroyItem(container, position, object);
			
			WeakReference<Fragment> ref = pageFragments.get(position);
			if (ref != null) {
				ref.clear();
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The base class returns the fragment already attached for this position or creates
			// one through getItem. updateFragmentState relies on this to look up live pages. The
			// cast assumes every page is a PhotoViewerFragment, and any older reference for the
			// position is cleared before it is replaced.
			Object object = super.instantiateItem(container, position);
			if (object != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment)object;
				WeakReference<Fragment> ref = pageFragments.get(position);
				if (ref != null) {
					ref.clear();
				}
				pageFragments.put(position, new WeakReference<Fragment>(fragment));
			}
			return object;
		}
		
	}
    
	/**
	 * Implemented by AndromoActivity
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery56695_activity_title);
	}
	
	/**
	 * Implemented by AndromoActivity
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Implemented by AndromoActivity
	 * See AndromoActivity for details.
	 */
	@Override
	protected int getDetailOverridesResId() {
		// The two unpinned detail styles map to their pinned counterparts. Any other style passes
		// through unchanged.
		int overridesResId = super.getDetailOverridesResId();
		if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
		}
		return overridesResId;
	}

	/**
	 * Implemented by AndromoActivity
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Implemented by AndromoActivity
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Implemented by AndromoActivity
	 */
	@Override
    protected boolean isDetailActivity() {
    	return true;
    }
    
	/**
	 * Implemented by AndromoActivity
	 */
	@Override
    protected boolean isParentReachable() {
		// Delegates to the helper shared by all instances, passing the "material" style name.
		return navigator.isParentReachable(this, "material");
    }
	
	/**
     * Implemented by AndromoActivity
     */
    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles user-initiated context menu choices on the current photo.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Group ids match those added in onCreateContextMenu: 1 is wallpaper and 3 is share. Group
		// 2 is consumed with no action.
		int currentPosition = photoPager.getCurrentItem();
		if (currentPosition != -1) {
			switch(item.getGroupId()) {
			case 1:
				// Goes through the permission check, which calls setPhotoAs on the current item
				// once writing is allowed.
				if (wallpaperEnabled) ensureStoragePermission();
				return true;
			case 2:
				return true;
			case 3:
				if (shareEnabled) {
					// createShareIntent returns null when sharing is off or the position has no
					// file, hence the check.
					Intent shareIntent = createShareIntent(currentPosition);
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
			}
		}
		else {
			// Can't do anything!
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Implemented by AndromoActivity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Set the toolbar title
        setToolbarTitle(R.string.Gallery56695_activity_title);
		
		// After recreation the saved flag wins, defaulting to true if the key is absent. On a
		// first launch captionsDefault applies.
		captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;
		
		// Initialize the image cache
		imageCache = ImageCache.getInstance(this);
		
        // Listen for wallpaper changes
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered for the whole activity lifetime, not only while visible. It pairs with
		// unregisterReceiver in onDestroy.
		registerReceiver(wallpaperReceiver, filter);

        // Setup the pager adapter
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		/** Location of the ViewPager widget */
		photoPager = findViewById(R.id.pager);
		// Converts 16dp to pixels for the screen density. For example, density 2.0 gives a 32px
		// gap between pages.
		photoPager.setPageMargin((int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics())));
		photoPager.setAdapter(pagerAdapter);
		// Page callbacks go to this activity, which reapplies caption state as pages scroll or are
		// selected.
		photoPager.setOnPageChangeListener(this);
        
        if (useIntentIndex) {
	        // Seek to position indicated in intent
	        Bundle bundle = getIntent().getExtras();
	        // The index_position extra picks the starting page. A missing extra or -1 leaves the
	        // pager on page 0, and false jumps there without animation.
	        int selectedIndex = bundle != null ? bundle.getInt("index_position", -1) : -1;
	        if (selectedIndex != -1) {
	        	photoPager.setCurrentItem(selectedIndex, false);
	        }
        }
        
        findViewById(R.id.contentAdLayout);
        int adType = com.prilezo.gallery.ads.AdConfig.adType;
        // Ads load here at creation and again from onDelayedAdLoad.
        AdManager.loadAds();
	}
    
	/**
	 * Listens for wallpaper change broadcasts and confirms a change requested by this activity
	 */
	private final class WallpaperChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver gets every wallpaper change, including changes made by other apps, and
			// toasts only when this activity set the flag. Resetting the flag limits it to the
			// first broadcast after a request.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
 
	}
	
	/**
	 * Builds the photo context menu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		// Group ids 1 and 3 are what onContextItemSelected switches on, so change them in both
		// places.
		if (wallpaperEnabled) menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		if (shareEnabled) menu.add(3, 0, 0, R.string.photo_context_menu_share);
	}

	/**
	 * 
	 * Inflate the menu; this adds items to the action bar if it is present.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			// The caption toggle stays only when captionsDefault is true. With the field
			// initialised to false, the item is removed.
			if (!captionsDefault) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) { 
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		// The share item is added in code rather than inflated and is always shown as an action
		// with the share icon.
		if (shareEnabled) {
			MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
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
	
	/**
	 * Implemented by AndromoActivity
	 */	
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
		
		// Pairs with the registration in onCreate. Without it the receiver would outlive the
		// activity.
		unregisterReceiver(wallpaperReceiver);
	}

	/**
	 * Handles user taps on options menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		// Handle item by ID
		switch (itemId) {
		case R.id.captions:
			// The current page animates the change. Other tracked fragments switch without
			// animation, and pages not yet created get the flag through getItem.
			captionsVisible = !captionsVisible;
			int currentPosition = photoPager.getCurrentItem();
			updateFragmentState(currentPosition, captionsVisible, true);
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				WeakReference<Fragment> ref = pagerAdapter.pageFragments.get(i);
				PhotoViewerFragment fragment = (PhotoViewerFragment)((ref != null) ? ref.get() : null);
				// Skips the current page because updateFragmentState above has already animated
				// it.
				if (i != currentPosition && fragment != null) fragment.setCaptionVisible(captionsVisible, false);
			}
			return true;
		case R.id.set_as_wallpaper:
			ensureStoragePermission();
			return true;
		case R.id.share:
			int shareIndex = photoPager.getCurrentItem();
			startActivity(createShareIntent(shareIndex));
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
	* Handles permission callbacks for file write
	*/
	@Override
	public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
		// Code 2 is the code ensureStoragePermission requests with. Once granted, the wallpaper
		// flow resumes on whichever page is current at callback time. A denial does nothing.
		if (requestCode == 2) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setPhotoAs(photoPager.getCurrentItem());
			}
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Restores the flag before the base class restores fragments and views.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Implemented by AndromoActivity.
	 */	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// The "CaptionState" key is read back in both onCreate and onRestoreInstanceState.
			savedInstanceState.putBoolean("CaptionState", captionsVisible);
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
	 * Implemented by AndromoActivity
	 */
	@Override
    protected void setContentView() {
		setContentView(R.layout.photo_main);
	}
	
	/**
	 * Photo pager main callbacks
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float offset, int positionOffsetPixels) {
		// During a drag, the page at position and the one to its right can both be visible, so
		// both get the caption state without animation. On the last page, position+1 equals the
		// count and is ignored.
		updateFragmentState(position, captionsVisible, false);
		updateFragmentState(position+1, captionsVisible, false);
	}

	@Override
	public void onPageSelected(int newPosition) {
		// The newly selected page gets the current caption state without animation.
		photoPager.activeView = null;
		updateFragmentState(newPosition, captionsVisible, false);
	}
	
	/**
	 * Streams the asset into the target file through an 8 KB buffer until read returns -1. Errors
	 * are printed and rethrown so that exportPhoto can delete the partial file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetDescriptor, File targetFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			byte[] buf = new byte[8192];
		    in = new BufferedInputStream(assetDescriptor.createInputStream());
		    out = new BufferedOutputStream(new FileOutputStream(targetFile));

	        int bytesRead;
	        while ((bytesRead = in.read(buf)) != -1) {
	            out.write(buf, 0, bytesRead);
	        }
		} catch (IOException e) {
	        e.printStackTrace();
	        throw e;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
		        e.printStackTrace();
		        throw e;
			}
		}
	}
	
	/**
	 * Creates an intent for the photo share context menu option
	 */
	private Intent createShareIntent(int position) {
		// Wraps an ACTION_SEND of type image/jpeg in a chooser. The stream extra is a content URI
		// made of the app's provider authority and the asset path. Returns null when sharing is
		// disabled or the position has no file.
		if (shareEnabled) {
			Intent intent = null;
			if (shareEnabled) {
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				String photoPath = getPhotoPath(position);
				if (photoPath != "") {
					Uri uri = Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + photoPath);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
				}
				else {
					intent = null;
				}
			}
			if (intent != null) {
				return Intent.createChooser(intent, getString(R.string.share_using));
			}
		}
		return null;
	}
	
	/**
	 * Creates a new uri for saving the file to external storage
	 */
	private static String makeUniqueFileUri(String saveDirectory, String baseName, String fileExtension) {
		String name = baseName + fileExtension;
		File file = new File(saveDirectory, name);
		int i = 0;
		while (file.exists()) {
			name = baseName + Integer.toString(++i) + fileExtension;
			file = new File(saveDirectory, name);
		}
		return "file://" + saveDirectory + File.separator + name;
	}

	/**
	 * Checks and requests permission for writing files to disk if necessary.
	 */
	private void ensureStoragePermission() {
		// If write access is already granted, it goes straight to setPhotoAs. Otherwise, when the
		// system asks for a rationale, a dialog explains first and only OK sends the request; else
		// the request is sent directly. The answer arrives in onRequestPermissionsResult.
		permissionRequestCode = 2;
		int permissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionResult != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String request = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Gallery56695_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;
						default:
							break;
						}
					}
				};
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setMessage(request).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener);
				builder.create().show();
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
			}
		}
		else {
			setPhotoAs(photoPager.getCurrentItem());
		}
	}

	/**
	 * Returns the photo name for a certain index
	 */
	private String getPhotoPath(int position) {
		String files[] = getResources().getStringArray(R.array.Gallery56695_photo_files);
		// An out-of-range position or an empty file entry yields the empty string, which callers
		// check before building paths.
		if (position < 0 || position >= files.length || files[position].isEmpty()) return "";
		return String.format("%s/%s", "Gallery56695/gallery_451551_492409_56695", files[position]);
	}

	/**
	 * Saves current photo to external storage
	 */
	private Uri exportPhoto(int position, boolean forWallpaper) {

		String photoPath = getPhotoPath(position);
		
		if (photoPath == "") return null;
		
		// The last path segment of the asset path is the file name. The extension keeps its dot,
		// so "dir/photo.png" gives ".png", and a name with no dot gives "".
		Uri imageUri = Uri.parse(photoPath);
		if (imageUri == null) return null;
		
		String fileName = imageUri.getLastPathSegment();
		String fileExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
		
		// For wallpaper the base name becomes "wallpaper" and the extension is kept, so repeated
		// exports produce wallpaper, wallpaper1 and so on. Otherwise the asset's own file name is
		// used.
		if (forWallpaper) {
			if (fileName == null || "".equals(fileName)) {
				fileExtension = ".jpg";
			}
			else {
				fileExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
			}
			fileName = "wallpaper";
		}
		else if (fileName == null || "".equals(fileName)) {
			fileName = "image";
			fileExtension = ".jpg";
		}
		
		File saveDir;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// On API 8 and later the folder sits under the public pictures directory. Older builds
			// assemble a Pictures path under the external storage root.
			saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Bhagavad Gita Gallery");
		}
		else {
			saveDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
		}
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}
		
		String saveDirPath = saveDir.getAbsolutePath();
		if (saveDirPath != null) {
			saveDirPath = makeUniqueFileUri(saveDirPath, fileName, fileExtension);
		}
		Uri uriToSavedFile = (saveDirPath != null) ? Uri.parse(saveDirPath) : null;
		File fileToSave = (uriToSavedFile != null) ? new File(uriToSavedFile.getPath()) : null;

		if (fileToSave != null) {
			
			try {
				AssetManager asset = getResources().getAssets();
				// openFd throws an IOException for an asset it cannot map, such as a compressed
				// one, and that lands in the catch below.
				AssetFileDescriptor desc = asset.openFd(photoPath);
				
				copyAssetToFile(desc, fileToSave);
				
				// Send broadcast to add this as an item to the gallery
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(uriToSavedFile);
				// The scan request lets gallery apps index the copied file.
				sendBroadcast(mediaScanIntent);
				
			} catch (IOException e1) {
				e1.printStackTrace();
				// A failed copy deletes the partial file, but the URI is still returned. The
				// caller checks whether the file exists before inserting a media row.
				fileToSave.delete();
			}

		}
		
		return uriToSavedFile;
	}
	
	/**
	 * Sets the selected photo as wallpaper, through a chooser where one is available.
	 */
    private void setPhotoAs(int index) {
    	if (wallpaperEnabled) {
	    	// Gingerbread and later, or devices where the helper reports set-as support, use the
	    	// chooser flow. Others write the asset straight to the wallpaper.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.supportsSetAs()) {
	    		
	    		String photoPath = getPhotoPath(index);
	    		if (photoPath != "") {
			
		    		if (wallpaperEnabled) {
		
			    		// wallpaperEnabled is true here, so the export is named wallpaper plus a
			    		// number when needed.
			    		File wallpaper = new File(exportPhoto(index, wallpaperEnabled).getPath());
			        	Uri uriForFile = null;
			        	
			        	String filePath = wallpaper.getAbsolutePath();
			        	// Looks up the media store row whose DATA column equals the absolute path.
			        	// If the row exists, its _ID builds the content URI; for example, id 42
			        	// gives EXTERNAL_CONTENT_URI/42. Otherwise a new row is inserted when the
			        	// file exists.
			        	Cursor c = getContentResolver().query(
			        	     MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
			        	     MediaStore.Images.Media.DATA + "=? ",
			        	     new String[]{filePath}, null);
			        	if (c!=null && c.moveToFirst()) {
			        	    int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
			        	    uriForFile = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			        	}
			        	else {
				        	if(wallpaper.exists()) {
	                            ContentValues values = new ContentValues();
	            
	                            values.put(MediaStore.Images.Media.DATA, filePath);
	            
	                            uriForFile = getContentResolver().insert(
	                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	                        }
			        	}
			        	if (c != null) {
			        		c.close();
			        	}
			
			        	if (uriForFile != null) {
	
		                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		                    intent.setDataAndType(uriForFile, "image/*");
                            intent.putExtra("mimeType", "image/*");
		                    // The grants let the receiving app open the media URI. The chooser
		                    // runs in a new task.
		                    intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
		                    
		        	    	Intent intentForChooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
		        	    	intentForChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	    	
		        	    	getActivityTitleForAnalytics();
		        	    	// Both analytics events, with and without the path, are logged before
		        	    	// the chooser launches.
		        	    	Analytics.trackEvent("Photo", "Set picture as", photoPath);
		        	    	Analytics.trackEvent("Photo", "Set picture as");
		
	        	    	    try {
	    			        	startActivity(intentForChooser);
		        	    	    return;
		        	    	}
		        	    	catch (ActivityNotFoundException e) {
		        	    		// When no activity handles the chooser, it falls back to the
		        	    		// system wallpaper picker, or failing that to writing the asset
		        	    		// directly.
		        	    		if (WallpaperHelper.hasWallpaperPicker()) {
		        	    			WallpaperHelper.openWallpaperPicker(this);
		        	    			return;
		        	    		}
			    		    	try {
			    		    		if (photoPath != "") {
					    		        // Set before setStream so that the WALLPAPER_CHANGED
					    		        // broadcast the write triggers shows the success toast. It
					    		        // is reset on failure so a later outside change does not
					    		        // toast.
					    		        wallpaperPending = true;
						    			try (InputStream stream = getResources().getAssets().open(photoPath)) {
						    				WallpaperManager myWallpaperManager = WallpaperManager.getInstance(this);
						    				myWallpaperManager.setStream(stream);
						    			}
			    		    	    	
			    		    	    	getActivityTitleForAnalytics();
			    		    	    	Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
			    		    	    	Analytics.trackEvent("Photo", "Set as wallpaper");
			        	    	    }
		                        } catch (IOException e1) {
		    					    wallpaperPending = false;
		    		            	Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
		                        } catch (NullPointerException u) { }
		        	    	}
		
				    	}
			    	}
		    	}
	    	}
	    	else {
	    		// Older devices set the wallpaper directly
	    		String photoPath = getPhotoPath(index);
	    		// Same direct write as the fallback above: set the flag, stream the asset into
	    		// WallpaperManager, then log analytics or show a failure toast.
	    		if (photoPath != "") {
	    			try {
	    				wallpaperPending = true;
	    				try (InputStream stream = getResources().getAssets().open(photoPath)) {
	    					WallpaperManager.getInstance(this).setStream(stream);
	    				}
	    				
	    				getActivityTitleForAnalytics();
	    				Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
	    				Analytics.trackEvent("Photo", "Set as wallpaper");
	    			} catch (IOException e1) {
	    				wallpaperPending = false;
	    				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
	    			}
	    		}
	    	}
    	}
    }

    /**
	 * Updates the caption visibility on the photo fragment at the given position
	 */
	private void updateFragmentState(int position, boolean visible, boolean animate) {
		// Positions outside 0 to count-1, such as -1 or count, are ignored.
		if (position >= 0 && position < pagerAdapter.getCount()) {
	    	// instantiateItem returns the existing fragment for the position, or creates one, so
	    	// the caption call always reaches a page object.
	    	PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(photoPager, position);
	    	if (fragment != null) {
	    		fragment.setCaptionVisible(visible, animate);
	    	}
		}
	}

}
