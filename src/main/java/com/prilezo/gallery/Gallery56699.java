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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Photo index activity. It shows the thumbnails of all the gallery's photos and opens
 * the selected photo on click.
 */
public class Gallery56699 extends AndromoActivity
	implements PhotoClickListener {

	/**
	 * Configuration toggle: whether the share functionality for this gallery is enabled.
	 */
	private static boolean shareEnabled = true;



	/**
	 * Configuration toggle: whether the 'Set as' actions functionality for this gallery is enabled.
	 */
	private static boolean setActionsEnabled = !DeviceCapabilities.isWallpaperUnsupported();


	/**
	 * Decides whether the parent activity is reachable.
	 */

	private static NavigationHelper activityHelper = new NavigationHelper();

	int appTheme = -1;
	private int defaultIndex = -1;



	// Columns/thumbnails management
	PhotoAdapter adapter;
	protected RecyclerView.LayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private int thumbnailSize = 0;
	private int columnCount = 0;
	private int layoutMode = 1; // by default, use grid layout

	// temporary for set as actions
	private int selectedItemId;
	int pendingRequestCode;
	private boolean wallpaperPending = false;

	/**
	 * Adapter showing the photo thumbnails
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {


		/**
		 * This is the thumbnail index array, which is separate from the full-size array that
		 * getPhotoPath reads.
		 */
		int photoFilesArrayId = R.array.Gallery56699_photo_index_files;

		/**
		 * Global image loader and memory cache
		 */
		private ImageCache imageLoader = null;
		private final LayoutInflater inflater;
		Resources resources;
		String photoFiles[]; // file names

		private int thumbnailSize;
		private PhotoClickListener listener;

		public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener listener) {
			inflater = LayoutInflater.from(context);
			// Load static image loader and in-memory cache
			imageLoader = ImageCache.getInstance(context);
			// load initial array of photos
			resources = context.getResources();
			photoFiles = resources.getStringArray(photoFilesArrayId);

			this.thumbnailSize = thumbnailSize;
			this.listener = listener;
		}

		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view
			View view = LayoutInflater.from(parent.getContext()).inflate( R.layout.index_grid_entry, parent, false );

			return new PhotoViewHolder(view, PhotoAdapter.this.thumbnailSize, PhotoAdapter.this.listener);
		}

		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
			final PhotoViewHolder viewHolder = (PhotoViewHolder) holder;

			// The tag records which file the view expects, so an asynchronous load can skip a view
			// that has since been rebound to another photo.
			if ((viewHolder != null) && viewHolder.thumbnail != null) {

				// resource name of the photo
				String fileName = "Gallery56699/gallery_451551_492409_56699/" + photoFiles[i];

				// image loader task
				ImageLoadTask loadTask = new ImageLoadTask(viewHolder.thumbnail, fileName);

				// set tag for the viewholder to show which file it is going to
				// display
				viewHolder.thumbnail.setTag(fileName);

				BitmapDrawable drawable = imageLoader.loadDrawable(fileName, loadTask);
				if (drawable != null) {
					viewHolder.thumbnail.setImageDrawable(drawable);
					// Remove the tag once the picture is set as background
					// (meaning that there is no asynchronous behavior to be
					// performed at this point)
					viewHolder.thumbnail.setTag(null);
				}
			}
		}

		public final int getItemCount() {
			return photoFiles.length;
		}

		public static final class PhotoViewHolder extends RecyclerView.ViewHolder
				implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;

			private PhotoClickListener listener;

			public PhotoViewHolder(View view, int thumbnailSize, PhotoClickListener photoClickListener) {
				// Itemview layout and initialization
				super( view );

				this.listener = photoClickListener;

				// Set listeners
				view.setOnClickListener(this);
				// The context menu is only attached when at least one of its actions would be
				// added.
				if (setActionsEnabled || shareEnabled) {
					view.setOnCreateContextMenuListener(this);
				}

				thumbnail = view.findViewById(R.id.thumbnail);


				if (thumbnail != null) {
					LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
							thumbnailSize, thumbnailSize);
					thumbnail.setLayoutParams(imageParams);
				}
			}

			@Override
			public final void onClick(View view) {

				// getAdapterPosition may be -1 during layout changes and is passed through
				// unchecked.
				if (this.listener == null) {
					return;
				}
				int pos = getAdapterPosition();
				this.listener.onPhotoClick(pos);
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				final int id = getAdapterPosition();

				menu.setHeaderTitle(R.string.photo_context_menu_title);

				if (setActionsEnabled) {
					// The item id carries the adapter position, and onContextItemSelected uses it
					// as the photo index.
					menu.add(1, id, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
					menu.add(3, id, 0, R.string.photo_context_menu_share);
				}
			}
		}


	}

	/**
	 * Copies a photo from the assets to the public "Bhagavad Gita Gallery" pictures directory.
	 * @param index position of the photo in the gallery
	 * @param isWallpaper true to save the photo under the "wallpaper" name
	 * @return file Uri of the copy, or null if the index has no photo
	 */
	private Uri exportPhoto(int index, boolean isWallpaper) {

		String photoAssetPath = getPhotoPath(index);
		// getPhotoPath returns the literal "" for a missing entry, so the reference comparison
		// matches that same literal.
		if (photoAssetPath == "") {
			return null; // provided index is illegal
		}

		Uri photoUri = Uri.parse(photoAssetPath);
		if (photoUri == null) {
			return null; // resource file could not be determined
		}

		// Extract file name and extension from a photo asset
		String fileName = photoUri.getLastPathSegment();
		// This throws if the file name is null. A name with no dot has no extension.
		String fileExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
		// a wallpaper gets a special file name
		if (isWallpaper) {
			if (fileName != null && !"".equals(fileName)) {
				fileExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
				fileName = "wallpaper";
			} else {
				fileName = "wallpaper";
				fileExtension = ".jpg"; // file type doesn't matter
			}
		}
		// handle illegal and/or theoretically impossible file name
		else if (fileName == null || "".equals(fileName)) {
			fileName = "image";
			fileExtension = ".jpg"; // file type doesn't matter
		}

		// Get the directory where to save the picture
		File photoDirectory;
		// Before API 8 there is no public pictures directory API, so the path is built by hand
		// under the storage root.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				photoDirectory = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES), File.separator + "Bhagavad Gita Gallery");
		} else {
			photoDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
		}
		if (!photoDirectory.exists()) {
			photoDirectory.mkdirs();
		}

		// Get absolute path of the picture directory
		String fileLocationUri = photoDirectory.getAbsolutePath();

		// The copy gets a numbered name when a file with the same name exists, so earlier exports
		// are kept.
		if (fileLocationUri != null) {

			// append file name to the picture directory
			fileLocationUri = uniqueFileUri(fileLocationUri, fileName, fileExtension);
		}
		// Create a file and handle parse exceptions
		File photoFile = null;
		if (fileLocationUri != null) {
			photoUri = Uri.parse(fileLocationUri);

			if (photoUri != null) {
				photoFile = new File(photoUri.getPath());
			} else {
				photoFile = null;
			}
		} else {
			photoUri = null;
		}

		if (photoFile != null) {
			try {
				// Perform the asset file copy operation
				copyAssetToFile(getResources().getAssets().openFd(photoAssetPath), photoFile);
				// This is required for the picture to be visible from the
				// Gallery area
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,  photoUri);
				// The scan broadcast makes the new file appear in the media store and in other
				// apps' galleries.
				sendBroadcast(mediaScanIntent);
			} catch (IOException e) {
				e.printStackTrace();
				photoFile.delete();
			}
		}

		// The Uri is returned even when the copy failed, so callers must not assume the file
		// exists.
		return photoUri;
	}

	/**
	 * Determines a unique location for a file so it is not overwritten with
	 * another one
	 * 
	 * @param prePath
	 *            the base folder to save file
	 * @param prefix
	 *            name of the file
	 * @param suffix
	 *            file type and/or path
	 * @return String path after considering if the file with the provided path
	 *         already exists. If it does, generate a unique id and return the
	 *         unused path instead
	 */
	private static String uniqueFileUri(String prePath, String prefix, String suffix) {
		int i = 0;
		String fileName = prefix + suffix;
		File file = new File(prePath, fileName);

		// The loop tries prefix1, prefix2, and so on until a name is free. For example, with
		// wallpaper.jpg taken, it returns wallpaper1.jpg.
		while (file.exists()) {
			i++;
			fileName = prefix + i + suffix;
			file = new File(prePath, fileName);
		}
		return "file://" + prePath + File.separator + fileName;
	}

	/**
	 * Copies assets to a target file
	 * @param assetFd source asset file descriptor
	 * @param newFile target file where the asset should be copied
	 * @throws IOException if file was not found or could not be copied/read/opened/closed
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFd, File newFile) throws IOException {
		InputStream inStream = null;
		OutputStream outStream = null;

		try {
			// Chunks of 8 KiB are copied until read() returns -1 at the end of the stream.
			byte[] buffer = new byte[8192];

			inStream = new BufferedInputStream(assetFd.createInputStream());
			outStream = new BufferedOutputStream(new FileOutputStream(newFile));

			int read;
			while ((read = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// If closing the input throws, the output stream is not closed.
			try {
				if (inStream != null) {
					inStream.close();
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
	 * Gets the path to the photo's asset resource or empty string by index
	 */
	private String getPhotoPath(int position) {

		String photoFiles[] = getResources().getStringArray(
				R.array.Gallery56699_photo_files);
		// Array entries may be empty, and an empty entry maps to "". An out-of-range position
		// throws.
		if (!photoFiles[position].isEmpty())
			return "Gallery56699/gallery_451551_492409_56699/" + photoFiles[position];
		else
			return "";
	}

	private void setPhotoAs(int position) {

		if (setActionsEnabled) {
			// Old platforms: set the wallpaper directly from the asset
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsSetAs()) {
				String photoAssetPath = getPhotoPath(position);
				if (photoAssetPath != "") {
					try {
						// The flag is set before setStream so the wallpaper-changed broadcast can
						// show the success toast.
						wallpaperPending = true;
						try (InputStream photoStream = getResources().getAssets().open(photoAssetPath)) {
							WallpaperManager.getInstance(this).setStream(photoStream);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Photo", "Set as wallpaper", photoAssetPath);
						Analytics.trackEvent("Photo", "Set as wallpaper");
					} catch (IOException e) {
						// IO error: display the toast message
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			if (!setActionsEnabled) {
				return; // not supposed to ever reach here
			}
			// Get the image location
			String photoAssetPath = getPhotoPath(position);
			if (photoAssetPath == "") {
				return; // provided index is illegal
			}
			// Export the photo out from assets (because it needs to be loaded
			// in the Gallery activity)
			Uri photoUri = exportPhoto(position, setActionsEnabled);

			// Request the MediaStore URI for the photo, so it is visible in
			// the Gallery area

			// First, extract absolute path from the URI (minus the file:// part)
			File file = new File(photoUri.getPath());
			String filePath = file.getAbsolutePath();

			// The media store is looked up by file path to reuse an existing row. Otherwise a row
			// is inserted below, so the 'Set as' target gets a content Uri.
			Cursor cursor = this.getContentResolver().query(
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[]{android.provider.MediaStore.Images.ImageColumns._ID},
					android.provider.MediaStore.Images.ImageColumns.DATA + "=? ",
					new String[]{filePath}, null);


			Uri exportedPhotoUri = null;

			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor
						.getColumnIndex(android.provider.MediaStore.MediaColumns._ID));
				exportedPhotoUri = Uri.withAppendedPath(
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
			} else if (file.exists()) {
				ContentValues values = new ContentValues();
				values.put(android.provider.MediaStore.Images.Media.DATA,
						filePath);
				exportedPhotoUri = this
						.getContentResolver()
						.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			if (cursor != null) {
				cursor.close();
			}
			// Initialize 'Set as' intent
			if (exportedPhotoUri != null) {
				Intent setAsIntent = new Intent(
						Intent.ACTION_ATTACH_DATA);
				setAsIntent.setDataAndType(exportedPhotoUri, "image/*");
				setAsIntent.putExtra("mimeType", "image/*");
				// Add necessary flags so the action is
				// recognized
				setAsIntent
						.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				Intent chooser = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));

				// Start the chooser in a new task
				chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				getActivityTitleForAnalytics();
				Analytics.trackEvent("Photo", "Set picture as", photoAssetPath);
				Analytics.trackEvent("Photo", "Set picture as");

				try {
					startActivity(chooser);
				} catch (ActivityNotFoundException ex) {
					// No activity handles the chooser: fall back to setting
					// the wallpaper

					if (WallpaperHelper.hasWallpaperPicker()) {
							WallpaperHelper.openWallpaperPicker(Gallery56699.this);
						} else {
							try {
								// photoAssetPath was already checked above, so this return is
								// never taken.
								if (photoAssetPath == "") {
									return; // provided index is illegal
								}
								try {
									wallpaperPending = true;
									try (InputStream photoStream = Gallery56699.this.getResources().getAssets()
													.open(photoAssetPath)) {
										WallpaperManager.getInstance(this).setStream(photoStream);
									}
									getActivityTitleForAnalytics();
									Analytics.trackEvent("Photo", "Set as wallpaper", photoAssetPath);
									Analytics.trackEvent("Photo", "Set as wallpaper");
								} catch (IOException e) {
									// IO error: display the toast message
									wallpaperPending = false;
									Toast.makeText(Gallery56699.this,
											R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
								}
							} catch (NullPointerException e) {
								return;
							}
						}
				}
			}
		}
	}

	// ///// Activities for requests
	// ///////////////////////////////////////////////////////

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		boolean callSuperOnRequestPermissionsResult = true;
		switch (requestCode) {
			// Request code 2 is the one used for the write-storage request from the context menu.
			// It is handled here and not passed to the superclass.
			case 2: {
				callSuperOnRequestPermissionsResult = false;
				// An empty grantResults array means the request was interrupted, so it is treated
				// as a denial.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setPhotoAs(selectedItemId);
				}
				break;
			}
		}
		if (callSuperOnRequestPermissionsResult) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	// /// Events
	// //////////////////////////////////////////////////////////////////
	@Override
	public final void onPhotoClick(int photoIndex) {

		try {

			Intent detailIntent = new Intent(this, Class
					.forName("com.prilezo.gallery.Gallery56699_Content"));
			detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			detailIntent.putExtra(
						"index_position", photoIndex);

				ActivityLauncher.launch(this, detailIntent);

		} catch (ClassNotFoundException e) {
			return;
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		// Adapter positions are -1 when the holder is no longer bound, so such items carry no
		// usable photo index.
		if (itemId == -1) { // no item
			return super.onContextItemSelected(item);
		}

		// Group ids match the ones added in onCreateContextMenu: 1 is the 'Set as' action and 3 is
		// share.
		switch (item.getGroupId()) {
			case 1: {
				if (setActionsEnabled) {
					// This code is stored before any permission prompt so the dialog's positive
					// button requests with the same code that onRequestPermissionsResult handles
					// as case 2.
					pendingRequestCode = 2;
					// The position is remembered because the permission result arrives later, in a
					// separate callback, without the menu item.
					selectedItemId = itemId;
					// Check if the permission has been already granted
					int hasWriteStoragePermission = android.support.v4.content.ContextCompat
							.checkSelfPermission(
									this,
									Manifest.permission.WRITE_EXTERNAL_STORAGE);
					if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
						// The user has the option not to show the
						// permission rationale dialog
						if (ActivityCompat
								.shouldShowRequestPermissionRationale(
										this,
										Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							// Show the
							// permission dialog
							String dialogMessage = getString(R.string.file_save_permission_request);
							DialogInterface.OnClickListener requestPermissionListener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE: {
											ActivityCompat
													.requestPermissions(
															Gallery56699.this,
															new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
															Gallery56699.this.pendingRequestCode);
											break;
										}
									}
								}
							};
							android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(
									this);
							adb.setMessage( dialogMessage ).setPositiveButton(
									android.R.string.ok,
									requestPermissionListener).setNegativeButton(
									android.R.string.cancel,
									requestPermissionListener).create().show();
						} else {
							// No explanation needed, we can request
							// the permission.
							ActivityCompat.requestPermissions(this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									2);
						}
						// Without permission the wallpaper action is deferred to
						// onRequestPermissionsResult. It runs only if the user grants access.
						break;
					}

					setPhotoAs(selectedItemId);
					break;
				} else {
					break;
				}
			}
			case 2: {
				break;
			}
			case 3: {
				if (shareEnabled) {
					Intent shareIntent = getShareIntent(itemId);
					if (shareIntent != null) {
						startActivity(shareIntent);
					}

				}

				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean createRetVal = super.onCreateOptionsMenu(menu);

		return createRetVal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Parent should handle clicks to the Up button
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed(); // call superclass function
	}

	/**
	 * Constructs an intent to share the photo suitable for most applications
	 * 
	 * @param index
	 *            photo index in the gallery
	 * @return an Intent to share the photo at a given index or null if photo
	 *         couldn't be shared
	 */
	private Intent getShareIntent(int index) {
		Intent shareIntent = null;
		if (shareEnabled) {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("image/jpeg");
			String pathToShare = getPhotoPath(index);
			if (pathToShare != "") {
				// Assets are shared through the app's FileAssetProvider, so no storage permission
				// or copy is needed.
				Uri photoUri = Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider"
						+ "/" + pathToShare);
				sendIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
				shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
			}
		}
		return shareIntent;
	}

	// /// Lifecycle
	// //////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );


		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// This receiver is unregistered in onDestroy. Registration and unregistration must stay
		// paired.
		registerReceiver(wallpaperReceiver, filter);


		// The field starts at -1 so the theme is loaded only once per instance.
		if (appTheme==-1) {
			appTheme = AppSettings.getAppTheme(this);
		}

		setToolbarTitle(R.string.Gallery56699_activity_title);

		//For Grid Layout
		recyclerView = findViewById(R.id.recycler);
		if(recyclerView!=null) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			// One third of the shorter side gives at least three columns on the narrow axis. A
			// display under 3 pixels wide or high would make this zero and the division below
			// would fail.
			int optimalWidthThumbnail = Math.min(
					display.getWidth() / 3,
					display.getHeight() / 3);

			thumbnailSize = optimalWidthThumbnail;
			columnCount = display.getWidth() / optimalWidthThumbnail;

			// Integer division rounds down, so one more column is added whenever the width isn't
			// an exact multiple of the thumbnail size. Example: width 1080 and height 1920 give
			// 360, which is exact, so there are 3 columns; width 1000 and height 1800 give 333,
			// 1000/333 is 3 with a remainder, so there are 4 columns of 250.
			if (columnCount < (double) display.getWidth() / (double) optimalWidthThumbnail) {
				columnCount++;
			}
			// The thumbnail size is recomputed from the final column count so the columns fill the
			// width exactly. The thumbnail can only shrink here, never grow.
			optimalWidthThumbnail = display.getWidth() / columnCount;

			thumbnailSize = optimalWidthThumbnail;


			// use this setting to improve performance if you know that changes
			// in content do not change the layout size of the RecyclerView
			recyclerView.setHasFixedSize(true);
			// 0 is a list, 1 is a grid
			switch (layoutMode) {
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					layoutManager = new GridLayoutManager(this, columnCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
					break;
			}

			recyclerView.setLayoutManager(layoutManager);

			// Initialize the main grid adapter with a columns aware spacing
			// decoration

			adapter = new PhotoAdapter(this, thumbnailSize, this);
			if (layoutMode == 1) {
				GridSpacingDecoration gridDecoration = new GridSpacingDecoration(
						this, 4.0F);
				recyclerView.addItemDecoration(gridDecoration);
			}
			recyclerView.setAdapter(adapter);
		}

		findViewById(R.id.contentAdLayout);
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
	protected void onPause() {
			super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);	
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);

		AdManager.loadAds();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery56699_activity_title);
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
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	private final class WallpaperChangeReceiver extends BroadcastReceiver {

        public final void onReceive(Context context, Intent intent) {
                // Only wallpaper changes started by this activity show a toast. The flag is then
                // cleared so later changes stay silent.
                if(wallpaperPending) {
                        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                        wallpaperPending = false;
                }
        }

	}
	
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
}
