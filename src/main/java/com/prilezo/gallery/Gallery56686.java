/*
 * Shows the bundled gallery photos as a scrolling grid or list of square thumbnails, opens a
 * detail screen when one is tapped, and offers a long-press menu to set a photo as wallpaper or
 * share it. PhotoAdapter reads file names from a string-array resource and loads thumbnails
 * through ImageCache, and its view holders report taps back to the activity through
 * PhotoClickListener. The wallpaper action first checks the storage write permission. It then
 * copies the asset into the public Pictures folder, finds or adds its MediaStore row and passes
 * the content Uri to an ACTION_ATTACH_DATA chooser, falling back to writing the stream to
 * WallpaperManager directly. The wallpaperPending flag links those writes to a broadcast receiver
 * that shows a success toast; the receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.prilezo.gallery;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
 * The activity is its own PhotoClickListener, so every view holder created by the adapter sends
 * taps to onPhotoClick.
 */
public class Gallery56686 extends AndromoActivity  implements PhotoClickListener {

	/**
	 * The constructor sets -1 as a "not loaded" marker; onCreate reads the theme from AppSettings
	 * only while the value is still -1.
	 */
	int appTheme;

	private int selectedIndex;

	/**
	 * These flags are static so the static nested view holder can read them without a reference to
	 * the activity; the static initializer sets both once, when the class loads.
	 */
	private static boolean canShare;
	private static boolean canSetWallpaper;

	/**
	 * Set to true just before a direct WallpaperManager write and back to false if that write
	 * throws. The receiver shows its toast and clears the flag, so a wallpaper change is only
	 * reported while a write started here is outstanding.
	 */
	private boolean wallpaperPending;

	/**
	 * Both values are computed from the display size in onCreate and are zero until then.
	 */
	private int thumbnailSize;
	private int columnCount;

	/**
	 * Chooses the layout manager in onCreate and whether grid spacing is added. The constructor
	 * fixes it at 1.
	 */
	private int layoutType;

	/**
	 * Set to 2 before the storage permission is requested, so the rationale dialog's listener asks
	 * with the code that onRequestPermissionsResult matches.
	 */
	int permissionRequestCode;
	/**
	 * Holds the long-pressed position across the asynchronous permission request, so setPhotoAs
	 * can run later for the same photo.
	 */
	private int pendingPhotoPosition;

	private static final AndromoActivity.NavigationHelper navigationHelper =
			new AndromoActivity.NavigationHelper();

	/**
	 * Kept in a final field so onDestroy unregisters the same instance that onCreate registered.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	static {
		canShare = true;
		// Wallpaper actions are offered only when DeviceCapabilities does not report wallpaper as
		// unsupported. This value hides the context menu entry and also gates setPhotoAs.
		canSetWallpaper = !DeviceCapabilities.isWallpaperUnsupported();
	}

	 //RecyclerView variables

	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter photoAdapter;

	public Gallery56686() {

		appTheme = -1;
		selectedIndex = -1;
		wallpaperPending = false;

		thumbnailSize = 0;
		columnCount = 0;

		// 0 = linear list, 1 = grid
		layoutType = 1;
	}

	/**
	 * Static nested adapter, so it holds no reference to the activity. It reports one item per
	 * entry of the index file array.
	 */
	public final static class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {

		private final LayoutInflater inflater;
		private int thumbnailSize;
		private PhotoClickListener clickListener;
		/**
		 * The adapter lists R.array.Gallery56686_photo_index_files, but getPhotoPath resolves menu
		 * positions against R.array.Gallery56686_photo_files. Both arrays must keep the same
		 * length and order, or a menu action will act on a different photo than the one pressed.
		 */
		int photoFilesArrayId = R.array.Gallery56686_photo_index_files;
		Resources resources;
		String[] photoFiles;

		public PhotoAdapter(Context androidContext, int photoThumbnailSize, PhotoClickListener listener) {
			inflater = LayoutInflater.from(androidContext);
			imageLoader = ImageCache.getInstance(androidContext);
			resources = androidContext.getResources();
			// The names are read once, at construction, so a change to the list needs a new
			// adapter.
			photoFiles = resources.getStringArray(photoFilesArrayId);
			thumbnailSize = photoThumbnailSize;
			clickListener = listener;
		}

		@Override public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new PhotoViewHolder(view, thumbnailSize, clickListener);
		}

		private ImageCache imageLoader = null;

		@Override public void onBindViewHolder(PhotoViewHolder holder, int position) {

			if ((holder != null) && (holder.thumbnail != null)) {
				// For example, an entry "a.jpg" gives the asset path
				// "Gallery56686/gallery_451551_492409_56686/a.jpg".
				String assetPath = "Gallery56686/gallery_451551_492409_56686/" + photoFiles[position];
				ImageLoadTask task = new ImageLoadTask(holder.thumbnail, assetPath);
				// The tag marks which asset this view is waiting for. It is cleared again below
				// when the cache returns a drawable immediately.
				holder.thumbnail.setTag(assetPath);

				BitmapDrawable bitmapDrawable = null;
				// A non-null result is shown at once; when null, the view keeps its current image
				// and the load is left to the task handed to the cache.
				bitmapDrawable = imageLoader.loadDrawable(assetPath, task);

				if (bitmapDrawable != null) {
					holder.thumbnail.setImageDrawable(bitmapDrawable);
					holder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public int getItemCount() {
			return photoFiles.length;
		}

		public final static class PhotoViewHolder extends RecyclerView.ViewHolder
				implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;
			private PhotoClickListener clickListener;

			public PhotoViewHolder(View itemView, int photoThumbnailSize, PhotoClickListener listener) {
				super(itemView);
				clickListener = listener;
				itemView.setOnClickListener(this);
				// The context menu listener is registered only if at least one action is enabled.
				// Because canShare is set true in the static block, it is currently always
				// registered.
				if (canSetWallpaper || canShare) {
					itemView.setOnCreateContextMenuListener(this);
				}
				thumbnail = itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					// Each thumbnail is made square, thumbnailSize pixels on a side, as computed
					// in onCreate.
					thumbnail.setLayoutParams(
							new LinearLayout.LayoutParams(photoThumbnailSize, photoThumbnailSize));
				}
			}

			@Override
			public void onClick(View view) {
				if (clickListener != null) {
					// The position passed on is the raw adapter position, which RecyclerView
					// reports as NO_POSITION (-1) while the item is no longer bound.
					int position = getAdapterPosition();
					clickListener.onPhotoClick(position);
				}
			}

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The adapter position becomes the menu item id and the group id selects the
				// action. onContextItemSelected decodes both values.
				final int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				// Group 1: set photo as, group 3: share photo
				if (canSetWallpaper) {
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (canShare) {
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}

	}

	/**
	 * On platforms older than Gingerbread that lack set-as support, the asset is written directly
	 * to WallpaperManager. Everywhere else, a copy in external storage is offered to other apps
	 * through ACTION_ATTACH_DATA.
	 */
	private void setPhotoAs(int position) {
		if (canSetWallpaper) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsSetAs()) {
				String assetPath = getPhotoPath(position);

				if (assetPath != "") {
					InputStream photoInputStream = null;
					try {
						// The flag is raised before setStream, so the wallpaper-changed broadcast
						// caused by this write finds it set.
						wallpaperPending = true;
						photoInputStream = getResources().getAssets().open(assetPath);
						try {
							WallpaperManager.getInstance(this).setStream(photoInputStream);
						} finally {
							photoInputStream.close();
						}
						getActivityTitleForAnalytics();
						// Two events are sent, one labelled with the asset path and one without a
						// label.
						Analytics.trackEvent("Photo", "Set as wallpaper", assetPath);
						Analytics.trackEvent("Photo", "Set as wallpaper");
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				if (canSetWallpaper) {
					String photoPath = getPhotoPath(position);
					if (photoPath != "") {
						// Copy the asset to external storage so it can be passed on by content Uri
						Uri assetStoreUri = copyPhotoToPictures(position, canSetWallpaper);
						// The copy's Uri uses the file scheme, so its path is the absolute file
						// path that MediaStore stores in the DATA column.
						File assetFile = new File(assetStoreUri.getPath());
						// Look up the MediaStore entry, or add one:

						String path = assetFile.getAbsolutePath();
						ContentResolver resolver = getContentResolver();
						// Looks up an existing MediaStore row whose DATA column equals the copy's
						// path; only the first match is used.
						Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
								MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ",
								new String[] { path }, null);
						Uri contentUri = null;
						if (cursor != null && cursor.moveToFirst()) {
							int imageid = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							// For example, a row id of 42 gives the media images Uri with "/42"
							// appended.
							contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + imageid);
						} else if (assetFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, path);
							contentUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null) {
							cursor.close();
						}

						// If the image has a content Uri, send it to the ACTION_ATTACH_DATA intent:
						if (contentUri != null) {
							Intent intentSetAs = new Intent(Intent.ACTION_ATTACH_DATA);
							intentSetAs.setDataAndType(contentUri, "image/*");
							intentSetAs.putExtra("mimeType", "image/*");
							// Grant read and write access to the receiving app
							intentSetAs.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent startIntent = Intent.createChooser(intentSetAs, getString(R.string.set_as_chooser_title));
							// The chooser is started as a new task, as the flag requires.
							startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							getActivityTitleForAnalytics();
							Analytics.trackEvent("Photo", "Set picture as", photoPath);
							Analytics.trackEvent("Photo", "Set picture as");

							// If no activity can take the chooser, the system wallpaper picker is
							// opened when WallpaperHelper reports one. Otherwise the asset is
							// written straight to WallpaperManager, as in the older-platform
							// branch.
							try {
								startActivity(startIntent);
							} catch (ActivityNotFoundException activityNotFoundException) {
								if (WallpaperHelper.hasWallpaperPicker()) {
									WallpaperHelper.openWallpaperPicker(this);
								} else {
									try {
										String assetPath = getPhotoPath(position);
										if (assetPath != "") {
											InputStream photoInputStream = null;
											try {
												wallpaperPending = true;
												photoInputStream = getResources().getAssets().open(assetPath);
												try {
													WallpaperManager.getInstance(this).setStream(photoInputStream);
												} finally {
													photoInputStream.close();
												}
												getActivityTitleForAnalytics();
												Analytics.trackEvent("Photo", "Set as wallpaper", assetPath);
												Analytics.trackEvent("Photo", "Set as wallpaper");
											} catch (IOException e) {
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException e) {
										// Ignored.
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be navigated to is delegated to the shared static
		// NavigationHelper, using the "material" key.
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.photo_index_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery56686_activity_title);
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered here and unregistered in onDestroy, so the receiver only listens while this
		// activity exists.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, intentFilter);

		// The app theme is only loaded when the field is still at its constructor default of -1.
		if (appTheme == -1) {
			appTheme = AppSettings.getAppTheme(this);
		}

        setToolbarTitle(R.string.Gallery56686_activity_title);

		recyclerView = findViewById(R.id.recycler);

		if (recyclerView != null) {

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			// The base size is a third of the shorter side, which gives at least three columns,
			// and the count rounds up to fill the width. For a 1080x1920 display: base = min(360,
			// 640) = 360, columns = 3 with nothing to round up, thumbnail = 360. For 1920x1080:
			// base = 360, 1920/360 = 5 rounds up to 6, thumbnail = 1920/6 = 320.
			int baseThumbnailSize = Math.min((display.getWidth() / 3), (display.getHeight() / 3));
			columnCount = display.getWidth() / baseThumbnailSize;
			if (columnCount < ((double) display.getWidth() / (double) baseThumbnailSize)) {
				columnCount = columnCount + 1;
			}
			thumbnailSize = display.getWidth() / columnCount;

			// Tells RecyclerView that item changes do not alter its own size, so it can skip
			// re-measuring itself.
			recyclerView.setHasFixedSize(true);

			switch(layoutType){
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;
				case 1:
					// The grid uses the column count computed above, so each cell matches the
					// thumbnail width.
					layoutManager = new GridLayoutManager(this, columnCount);
					break;
				default:
					layoutManager = new LinearLayoutManager(this);
					break;
			}

			//Finally, set a layout manager:
			recyclerView.setLayoutManager(layoutManager);

			photoAdapter = new PhotoAdapter(this, thumbnailSize, this);

			if (layoutType == 1) {
				// Spacing of 4.0F is added between cells only in grid mode.
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
			}

			recyclerView.setAdapter(photoAdapter);
		}

		// Ad layout lookup and ad setup:
		findViewById(R.id.contentAdLayout);
		// Ads are loaded after the content is set up here, and again from onDelayedAdLoad.
		AdManager.loadAds();
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Ad layout lookup and ad setup:
		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	/**
	 * Returns "" when the array entry at position is empty; position must lie within the array, or
	 * the array access throws.
	 */
	private String getPhotoPath(int position) {
		String photoPath = "";

		// The array is read again on every call, not cached.
		String[] photoNames = getResources().getStringArray(R.array.Gallery56686_photo_files);

		if (!photoNames[position].isEmpty()) {
			photoPath = "Gallery56686" + "/" + "gallery_451551_492409_56686" + "/" + photoNames[position];
		}
		return photoPath;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override public void onRequestPermissionsResult(int requestCode, String permissions[],
													 int[] grantResults) {
		switch (requestCode) {
			// Code 2 is the storage permission request made for the wallpaper action. When the
			// permission is granted, the remembered position is retried; a cancelled request gives
			// empty arrays and does nothing.
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setPhotoAs(pendingPhotoPosition);
				}
				break;
			}
			default: {
				// Request codes not used here are passed to the base activity.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = true;

		// The item id holds the adapter position stored when the menu was built.
		int position = item.getItemId();

		switch (item.getItemId()) {

			case -1:
				//-1 returned by getItemId()
				handled = super.onContextItemSelected(item);
				break;

			default:
				// Decide from group:
				switch (item.getGroupId()) {
					// Group 1 sets the photo as wallpaper. This needs WRITE_EXTERNAL_STORAGE,
					// because setPhotoAs copies the asset into public storage first.
					case 1:
						handled = true;
						if (canSetWallpaper) {
							permissionRequestCode = 2;
							pendingPhotoPosition = position;
							if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
									Manifest.permission.WRITE_EXTERNAL_STORAGE)
									!= PackageManager.PERMISSION_GRANTED) {
								// Should we show an explanation?
								if (ActivityCompat.shouldShowRequestPermissionRationale(this,
										Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
									// Shows a rationale dialog: OK requests the permission with
									// permissionRequestCode, and Cancel does nothing.
									String saveStuffRequestMessage = this.getString(R.string.file_save_permission_request);
									DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch (which){
												case DialogInterface.BUTTON_POSITIVE:
													// Request the permission
													ActivityCompat.requestPermissions(Gallery56686.this,
															new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
															permissionRequestCode);
													break;

												case DialogInterface.BUTTON_NEGATIVE:
													//No button clicked
													break;
											}
										}
									};
									android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
									builder.setMessage(saveStuffRequestMessage)
											.setPositiveButton(android.R.string.ok, dialogClickListener)
											.setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();
								} else {
									// No explanation needed, we can request the permission.
									ActivityCompat.requestPermissions(this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											2);
								}
							} else {
								// The permission is already held, so the action runs at once.
								setPhotoAs(pendingPhotoPosition);
							}
						}
						break;
					// Group 2 has no action and is still reported as handled.
					case 2:
						break;
					case 3:
						// Group 3 shares the photo through ACTION_SEND with image/jpeg as the
						// type. If the photo path is empty, nothing is started, but the item still
						// counts as handled.
						if (canShare) {
							Intent shareIntent = null;
							if (canShare) {
								Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
								sendIntent.setType("image/jpeg");
								handled = true;
								String photoPath = getPhotoPath(position);
								if (photoPath != "") {
									// The stream Uri is the app's FileAssetProvider authority
									// followed by the asset path, so receiving apps read the file
									// straight from the assets.
									sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + photoPath));
									shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
								}
							}
							if (shareIntent != null) {
								startActivity(shareIntent);
							}
						}
						break;
					default:
						// Other groups go to the base activity.
						handled = super.onContextItemSelected(item);
						break;
				}
		}

		return handled;
	}

	@Override
	public final void onPhotoClick(int position) {
		//Start the photo detail activity:
		Class photoDetailClass = null;
		try {
            // The detail activity is looked up by name at run time; if the class cannot be found,
            // a tap does nothing.
            photoDetailClass = Class.forName("com.prilezo.gallery.Gallery56686_Content");
		} catch (ClassNotFoundException classNotFoundException) {
		}
		if (photoDetailClass != null) {
			Intent photoMainIntent = new Intent(this, photoDetailClass);
			// CLEAR_TOP reuses an existing detail screen in the back stack. The tapped position is
			// passed under the extra key "index_position".
			photoMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			photoMainIntent.putExtra("index_position", position);
			ActivityLauncher.launch(this, photoMainIntent);
		}
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}

	/**
	 * Copies the asset at position into a subfolder of the public Pictures directory and returns a
	 * file Uri for the copy. Returns null when the position has no file name. If copying fails,
	 * the partial file is deleted but its Uri is still returned.
	 */
	private Uri copyPhotoToPictures(int position, boolean forWallpaper) {
		String assetPath = getPhotoPath(position);
		Uri assetFileUri = null;
		File file = null;

		if (assetPath != "") {
			assetFileUri = Uri.parse(assetPath);
		}

		if (assetFileUri == null) {
			return null;
		}

		String fileName = assetFileUri.getLastPathSegment();
		// A file name without a dot has no extension.
		String fileNameExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
		String fileNameRoot = fileName;

		// For wallpaper, the copy keeps only the extension and uses the root "wallpaper", so
		// "sunset.jpg" becomes "wallpaper.jpg"; if the name is empty, ".jpg" is used instead.
		if (forWallpaper) {
			if ((fileName != null) && (!"".equals(fileName))) {
				fileNameExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
			} else {
				fileNameExtension = ".jpg";
			}
			fileNameRoot = "wallpaper";
		} else {
			// Other copies keep the original name, and only an empty name falls back to
			// "image.jpg".
			if ((fileName == null) || ("".equals(fileName))) {
				fileNameRoot = "image";
				fileNameExtension = ".jpg";
			}
		}

		File sdCardDir = null;

		//We'll default store the files in the sd card in a directory called Pictures
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// From Froyo on, the platform's public Pictures directory is used; older builds
			// assemble the same path by hand under the external storage root.
			sdCardDir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), File.separator + "Bhagavad Gita Gallery");
		} else {
			sdCardDir = new File(Environment.getExternalStorageDirectory() +
					File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
		}
		// The folder is created on first use, including any missing parent folders.
		if (!sdCardDir.exists()) {
			sdCardDir.mkdirs();
		}

		String sdCardPathToStoreFile = sdCardDir.getAbsolutePath();
		if (sdCardPathToStoreFile != null) {
			// Replaces the directory with a unique file Uri inside it, so existing copies are not
			// overwritten.
			sdCardPathToStoreFile = buildUniqueFileUri(sdCardPathToStoreFile, fileNameRoot, fileNameExtension);
		}

		Uri wallPaperUri = (sdCardPathToStoreFile != null) ?
				Uri.parse(sdCardPathToStoreFile) : null;

		if (wallPaperUri != null) {
			file = new File(wallPaperUri.getPath());
		}

		if (file != null) {

			try {
				// openFd works only for assets stored uncompressed; for compressed assets it
				// throws an IOException, which the catch below handles.
				AssetFileDescriptor assetFileDescriptor =
						getResources().getAssets().openFd(assetPath);

				copyAssetToFile(assetFileDescriptor, file);

				// A media scan is requested so the copy appears in MediaStore. It is not sent
				// when the copy fails; the partial file is then deleted.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, wallPaperUri);
				sendBroadcast(intent);

			} catch (IOException e) {
				// The partial copy is removed, and no media scan is requested for it.
				e.printStackTrace();
				file.delete();
			}
		}
		return wallPaperUri;
	}

	private static String buildUniqueFileUri(String filePath, String fileName, String fileNameExt) {
		String uniqueName = fileName + fileNameExt;
		File file = new File(filePath, uniqueName);
		int i = 0;
		while (file.exists()) {
			uniqueName = fileName + (++i) + fileNameExt;
			file = new File(filePath, uniqueName);
		}
		String fileContentUri = "file://" + filePath + File.separator + uniqueName;
		return fileContentUri;
	}

	/**
	 * Copies the asset in 8 KB chunks until read returns -1, closing both streams in finally. Any
	 * IOException is printed and rethrown to the caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {

		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(file));

			final byte[] buffer = new byte[8192];
			int bytesRead = 0;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					// Closing the buffered output writes its remaining bytes; a failure here is
					// also rethrown, so the caller deletes the file.
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

}
