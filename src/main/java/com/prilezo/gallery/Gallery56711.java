/*
 * Shows the gallery's photos as square thumbnails in a RecyclerView, opens a tapped photo in a
 * separate content activity, and offers a long-press menu to set a photo as wallpaper or share it.
 * onCreate sizes the thumbnails from the display and builds PhotoAdapter, whose view holders
 * report taps through onPhotoClick and build the context menu whose group ids
 * onContextItemSelected switches on. The wallpaper action keeps the chosen position in
 * pendingItemPosition, asks for storage permission when needed, and resumes in
 * onRequestPermissionsResult before setPhotoAs runs. The wallpaperChangePending flag is shared
 * with a broadcast receiver that lives from onCreate to onDestroy and shows a success toast only
 * for changes started here.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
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

/**
 * Hosts a grid of photo thumbnails for an image gallery.<br/>
 * The {@link PhotoAdapter} is used to generate views for the
 * {@link RecyclerView}.<br/>
 * Clicking a thumbnail opens a full-screen view of it in <code>Gallery56711_Content</code>.
 */
public class Gallery56711 extends AndromoActivity implements
        PhotoClickListener {
	/**
	 * Static so the static nested view holder can read both flags; when both are false,
	 * ThumbnailViewHolder attaches no context menu listener at all.
	 */
	private static boolean shareEnabled = true;
	/**
	 * Evaluated once, when the class is loaded, and shared by every instance.
	 */
	private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();

	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	PhotoAdapter photoAdapter;
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;

	/**
	 * Used by the rationale dialog's permission request; onContextItemSelected sets it to 2, the
	 * same code onRequestPermissionsResult checks.
	 */
	int permissionRequestCode;
	/**
	 * Adapter position of the photo awaiting the wallpaper action, kept across the asynchronous
	 * permission request so onRequestPermissionsResult can hand it to setPhotoAs.
	 */
	private int pendingItemPosition;

	/**
	 * The value -1 means not loaded yet; onCreate then reads it from AppSettings.
	 */
	int appTheme = -1;
	private int lastSelectedIndex = -1;

	/** Set while a wallpaper change started here is pending. */
	private boolean wallpaperChangePending = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it is active only while the
	 * activity is created.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

	/**
	 * Both values stay 0 until onCreate derives them from the display size.
	 */
	private int thumbnailSize = 0;
	private int columnCount = 0;
	// 0 = list, 1 = grid
	private int layoutMode = 1;

	/**
	 * Copies the asset photo at the given index into the public pictures folder
	 * under a unique file name and returns the file Uri of the copy, or null.
	 */
	private Uri buildPhotoUri(int index, boolean isWallpaper) {
		// An empty path means the array entry names no file; the method then returns null without
		// touching storage.
		String url = getPhotoPath(index);
		File targetFile = null;
		if (url != "") {
			Uri uri = Uri.parse(url);
			if (uri != null) {
				String fileName = uri.getLastPathSegment();
				// The extension keeps its dot, so "sunset.png" gives ".png", and a name without a
				// dot gives an empty extension.
				String ext = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
				String name = "image";
				// Wallpaper copies always use the base name "wallpaper" with the asset's
				// extension, so repeated uses produce wallpaper.jpg, wallpaper1.jpg and so on
				// through uniqueFileUrl.
				if (isWallpaper == true) {
					if (fileName == null || "".equals(fileName)) {
						name = "wallpaper";
						ext = ".jpg";
					} else {
						name = "wallpaper";
						ext = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
					}
				} else {
					if (fileName == null || "".equals(fileName)) {
						name = "image";
						ext = ".jpg";
					} else {
						name = fileName;
					}
				}
				File storageDir = null;
				// From API 8 on, the public Pictures folder comes from Environment; older devices
				// build the same location by hand under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Bhagavad Gita Gallery");
				} else {
					storageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
				}
				// Create the storage directory if it does not exist
				if (!storageDir.exists()) {
					storageDir.mkdirs();
				}
				// Create a media file name
				String fileUrl = storageDir.getAbsolutePath();
				// uniqueFileUrl returns a file URL, so Uri.parse below yields a Uri whose getPath
				// gives back the plain absolute path.
				if (fileUrl != null)
					fileUrl = uniqueFileUrl(fileUrl, name, ext);
				Uri fileUri = null;
				if (fileUrl != null) {
					fileUri = Uri.parse(fileUrl);
					if (fileUri != null) {
						targetFile = new File(fileUri.getPath());
					}
				}
				if (targetFile != null) {
					try {
						Resources res = getResources();
						// Opening by file descriptor only works for assets stored uncompressed in
						// the package; otherwise openFd throws an IOException, handled below.
						AssetFileDescriptor fd = res.getAssets().openFd(url);
						copyAsset(fd, targetFile);
						// Asks the media scanner to index the new file so it appears in MediaStore
						// and in gallery apps.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
						this.sendBroadcast(mediaScanIntent);
					} catch (IOException e) {
						e.printStackTrace();
						// Removes whatever part of the copy was written before the failure.
						targetFile.delete();
					}
				}
				return fileUri;
			}
		}
		return null;
	}

	/**
	 * Get a Unique file name path from the device
	 * To check if the file exists already
	 */
	private static String uniqueFileUrl(String dirPath, String fileName, String fileExtension) {
		// Example: with image.jpg and image1.jpg already present, the loop tries image1.jpg, then
		// image2.jpg, and returns the URL for image2.jpg.
		int index = 0;
		String workFileName = fileName + fileExtension;
		File newFile = new File(dirPath, workFileName);
		while (newFile.exists()) {
			workFileName = fileName + (++index) + fileExtension;
			newFile = new File(dirPath, workFileName);
		}
		return "file://" + dirPath + File.separator + workFileName;
	}

	/**
	 * Copy asset specified by fileDescriptor to file specified by targetFile.
	 *
	 */
	private static void copyAsset(AssetFileDescriptor fileDescriptor, File targetFile) throws IOException {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			// Streams through an 8 KB buffer so the photo is never held in memory as a whole.
			byte[] buffer = new byte[8192];
			int read;
			inputStream = new BufferedInputStream(fileDescriptor.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
			// read returns -1 only at end of stream, and each write uses just the bytes read, so a
			// short last chunk is copied exactly.
			while ((read = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Rethrown so buildPhotoUri can delete the partial target file.
			throw e;
		} finally {
			// Runs whether or not the copy failed; closing the buffered output stream also flushes
			// its last buffer to the file.
			try {
				if (inputStream != null)
					inputStream.close();
				if (outputStream != null)
					outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Positions come from the adapter, which counts a separate index-files array, so that array
	 * and this photo-files array must list the photos in the same order; an out-of-range position
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private String getPhotoPath(int position) {
		String[] entryFiles = getResources().getStringArray(R.array.Gallery56711_photo_files);
		String entryText = entryFiles[position];
		if (!entryText.isEmpty())
			return "Gallery56711" + "/" + "gallery_451551_492409_56711" + "/" + entryText;
		else
			return "";
	}

	/**
	 * Either writes the asset straight to WallpaperManager, on pre-Gingerbread devices without
	 * set-as support, or copies it to public storage, finds or adds its MediaStore row and offers
	 * it through an ATTACH_DATA chooser.
	 */
	private void setPhotoAs(int position) {
		if (wallpaperEnabled) {
			// On this older path the asset stream goes directly to the wallpaper, so no file is
			// copied and no storage is used.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsSetAs()) {
				String url = getPhotoPath(position);
				if (url != "") {
					try {
						// Raised before setStream so the wallpaper-changed broadcast that follows
						// is recognised by the receiver as started here; it is cleared again if
						// writing fails.
						wallpaperChangePending = true;
						Resources res = getResources();
						try (InputStream stream = res.getAssets().open(url)) {
							WallpaperManager wm = WallpaperManager.getInstance(this);
							wm.setStream(stream);
						}
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Photo", "Set as wallpaper", url);
						Analytics.trackEvent("Photo", "Set as wallpaper");
					} catch (IOException e) {
						wallpaperChangePending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			if (wallpaperEnabled) {
				String url = getPhotoPath(position);
				if (url != "") {
					// wallpaperEnabled is true here, so the copy gets the "wallpaper" base name.
					Uri uri = buildPhotoUri(position, wallpaperEnabled);
					File file = new File(uri.getPath());
					String filePath = file.getAbsolutePath();
					Uri pictureUri = null;
					// Looks up an existing MediaStore row for this exact path through the _data
					// column, so a known file reuses its content Uri instead of getting a second
					// row.
					Cursor imageCursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[]{Media._ID}, "_data=? ", new String[]{filePath}, null);
					if (imageCursor != null && imageCursor.moveToFirst()) {
						int id = imageCursor.getInt(imageCursor.getColumnIndex(Media._ID));
						pictureUri = Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					} else {
						// With no existing row, a new one is inserted only if the copy is on disk;
						// otherwise pictureUri stays null and nothing is launched.
						if (file.exists()) {
							ContentValues values = new ContentValues();
							values.put(Media.DATA, filePath);
							pictureUri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
						}
					}
					if (imageCursor != null) {
						imageCursor.close();
					}
					if (pictureUri != null) {
						// ATTACH_DATA with an image type lists every app that accepts a picture to
						// use, and the grant flags let the chosen app open the content Uri.
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(pictureUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

						Intent chooseIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						chooseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						getActivityTitleForAnalytics();
						Analytics.trackEvent("Photo", "Set picture as", url);
						Analytics.trackEvent("Photo", "Set picture as");

						try {
							startActivity(chooseIntent);
						} catch (ActivityNotFoundException e) {
							// When the chooser cannot be started, the system wallpaper picker is
							// tried first, and failing that the asset is written straight to the
							// wallpaper as on older devices.
							if (WallpaperHelper.hasWallpaperPicker()) {
								WallpaperHelper.openWallpaperPicker(this);
							} else {
								try {
									if (url != "") {
										try {
											wallpaperChangePending = true;
											Resources res = getResources();
											try (InputStream stream = res.getAssets().open(url)) {
												WallpaperManager wm = WallpaperManager.getInstance(this);
												wm.setStream(stream);
											}
											getActivityTitleForAnalytics();
											Analytics.trackEvent("Photo", "Set as wallpaper", url);
											Analytics.trackEvent("Photo", "Set as wallpaper");
										} catch (IOException e1) {
											wallpaperChangePending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException e1) {
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The content activity is found by class name; if it cannot be loaded the tap does nothing.
	 * CLEAR_TOP finishes activities above an existing content activity in the task instead of
	 * stacking a second one, and the tapped position travels as the "index_position" extra.
	 */
	@Override
	public final void onPhotoClick(int position) {
		try {
			Class contentActivityClass = Class.forName("com.prilezo.gallery.Gallery56711_Content");
			Intent intent = new Intent(this, contentActivityClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			ActivityLauncher.launch(this, intent);
		} catch (ClassNotFoundException e) {
		}
	}

	/**
	 * AndromoActivity methods and corresponding helper methods.
	 */

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery56711_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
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
		return false;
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
	 * The group id set by ThumbnailViewHolder picks the action, 1 for wallpaper and 3 for share,
	 * and the item id carries the adapter position; group 2 is consumed without action, other
	 * groups go to the superclass, and an item id of -1 also goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperEnabled) {
						permissionRequestCode = 2;
						pendingItemPosition = itemId;
						// Without storage permission the action is deferred, through a rationale
						// dialog whose OK button requests it or through a direct request, and both
						// resume in onRequestPermissionsResult with code 2.
						if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								String message = getString(R.string.file_save_permission_request);
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										// Cancel just closes the dialog; no request is made and
										// the pending position is never used.
										if (which != DialogInterface.BUTTON_POSITIVE) {
											return;
										}
										ActivityCompat.requestPermissions(Gallery56711.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
									}
								};
								new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
										.setNegativeButton(android.R.string.cancel, listener).create().show();
								return true;
							}
							ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
							return true;
						}
						// Permission is already granted, so the wallpaper flow runs at once.
						setPhotoAs(pendingItemPosition);
					}
					break;
				case 2:
					break;
				case 3:
					if (shareEnabled) {
						Intent chooser = null;
						if (shareEnabled) {
							// The photo is shared as a content Uri built from the provider
							// authority and the asset path, so unlike the wallpaper branch this
							// one writes no file and asks for no permission.
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("image/jpeg");
							String path = getPhotoPath(itemId);
							if (path != "") {
								shareIntent.putExtra(Intent.EXTRA_STREAM,
										Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + path));
								chooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
							}
						}
						// With an empty asset path no chooser exists and the switch falls through
						// to return true.
						if (chooser != null) {
							startActivity(chooser);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered for the activity's whole created lifetime so a change finishing while another
		// app is in front is still seen.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, intentFilter);

		if (appTheme == -1)
			appTheme = AppSettings.getAppTheme(this);

		setToolbarTitle(R.string.Gallery56711_activity_title);

		recyclerView = findViewById(R.id.recycler);

		if (recyclerView != null) {
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			// Example: on a 1000 by 1800 display the size is min(333, 600) = 333, integer division
			// gives 3 columns, 1000 / 333.0 is just above 3 so the count becomes 4, and the final
			// size is 1000 / 4 = 250.
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			columnCount = display.getWidth() / thumbnailSize;
			// round the column count up when the width is not an exact multiple
			if (columnCount < (double) display.getWidth() / thumbnailSize) columnCount++;
			// Recomputed so that columnCount thumbnails span the width, apart from the
			// integer-division remainder.
			thumbnailSize = display.getWidth() / columnCount;

			recyclerView.setHasFixedSize(true);
			// GridLayoutManager extends LinearLayoutManager, so one variable holds either choice.
			LinearLayoutManager manager;
			switch (layoutMode) {
				case 0:
					manager = new LinearLayoutManager(this);
					break;
				case 1:
					manager = new GridLayoutManager(this, columnCount);
					break;
				default:
					manager = new LinearLayoutManager(this);
					break;
			}
			layoutManager = manager;

			recyclerView.setLayoutManager(layoutManager);
			// Each view holder fixes its image to a thumbnailSize square, matching the column
			// width computed above.
			photoAdapter = new PhotoAdapter(this, thumbnailSize, this);

			// Apply spacing between grid items if we're in grid mode.
			if (layoutMode == 1) {
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
			}

			recyclerView.setAdapter(photoAdapter);
		}

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Only code 2, the wallpaper storage request, is handled here; an empty result array or a
	 * denial leaves the action undone without a message.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != 2) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setPhotoAs(pendingItemPosition);
		}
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
		// onCreate looks up R.id.recycler in this layout and skips the whole grid setup when it is
		// absent.
		setContentView(R.layout.photo_index_main);
	}

	/**
	 * An adapter which provides views for a {@link RecyclerView} that displays a photo
	 * thumbnail per grid item.
	 *
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {
		/**
		 * Obtained from ImageCache.getInstance and keyed by asset path.
		 */
		private ImageCache thumbnailCache = null;
		/**
		 * The row count comes from this index-files array, while full-size paths come from the
		 * photo-files array in getPhotoPath.
		 */
		int indexFilesArrayId = R.array.Gallery56711_photo_index_files;
		private final LayoutInflater inflater;
		Resources resources;
		String[] indexFiles;
		private int thumbnailSize;
		private PhotoClickListener clickListener;

		public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener clickListener) {
			inflater = LayoutInflater.from(context);
			thumbnailCache = ImageCache.getInstance(context);
			resources = context.getResources();
			indexFiles = resources.getStringArray(indexFilesArrayId);
			this.thumbnailSize = thumbnailSize;
			this.clickListener = clickListener;
		}

		@Override
		public final int getItemCount() {
			return indexFiles.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ThumbnailViewHolder viewHolder = (ThumbnailViewHolder) holder;
			if (viewHolder != null && viewHolder.thumbnail != null) {
				String path = "Gallery56711/gallery_451551_492409_56711/" + indexFiles[position];
				ImageLoadTask loader = new ImageLoadTask(viewHolder.thumbnail, path);
				// The tag marks which path this view currently expects; a cache hit clears it
				// because nothing remains to load.
				viewHolder.thumbnail.setTag(path);
				// A cached thumbnail is shown at once; otherwise the loader fills the tagged view later.
				BitmapDrawable drawable = thumbnailCache.loadDrawable(path, loader);
				if (drawable != null) {
					viewHolder.thumbnail.setImageDrawable(drawable);
					viewHolder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.index_grid_entry, parent, false);
			return new ThumbnailViewHolder(view, thumbnailSize, clickListener);
		}

		public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
				View.OnCreateContextMenuListener {
			ImageView thumbnail = null;
			private PhotoClickListener clickListener;

			public ThumbnailViewHolder(View itemView, int thumbnailSize, PhotoClickListener clickListener) {
				super(itemView);
				this.clickListener = clickListener;
				itemView.setOnClickListener(this);

				// When neither action is enabled, a long press shows no menu.
				if (wallpaperEnabled || shareEnabled) {
					itemView.setOnCreateContextMenuListener(this);
				}

				thumbnail = itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					// Forces the image into a thumbnailSize by thumbnailSize square, whatever size
					// the entry layout gives it.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}
			}

			@Override
			public final void onClick(View view) {
				if (clickListener != null) {
					// The adapter position is read at click time, not kept from binding, so the
					// reported index reflects the item's current place.
					int position = getAdapterPosition();
					clickListener.onPhotoClick(position);
				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// The position becomes the item id and the group id names the action, which is how
				// onContextItemSelected recovers both from one MenuItem.
				int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled) {
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}
	}

	/**
	 * Non-static so it can read and clear the activity's pending flag; wallpaper changes while
	 * nothing is pending are ignored.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (wallpaperChangePending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperChangePending = false;
			}
		}
	}
}
