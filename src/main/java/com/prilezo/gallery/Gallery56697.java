package com.prilezo.gallery;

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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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

public class Gallery56697 extends AndromoActivity implements PhotoClickListener {

	private static final boolean HANDLE_CUSTOM_WINDOW_COLOR = false;

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	private static final String PHOTO_PATH_FORMAT = "Gallery56697/gallery_451551_492409_56697/%s";

	/** allow sharing with other applications */
	private static boolean shareEnabled = true;

	/** allow setting the photo as wallpaper */
	private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();

	/** app theme for which the list is valid */
	int appTheme = -1;

	/** the currently selected item */
	private int selectedIndex = -1;

	/** the position of the currently selected item */
	private int selectedPosition;

	/** keep track of currently pending wallpaper set event (for wallpaper change detection) */
	private boolean wallpaperPending = false;

	/** wallpaper change listener */
	private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperReceiver();

	/** size of a thumbnail in pixels */
	private int thumbnailSize = 0;

	/** number of columns */
	private int columnCount = 0;

	/** layout type used for photo index (0: linear list, 1: grid) */
	private int layoutType = 1;

	/** request code used when the permission is requested from the explanation dialog */
	int permissionRequestCode;

	protected RecyclerView recyclerView;

	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter adapter;

	/**
	 * Create a URI representing the image at the specified position and copy the
	 * corresponding image file to the public pictures folder
	 * @param position      the index of the image
	 * @param forWallpaper  whether the copy is named as a wallpaper file
	 * @return              an URI representing the image or null if there was an error
	 */
	private Uri createPhotoUri(int position, boolean forWallpaper) {
		String photoPath = getPhotoPath(position);
		if (photoPath != "") {
			// parse the URI
			Uri photoUri = Uri.parse(photoPath);

			if (photoUri != null) {
				// get the extension and "basename" for the path
				String fileName = photoUri.getLastPathSegment();
				// The extension keeps its leading dot, for example ".jpg", because it is appended
				// directly to the base name.
				String fileExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));

				if (forWallpaper) {
					// wallpaper copies use a fixed base name
					if (fileName != null && !"".equals(fileName)) {
						fileExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					} else {
						fileName = "wallpaper";
						fileExtension = ".jpg";
					}
				} else {
					// fall back to a default name if the path has no file name
					if (fileName != null && !"".equals(fileName)) {
					} else {
						fileName = "image";
						fileExtension = ".jpg";
					}

				}

				// get the location of the general folder for picture files
				File picturesDir;
				// From Froyo on, the public pictures directory API is used. Older versions build
				// the same path by hand under external storage.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					picturesDir = new File(
							android.os.Environment.getExternalStoragePublicDirectory(
									android.os.Environment.DIRECTORY_PICTURES),
							File.separator + "Bhagavad Gita Gallery");
				} else {
					picturesDir = new File(android.os.Environment.
							getExternalStorageDirectory() + File.separator +
							Environment.DIRECTORY_PICTURES + File.separator +
							"Bhagavad Gita Gallery");
				}
				// The result of mkdirs is not checked. A directory that could not be created shows
				// up later as a failed copy.
				if (! picturesDir.exists()) {
					picturesDir.mkdirs();
				}

				// generate an unique path for the file
				String fileUrl = picturesDir.getAbsolutePath();
				if (fileUrl != null) {
					fileUrl = buildUniqueFileUrl(fileUrl, fileName, fileExtension);
				}
				photoUri = null;
				if (fileUrl != null) {
					photoUri = Uri.parse(fileUrl);
				}
				File photoFile = null;
				if (photoUri != null) {
					photoFile = new File(photoUri.getPath());
				}
				if (photoFile != null) {
					// make an actual copy of the asset on the disk
					try {
						// The asset is copied first, and only then is the media scanner asked to
						// index the new file. An IOException is logged and the partial copy deleted, and the URI
						// is still returned afterwards.
						copyAssetToFile(this.getResources().getAssets().openFd(photoPath), photoFile);
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri));
					} catch (IOException e) {
						e.printStackTrace();
						photoFile.delete();
					}
				}
				return photoUri;
			}
		}

		return null;
	}

	/**
	 * Build a unique file URL by first appending a number to the specified filename
	 * @param path          the base path
	 * @param fileName      the filename to use
	 * @param extension     the file extension to use
	 * @return              a file URL that is (presumably) unique
	 */
	private static String buildUniqueFileUrl(String path, String fileName, String extension) {
		String fileNameUsed = fileName + extension;

		int counter = 0;
		File file = new File(path, fileNameUsed);
		// Numbers are tried from 1 upward until a free name is found, giving wallpaper.jpg, then
		// wallpaper1.jpg, wallpaper2.jpg and so on. Existing files are never overwritten.
		while (file.exists()) {
			counter++;
			fileNameUsed = fileName + Integer.toString(counter) + extension;
			file = new File(path, fileNameUsed);
		}

		return "file://" + path + File.separator + fileNameUsed;
	}

	/**
	 * Copy a file from an asset to a file on the file system
	 * @param assetFd        asset file descriptor
	 * @param destinationFile   destination file
	 * @throws IOException  if there was an error in the input or output streams
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFd, File destinationFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			// The asset is copied in 8 KB chunks. The loop ends when read returns -1 at the end of
			// the asset.
			byte[] buf = new byte[8192];
			int len;
			in = new BufferedInputStream(assetFd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destinationFile));
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Both streams are closed here whether or not the copy succeeded, and an error while
			// closing is rethrown to the caller.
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
	 * Return the asset path for the specified image
	 * @param index    the index of the image
	 * @return         the path to the image asset or empty string if error
	 */
	private String getPhotoPath(int index) {
		String path = "";

		// The index must lie within this array; each entry is a file name placed into
		// PHOTO_PATH_FORMAT.
		String[] files = this.getResources().getStringArray(R.array.Gallery56697_photo_files);
		if (!files[index].isEmpty()) {
			path = String.format(PHOTO_PATH_FORMAT, files[index]);
		}
		return path;
	}

	/**
	 * Set the photo at the given position as wallpaper, either directly or through a "Set as" chooser
	 * @param i    the index of the image
	 */
	private void setPhotoAs(int i) {
		if (wallpaperEnabled) {
			// for pre-Gingerbread devices :
			// use WallpaperManager with InputStream
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsSetAs()) {
				String assetPath = getPhotoPath(i);
				if (assetPath != "") {
					try {
						// set the currently-opened-image's input stream as the new wallpaper
						wallpaperPending = true;
						try (InputStream is = getResources().getAssets().open(assetPath)) {
							WallpaperManager wpm = WallpaperManager.getInstance(Gallery56697.this);
							wpm.setStream(is);
						}

						getActivityTitleForAnalytics();
						Analytics.trackEvent("Photo", "Set as wallpaper", assetPath);
						Analytics.trackEvent("Photo", "Set as wallpaper");
					} catch (IOException e) {
						wallpaperPending = false;
						Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (wallpaperEnabled) {
				// for more recent devices : use "Set Image as" Intent
				String photoPath = getPhotoPath(i);
				if (photoPath != "") {
					// create a Uri for the photo and save a copy of it to the disk,
					// so that other apps can access the photo file
					Uri uri = createPhotoUri(i, wallpaperEnabled);

					// determine whether an image already exists in Android's media
					// database for the photo's path
					File photoFile = new File(uri.getPath());
					String fileAbsPath = photoFile.getAbsolutePath();
					Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
							new String[]{fileAbsPath}, null);
					// An existing MediaStore row is looked up by its DATA path. Its content URI is
					// reused when found; otherwise a new row is inserted, but only if the copy
					// exists on disk.
					if (cursor != null && cursor.moveToFirst()) {
						// if a record has been found, create a URI from its ID (that will be
						// used for the new Intent)
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
						uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					} else if (photoFile.exists()) {
						// if a record was not found but the file exists (is there to be used),
						// insert a new record for it into the media database
						ContentValues values = new ContentValues();
						values.put(MediaStore.MediaColumns.DATA, fileAbsPath);
						uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					} else {
						// A null URI skips the chooser completely, so nothing happens for the
						// user.
						uri = null;
					}
					if (cursor != null) {
						cursor.close();
					}

					// if a URI was (eventually) created, open the image
					if (uri != null) {
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(uri, "image/*");
						intent.putExtra("mimeType", "image/*");
						// These grant flags let the chosen app read and write the content URI
						// without holding storage permission itself.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						// The chooser is started as a new task.
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						getActivityTitleForAnalytics();
						Analytics.trackEvent("Photo", "Set picture as", photoPath);
						Analytics.trackEvent("Photo", "Set picture as");
						try {
							startActivity(chooserIntent);
						} catch (ActivityNotFoundException e) {
							// if there was a failure (i.e. no suitable Activity found), see if we
							// can set the image as wallpaper without using the
							// WallpaperManager.setStream() method
							if (WallpaperHelper.hasWallpaperPicker()) {

								WallpaperHelper.openWallpaperPicker(Gallery56697.this);

							} else {
								// in other case, try setting the image as wallpaper
								// using the WallpaperManager
								try {

									// option #1 : use InputStream
									if (photoPath != "") {
										try {
											// set the currently-opened-image's input stream as the new wallpaper
											wallpaperPending = true;
											try (InputStream is = getResources().getAssets().open(photoPath)) {
												WallpaperManager wpm = WallpaperManager.getInstance(Gallery56697.this);
												wpm.setStream(is);
											}

											getActivityTitleForAnalytics();
											Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
											Analytics.trackEvent("Photo", "Set as wallpaper");
										} catch (IOException ioEx) {
											wallpaperPending = false;
											Toast toast = Toast.makeText(Gallery56697.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
											toast.show();
										}
									}
								} catch (NullPointerException e2) {
									// do nothing
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public final void onPhotoClick(int position) {
		Class<?> detailActivityClass = null;
		try {
			// The detail activity is loaded by name. If it is absent, the click is ignored.
			detailActivityClass = Class.forName("com.prilezo.gallery.Gallery56697_Content");
			final Intent intent = new Intent(Gallery56697.this, detailActivityClass);
			// CLEAR_TOP reuses an existing detail activity in the stack instead of stacking
			// another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			ActivityLauncher.launch(Gallery56697.this, intent);
		} catch (ClassNotFoundException e) {
			// the detail activity is not available; ignore the click
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// The receiver registered here is unregistered in onDestroy, so the two calls must stay
		// paired across the same lifecycle methods.
		registerReceiver(wallpaperChangeReceiver, intentFilter);

		// get the current theme
		if (appTheme == -1) {
			appTheme = AppSettings.getAppTheme(this);
		}

		setToolbarTitle(R.string.Gallery56697_activity_title);

		recyclerView = findViewById(com.prilezo.gallery.R.id.recycler);
		if (recyclerView != null) {
			// Set fixed width and height for each Item in the grid

			// calculate the thumbnail size
			final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			// The thumbnail side is a third of the shorter screen side, so at least three fit
			// across. For 1080x1920 this gives min(360, 640) = 360.
			thumbnailSize = Math.min(display.getWidth()/3, display.getHeight()/3);
			// Integer division floors the column count. For 1080 wide at 360 this is 3, and for
			// 1920 wide at 360 it is 5.
			columnCount = display.getWidth() / thumbnailSize;
			// round the column count up
			final int screenWidth = display.getWidth();
			// The count is raised only when the width is not an exact multiple. 1080/360 = 3.0
			// stays at 3 columns, while 1920/360 = 5.33 becomes 6 columns.
			if (columnCount < (double)screenWidth / thumbnailSize) {
				columnCount++;
			}
			// The size is recomputed so the columns fill the width exactly. For 1920 wide with 6
			// columns each thumbnail is 320 pixels.
			thumbnailSize = display.getWidth() / columnCount;

			recyclerView.setHasFixedSize(true);

			switch (layoutType) {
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
			adapter = new PhotoAdapter(this, thumbnailSize, this);
			if (layoutType == 1) {
				// The spacing decoration is added only for the grid layout, and the 4.0f value is
				// passed to GridSpacingDecoration as given.
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
			}
			recyclerView.setAdapter(adapter);
		}

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		return result;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/** {@inheritDoc} */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	/** {@inheritDoc} */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// This must match the registerReceiver call in onCreate, because unregistering a receiver
		// that was never registered throws.
		unregisterReceiver(wallpaperChangeReceiver);
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/** {@inheritDoc} */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/** {@inheritDoc} */
	@Override
	protected void onStop() {
		super.onStop();
	}

	public final static class PhotoAdapter extends RecyclerView.Adapter {
		String[] photoFiles;
		private ImageCache imageLoader = null;
		private final LayoutInflater inflater;

		/**
		 * Thumbnails come from this index array, while getPhotoPath reads the photo_files array,
		 * so the two arrays must list the photos in the same order.
		 */
		int photoArrayId = R.array.Gallery56697_photo_index_files;

		Resources resources;

		private int thumbnailSize;

		private PhotoClickListener listener;

		public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener photoClickListener) {
			this.inflater = LayoutInflater.from(context);
			this.imageLoader = ImageCache.getInstance(context);

			resources = context.getResources();
			photoFiles = resources.getStringArray(photoArrayId);

			this.thumbnailSize = thumbnailSize;
			this.listener = photoClickListener;
		}

		@Override
		public final int getItemCount() {
			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
			PhotoViewHolder viewHolder = (PhotoViewHolder)holder;
			if (viewHolder != null && viewHolder.thumbnail != null) {
				String assetPath = String.format(PHOTO_PATH_FORMAT, photoFiles[i]);
				ImageLoadTask task = new ImageLoadTask(viewHolder.thumbnail, assetPath);
				// The tag records which asset this view is waiting for. It is cleared when the
				// cache returns the thumbnail immediately.
				viewHolder.thumbnail.setTag(assetPath);
				BitmapDrawable image = imageLoader.loadDrawable(assetPath, task);
				if (image != null) {
					viewHolder.thumbnail.setImageDrawable(image);
					viewHolder.thumbnail.setTag(null);
				}
			}

		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// get the view
			final View photoView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.index_grid_entry, parent, false);

			return new PhotoViewHolder(photoView, thumbnailSize, listener);
		}

		public final static class PhotoViewHolder extends RecyclerView.ViewHolder
				implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;

			private PhotoClickListener clickListener;

			public PhotoViewHolder(View itemView, int size, PhotoClickListener listener) {
				super(itemView);
				clickListener = listener;
				itemView.setOnClickListener(this);
				// The context menu is attached only when at least one of its two actions is
				// enabled.
				if (wallpaperEnabled || shareEnabled ) {
					itemView.setOnCreateContextMenuListener(this);
				}
				thumbnail = itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					// Every thumbnail is a square of the size calculated in onCreate.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
				}
			}

			@Override
			public final void onClick(View v) {
				if (clickListener != null) {
					// The position is read at click time, so it reflects the holder's current
					// binding.
					int position = getAdapterPosition();
					clickListener.onPhotoClick(position);
				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				int position = getAdapterPosition();
				contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled) {
					contextMenu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
					contextMenu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}
	}

	/** {@inheritDoc}.
	 * @param item the menu item that was selected
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the adapter position set in onCreateContextMenu. -1 means the
		// holder had no position, so the default handling applies.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// These group ids must match the ones used in PhotoViewHolder.onCreateContextMenu: 1 sets
		// the wallpaper and 3 shares.
		switch (item.getGroupId()) {
			case 1:
				if (wallpaperEnabled) {
					// This request code must match the case handled in onRequestPermissionsResult,
					// and also the literal 2 passed below.
					permissionRequestCode = 2;
					// The position is kept in a field because the permission result arrives later
					// in a separate callback that has no access to the menu item.
					selectedPosition = position;
					if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						setPhotoAs(selectedPosition);

					} else {
						// should we show an explanation?
						if (ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							String message = getString(R.string.file_save_permission_request);
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											// request the permission
											ActivityCompat.requestPermissions(Gallery56697.this,
													new String[]{
															android.Manifest.permission.WRITE_EXTERNAL_STORAGE
													},
													permissionRequestCode);
											break;
										case DialogInterface.BUTTON_NEGATIVE:
											break;
									}
								}
							};

							// show a dialog explaining why the permission is needed
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
									.setMessage(message)
									.setPositiveButton(android.R.string.ok, listener)
									.setNegativeButton(android.R.string.cancel, listener);
							dialogBuilder.create().show();
						} else {
							// otherwise, just request the permissions
							ActivityCompat.requestPermissions( this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
						}
					}
				}
				return true;
			case 2:
				return true;
			case 3:
				String photoPath = "";

				Intent intent = null;
				Uri uri = null;
				if (shareEnabled) {
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/jpeg");
					photoPath = getPhotoPath(position);
					if (photoPath != "") {
						// Sharing passes the asset path through the FileAssetProvider authority,
						// so unlike "Set as" no copy is written to disk.
						uri = Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + photoPath);
						intent.putExtra(Intent.EXTRA_STREAM, uri);
						// The intent is replaced by its chooser, so the stream extra travels
						// inside the wrapped intent.
						intent = Intent.createChooser(intent, getString(R.string.share_using));
					} else {
						intent = null;
					}
				}
				if (intent != null) {
					startActivity(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery56697_activity_title);
	}

	/** {@inheritDoc} */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	/** {@inheritDoc} */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return HANDLE_CUSTOM_WINDOW_COLOR;
	}

	/** {@inheritDoc} */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handler for permissions-checking calls result
	 * @param requestCode the request code
	 * @param permissions the permissions that were requested
	 * @param grantResults the results
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// the permissions were granted
					setPhotoAs(selectedPosition);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	/** {@inheritDoc} */
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}

	/**
	 * Wallpaper change receiver
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		private WallpaperReceiver() {
		}

		/** {@inheritDoc} */
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Only wallpaper changes started by this activity produce a toast. Each pending
			// request is acknowledged once, after which the flag is cleared.
			if (wallpaperPending) {
				Toast toast = Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG);
				toast.show();

				wallpaperPending = false;
			}
		}
	}

}
