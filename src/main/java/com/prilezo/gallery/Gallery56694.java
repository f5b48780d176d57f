/*
 * Shows a grid of photo thumbnails taken from the app's bundled assets and lets the user open,
 * share or set any one as the wallpaper. onCreate sizes the thumbnails from the display and
 * attaches a PhotoAdapter, whose view holders report taps back through onPhotoClick. A long press
 * builds a context menu that onContextItemSelected handles. A wallpaper request first passes a
 * write-storage permission check, keeping the chosen position in pendingPosition until the result
 * arrives. setPhotoAs then either streams the asset straight into WallpaperManager or copies it
 * into a Pictures subfolder, registers it with MediaStore and offers a "set as" chooser.
 * wallpaperPending is raised before a direct wallpaper write and cleared by the receiver that
 * onCreate registers and onDestroy unregisters.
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

public class Gallery56694 extends AndromoActivity implements PhotoClickListener
{
	/**
	 * -1 means the theme has not been read yet; onCreate loads it from AppSettings only while it
	 * is still -1.
	 */
	int appTheme = -1;
	PhotoAdapter adapter;
	protected RecyclerView recyclerView;

	protected RecyclerView.LayoutManager layoutManager;

	/**
	 * Set to true just before a direct WallpaperManager write and back to false if that write
	 * fails, so WallpaperChangeReceiver shows its success toast only for changes this screen
	 * started.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	/**
	 * thumbnailSize and columnCount are worked out from the display in onCreate; layoutType 1
	 * gives a spaced grid, while 0 or any other value gives a linear list.
	 */
	private int thumbnailSize = 0;
	private int columnCount = 0;
	private int layoutType = 1;


	/**
	 * Static so the static nested PhotoViewHolder can read it when deciding whether to attach a
	 * context menu.
	 */
	private static boolean canShare = true;

	/**
	 * Evaluated once, when the class loads, and read by both the activity and the view holders.
	 */
	private static boolean canSetWallpaper = ! DeviceCapabilities.isWallpaperUnsupported();

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Set to 2 before the rationale dialog opens and read later by that dialog's click listener;
	 * onRequestPermissionsResult acts only on code 2.
	 */
	int permissionRequestCode;
	/*
	 * Copies a photo asset to the local Pictures directory and returns the associated file URI
	 */
	private Uri copyAssetToPictures(int index, boolean wallpaperOnly)
	{
		// getPhotoPath returns an empty string when the array entry for this index is blank.
		String url = getPhotoPath(index);
		File file = null;

		Uri src;

		if (url != ""
				&& (src = Uri.parse(url)) != null)
		{

			String name = src.getLastPathSegment();
			// The extension keeps its dot, so a segment "lotus.png" gives ".png", and a segment
			// with no dot gives "".
			String extension = name.lastIndexOf(".") < 0 ? "" : name.substring(name.lastIndexOf("."));

			// For wallpaper copies the base name becomes "wallpaper" and the extension is kept, so
			// "lotus.png" is saved as wallpaper.png, or wallpaper1.png if that name is taken.
			if (wallpaperOnly)
			{
				if (name == null || "".equals(name))
				{
					name = "wallpaper";
					extension = ".jpg";
				}
				else
				{
					extension = name.lastIndexOf(".") < 0 ? "" : name.substring(name.lastIndexOf("."));
					name = "wallpaper";
				}
			}
			else
			{
				if (name == null || "".equals(name))
				{
					name = "image";
					extension = ".jpg";
				}
			}


			File destDir;

			// On API 8 and later the public Pictures directory is used; older builds assemble the
			// same path by hand under the external storage root. Both end in the same app
			// subfolder.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
			{
				destDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Bhagavad Gita Gallery");
			}
			else
			{
				destDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
			}

			// The folder tree is created on first use, before a free file name is chosen inside
			// it.
			if (! destDir.exists())
			{
				destDir.mkdirs();

			}
			String destDirString = destDir.getAbsolutePath();


			String destUrl;
			Uri dest;

			if (destDirString != null)
			{
				destUrl = uniqueFileUrl(destDirString, name, extension);

				if (destUrl != null
						&& (dest = Uri.parse(destUrl)) != null)
				{
					file = new File(dest.getPath());
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			}

			if (file != null)
			{
				try
				{
					// openFd works only for assets stored uncompressed in the APK; otherwise it
					// throws an IOException, which the catch below handles.
					AssetFileDescriptor fileDescriptor = getResources().getAssets().openFd(url);
					copyStream(fileDescriptor, file);

					// The media scanner broadcast makes the new copy show up in MediaStore and in
					// gallery apps.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dest));

					return dest;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// The partly written copy is removed so that no broken image stays in the
					// Pictures folder.
					file.delete();
					return dest;
				}
			}
		}

		return null;
	}

	private static String uniqueFileUrl(String directory, String name, String extension)
	{
		File file;

		String result = name + extension;

		int suffix = 0;

		file = new File(directory, result);

		while (file.exists())
		{
			suffix++;
			result = name + suffix + extension;
			file = new File(directory, result);
		}

		result = "file://" + directory + File.separator + result;

		return result;
	}

	/**
	 * Copies the asset's stream into dest in 8 KB chunks. Errors are logged and rethrown so the
	 * caller can delete the partial file. Both streams are closed in finally, and closing the
	 * buffered output flushes its last bytes to disk.
	 */
	private static void copyStream(AssetFileDescriptor fileDescriptor, File dest) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;

		try
		{
			byte[] buffer = new byte[8192];

			int read;

			in = new BufferedInputStream(fileDescriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dest));

			// read returns -1 at the end of the stream; only the bytes actually read are written,
			// because the last chunk is usually shorter than the buffer.
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}

				if (out != null)
				{
					out.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;

			}
		}
	}

	/**
	 * Maps a list position to an asset path by prefixing the gallery's asset folder to the
	 * matching entry in photo_files. The adapter draws thumbnails from photo_index_files using the
	 * same position, so the two arrays must list photos in the same order.
	 */
	private String getPhotoPath(int index)
	{
		String result = "";

		String[] paths = getResources().getStringArray(R.array.Gallery56694_photo_files);

		// index must lie inside the array; a blank entry leaves the result as the empty string.
		if (!paths[index].isEmpty())
		{
			result = "Gallery56694/gallery_451551_492409_56694/" + paths[index];
		}

		return result;
	}

	/*
	 * Sets the photo provided at the specified view index as the wallpaper, using the system
	 * "set as" chooser (if available).
	 */
	private void setPhotoAs(int index)
	{
		// On API < 9 set the wallpaper directly through the WallpaperManager; otherwise copy the
		// photo to the Pictures directory and offer the generic "set as" chooser.
		if (canSetWallpaper)
		{
			// This path writes the wallpaper directly and raises wallpaperPending first, so the
			// later WALLPAPER_CHANGED broadcast produces the success toast.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
					&& ! WallpaperHelper.supportsSetAs())
			{
				String url = getPhotoPath(index);

				if (url != "")
				{
					try
					{
						wallpaperPending = true;
						try (InputStream in = getResources().getAssets().open(url))
						{
							WallpaperManager.getInstance(this).setStream(in);
						}

						getActivityTitleForAnalytics();
						Analytics.trackEvent("Photo", "Set as wallpaper", url);
						Analytics.trackEvent("Photo", "Set as wallpaper");
					}
					catch (IOException e)
					{
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				if (canSetWallpaper)
				{
					String url = getPhotoPath(index);

					if (url != "")
					{
						// Because canSetWallpaper is true here, the copy is saved under the base
						// name "wallpaper".
						Uri source = copyAssetToPictures(index, canSetWallpaper);
						File file = new File(source.getPath());

						Uri imageUri = null;
						String filePath = file.getAbsolutePath();

						// The file is looked up in MediaStore by its DATA path so that an existing
						// row's _ID can be reused as a content URI; if no row exists, a new one
						// pointing at the file is inserted. ACTION_ATTACH_DATA below needs that
						// content URI.
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						                new String[]{MediaStore.Images.Media._ID},
						                MediaStore.Images.Media.DATA + "=? ",
						                new String[]{filePath}, null);

						if (cursor != null && cursor.moveToFirst())
						{
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
							imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						}
						else
						{
							if (file.exists())
							{
								ContentValues values = new ContentValues();

								values.put(MediaStore.Images.Media.DATA, filePath);
								imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							}
						}
						if (cursor != null)
						{
							cursor.close();
						}

						if (imageUri != null)
						{
							// ACTION_ATTACH_DATA with an image type is the system "set as" action.
							// The grant flags let the chosen app read the MediaStore URI, and
							// NEW_TASK launches the chooser in its own task.
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(imageUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Photo", "Set picture as", url);
							Analytics.trackEvent("Photo", "Set picture as");
							try
							{
								startActivity(chooserIntent);
							}
							catch (ActivityNotFoundException e)
							{
								// Used when no activity can take the chooser: the system wallpaper
								// picker opens if WallpaperHelper reports one, and otherwise the
								// asset is written to WallpaperManager directly, as on old
								// devices.
								if (WallpaperHelper.hasWallpaperPicker())
								{
									WallpaperHelper.openWallpaperPicker(this);
								}
								else
								{
									try
									{
										if (url != "")
										{
											try
											{
												wallpaperPending = true;
												try (InputStream in = getResources().getAssets().open(url))
												{
													WallpaperManager.getInstance(this).setStream(in);
												}

												getActivityTitleForAnalytics();
												Analytics.trackEvent("Photo", "Set as wallpaper", url);
												Analytics.trackEvent("Photo", "Set as wallpaper");
											}
											catch (IOException e2)
											{
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									}
									catch (NullPointerException e3)
									{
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
	 * Opens the detail screen, looking it up by class name, with the tapped position under
	 * "index_position". CLEAR_TOP reuses an instance already in the back stack, and a missing
	 * class means the tap does nothing.
	 */
	@Override
	public final void onPhotoClick(int position)
	{
		try
		{
			Class nextActivityClass = Class.forName("com.prilezo.gallery.Gallery56694_Content");

			Intent intent = new Intent(this, nextActivityClass);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			ActivityLauncher.launch(this, intent);
		}
		catch (ClassNotFoundException e)
		{
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{

		return getString(R.string.Gallery56694_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo Index";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * onCreateContextMenu stores the adapter position as the item id and the action as the group
	 * id: 1 is wallpaper, 3 is share and 2 does nothing. An id of -1 means the holder had no
	 * adapter position, and such items go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();

		if (position != -1)
		{
			switch (item.getGroupId())
			{
				case 1: // Wallpaper picker
					if (canSetWallpaper)
					{
						permissionRequestCode = 2;
						// The position is kept in a field because the permission result arrives
						// later, in onRequestPermissionsResult.
						pendingPosition = position;

						/* Check if we have permission to write to external storage. If we do, go ahead
						 * with setting the photo as a wallpaper - if we don't, ask for permission.
						 */
						int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

						if (permissionCheck != PackageManager.PERMISSION_GRANTED)
						{
							// The rationale dialog requests the permission only when OK is
							// pressed; Cancel leaves pendingPosition set but takes no action.
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
							{

								/* Show a rationale dialog, explaining to the user what we are asking
								 * for permission for.
								 */
								String message = getString(R.string.file_save_permission_request);

								DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
								{

									@Override
									public final void onClick(DialogInterface dialog, int which)
									{
										switch (which)
										{
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Gallery56694.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
												break;
										}
									}
								};

								AlertDialog dialog = new AlertDialog.Builder(this)
								.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener).create();
								dialog.show();

							}
							else
							{

								// Uses request code 2, the same code permissionRequestCode holds
								// and onRequestPermissionsResult checks.
								ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);

								return true;
							}
						}
						else
						{
							// When the permission is already granted, the wallpaper is set at once
							// with no prompt.
							setPhotoAs(pendingPosition);
						}

						return true;
					}

					break;

				case 2:
					break;

				case 3: // Share
					if (canShare)
					{
						Intent intent = null;

						if (canShare)
						{
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("image/jpeg");

							String url = getPhotoPath(position);

							if (url != "")
							{
								// The photo is shared as a content URI served by the app's
								// FileAssetProvider authority with the asset path appended, so
								// nothing is copied to storage.
								intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + url));
								intent = Intent.createChooser(intent, getString(R.string.share_using));
							}
							else
							{
								intent = null;
							}

							if (intent != null)
							{
								startActivity(intent);
							}
						}

						return true;
					}

					break;

				default:
					// Groups other than 1, 2 and 3 are passed to the superclass.
					return super.onContextItemSelected(item);
			}


			// Group 2, and groups 1 or 3 while their action is disabled, still report the item as
			// handled.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	private int pendingPosition;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(wallpaperReceiver, filter);

		if (appTheme == -1)
		{
			appTheme = AppSettings.getAppTheme(this);
		}

		setToolbarTitle(R.string.Gallery56694_activity_title);

		recyclerView = findViewById(R.id.recycler);
		if (recyclerView != null)
		{

			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			// Thumbnails start at a third of the shorter screen side. The column count is then
			// rounded up, and the size recomputed so the cells fill the width exactly. For
			// example, on a 1000x1600 screen: min(333,533) is 333, 1000/333 is 3, 3 is less than
			// 3.003 so there are 4 columns, and the size is 1000/4 = 250.
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			columnCount = display.getWidth() / thumbnailSize;

			if (columnCount < ((double) display.getWidth() / (double) thumbnailSize))
			{
				columnCount++;
			}


			thumbnailSize = display.getWidth() / columnCount;

			recyclerView.setHasFixedSize(true);

			switch (layoutType)
			{
				case 1:
					layoutManager = new GridLayoutManager(this, columnCount);
					break;

				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;

				default:
					layoutManager = new LinearLayoutManager(this);
					break;
			}

			recyclerView.setLayoutManager(layoutManager);

			adapter = new PhotoAdapter(this, thumbnailSize, this);

			if (layoutType == 1)
			{
				float margin = 4;
				// A margin of 4 goes to GridSpacingDecoration, and only the grid layout gets this
				// spacing.
				RecyclerView.ItemDecoration itemDecoration = new GridSpacingDecoration(this, margin);
				recyclerView.addItemDecoration(itemDecoration);
			}

			recyclerView.setAdapter(adapter);
		}

		findViewById(R.id.contentAdLayout);
		// Ads are requested here and again in onDelayedAdLoad.
		AdManager.loadAds();


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = super.onCreateOptionsMenu(menu);
		return result;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Other request codes go to the superclass; an empty grantResults array, as when the
		// request is interrupted, does nothing.
		if (requestCode != 2)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);

			return;
		}


		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			setPhotoAs(pendingPosition);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_index_main);
	}

	/**
	 * Reads the photo_index_files list once in its constructor; its length sets the item count,
	 * and each position maps to an asset under the gallery folder.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter
	{
		private final LayoutInflater inflater;
		private ImageCache thumbnailCache = null;
		Resources resources;
		String[] photoFiles;
		int photoArrayResId = R.array.Gallery56694_photo_index_files;
		private int thumbnailSize;
		private PhotoClickListener clickListener;

		public PhotoAdapter(Context context, int size, PhotoClickListener listener)
		{
			this.inflater = LayoutInflater.from(context);
			thumbnailCache = ImageCache.getInstance(context);

			resources = context.getResources();
			photoFiles = resources.getStringArray(photoArrayResId);
			thumbnailSize = size;
			clickListener = listener;
		}

		@Override
		public final int getItemCount()
		{
			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
		{
			PhotoViewHolder photoHolder = (PhotoViewHolder) holder;

			if (photoHolder != null
					&& photoHolder.thumbnail != null)
			{
				String url = "Gallery56694/gallery_451551_492409_56694/" + photoFiles[position];

				ImageLoadTask task = new ImageLoadTask(photoHolder.thumbnail, url);

				// The tag records the URL the view currently expects. On a cache hit the drawable
				// is set at once and the tag is cleared; when loadDrawable returns null, the view
				// is left for the ImageLoadTask handed to the cache.
				photoHolder.thumbnail.setTag(url);

				BitmapDrawable result = thumbnailCache.loadDrawable(url, task);

				if (result != null)
				{
					photoHolder.thumbnail.setImageDrawable(result);
					photoHolder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
		{
			final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

			View v = inflater.inflate(R.layout.index_grid_entry, viewGroup, false);

			// Every holder gets the same square thumbnail size and the activity as its click
			// listener.
			return new PhotoViewHolder(v, thumbnailSize, clickListener);
		}

		/**
		 * Forwards taps to the PhotoClickListener and builds the long-press menu; the menu
		 * listener is attached only when wallpaper or sharing is available.
		 */
		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
		{
			private PhotoClickListener listener;
			ImageView thumbnail = null;

			public PhotoViewHolder(View view, int size, PhotoClickListener listener)
			{
				super(view);

				this.listener = listener;

				view.setOnClickListener(this);

				if (canSetWallpaper
						|| canShare)
				{
					view.setOnCreateContextMenuListener(this);
				}

				thumbnail = view.findViewById(R.id.thumbnail);
				if (thumbnail != null)
				{
					// The thumbnail is forced to a size by size square through LinearLayout
					// parameters.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
				}
			}

			@Override
			public final void onClick(View view)
			{
				if (listener != null)
				{
					// getAdapterPosition returns -1 when the holder is not bound, and that value
					// is passed on unchanged.
					int position = getAdapterPosition();

					listener.onPhotoClick(position);
				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				int position = getAdapterPosition();

				menu.setHeaderTitle(R.string.photo_context_menu_title);

				if (canSetWallpaper)
				{
					// The group id selects the action and the item id carries the position;
					// onContextItemSelected reads both back.
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}

				if (canShare)
				{
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}
	}

	/**
	 * Runs on every WALLPAPER_CHANGED broadcast but shows its toast only while wallpaperPending is
	 * set, then clears the flag so the toast appears once per request.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
}
