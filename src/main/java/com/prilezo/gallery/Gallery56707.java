/*
 * Shows the app's bundled photos in a RecyclerView grid whose square thumbnails exactly fill the
 * screen width. A tap opens the detail screen for that index, and a long press offers "set as"
 * wallpaper and share. Setting a wallpaper first secures write permission to external storage,
 * then copies the asset into the public Pictures folder and registers it with MediaStore. It then
 * hands the content URI to an ACTION_ATTACH_DATA chooser, or, when no chooser target or older
 * platform applies, writes the asset straight to WallpaperManager. selectedIndex carries the
 * chosen position across the asynchronous permission request. wallpaperPending links a direct
 * wallpaper write to the broadcast receiver that reports success.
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

public class Gallery56707 extends AndromoActivity implements PhotoClickListener
{
	/**
	 * Read by the static nested PhotoViewHolder as well as this activity, so these flags are
	 * static; wallpaperEnabled is computed once, when the class loads.
	 */
	private static boolean shareEnabled = true;
	private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Position chosen from the context menu, kept so setPhotoAs can run after an asynchronous
	 * permission grant.
	 */
	private int selectedIndex;

    protected RecyclerView recyclerView;
    PhotoAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    int appTheme = -1;
    private int lastIndex = -1;
    /**
     * Set just before WallpaperManager.setStream and cleared by the receiver or on IOException, so
     * the success toast appears only for wallpapers this activity wrote.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    private int thumbnailSize = 0;
    private int spanCount = 0;
    /**
     * Request code passed to requestPermissions from the rationale dialog; onContextItemSelected
     * sets it to 2, the value onRequestPermissionsResult accepts.
     */
    int permissionRequestCode;
    private int layoutType = GridLayoutManager.VERTICAL; // 0 = LinearLayoutManager, 1 = GridLayoutManager

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo Index";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Gallery56707_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.photo_index_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter intent_filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		this.registerReceiver(wallpaperReceiver, intent_filter);

		// -1 is the "not yet loaded" sentinel, so the theme is read from settings only once.
		if (this.appTheme == -1)
		{
			this.appTheme = AppSettings.getAppTheme(this);
		}

		this.setToolbarTitle(R.string.Gallery56707_activity_title);

        // Recycler view
        recyclerView = findViewById(R.id.recycler);

        if (recyclerView != null)
        {
			Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			// Aims for about three thumbnails across the shorter side, then rounds the column
			// count up and divides the width evenly. Example: a 1000x1920 display gives min(333,
			// 640) = 333, 1000/333 = 3, and 3 < 3.003, so spanCount becomes 4 and thumbnailSize
			// 1000/4 = 250.
			this.thumbnailSize = (Math.min(display.getWidth() / 3, display.getHeight() / 3));
			this.spanCount = display.getWidth() / this.thumbnailSize;
			// Integer division truncates, so this comparison against the exact quotient detects a
			// remainder and makes the division a ceiling. For 1080 wide, 1080/360 = 3 equals 3.0,
			// so no column is added.
			if (this.spanCount < ((double) display.getWidth() / (double) this.thumbnailSize)) {
				++this.spanCount;
			}
			this.thumbnailSize = display.getWidth() / this.spanCount;

			recyclerView.setHasFixedSize(true);

			// layoutType is only set at its declaration, so the grid branch is the one that runs.
			switch (this.layoutType) {
				case GridLayoutManager.VERTICAL:
					layoutManager = new GridLayoutManager(this, this.spanCount);
					break;

				case GridLayoutManager.HORIZONTAL:
					layoutManager = new LinearLayoutManager(this);
					break;

				default:
					layoutManager = new LinearLayoutManager(this);
					break;
			}

            recyclerView.setLayoutManager(layoutManager);

            // The adapter receives this activity as its click listener; holders call back into
            // onPhotoClick with their adapter position.
            adapter = new PhotoAdapter(this, this.thumbnailSize, this);

            if (this.layoutType == GridLayoutManager.VERTICAL) {
                // Spacing is added only for the grid layout.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(adapter);
		}

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

   @Override
    protected void onResume() {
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = super.onCreateOptionsMenu(menu);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onPhotoClick(int index)
	{
		try {
			// On click of the thumbnail go to the detail activity
			Class<?> detailedActivity = Class.forName("com.prilezo.gallery.Gallery56707_Content");

			Intent detailedIntent = new Intent(this, detailedActivity);
			// CLEAR_TOP reuses an existing detail activity in the task instead of stacking another
			// copy; the index travels as the "index_position" extra.
			detailedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			detailedIntent.putExtra("index_position", index);
			ActivityLauncher.launch(this, detailedIntent);
		}
		catch (ClassNotFoundException e) {
		}

		return;
	}

    /**
     * Static so it holds no reference to the activity; it only reaches the activity through the
     * listener passed in.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private ImageCache imageLoader = null;
        private final LayoutInflater inflater;
        String[] photoFiles;
        Resources resources;
        int photoArrayId = R.array.Gallery56707_photo_index_files;
        private int thumbnailSize;
        private PhotoClickListener clickListener;

        public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener listener) {
            this.inflater = LayoutInflater.from(context);
            this.imageLoader = ImageCache.getInstance(context);
            this.resources = context.getResources();
            // The file list is read once at construction, and getItemCount reports its length, so
            // the grid size is fixed for the adapter's life.
            this.photoFiles = resources.getStringArray(this.photoArrayId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = listener;
        }

        @Override
        public int getItemCount() {
            return this.photoFiles.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder photoHolder = (PhotoViewHolder) holder;

            if (photoHolder != null && photoHolder.thumbnail != null)
            {
                String photoPath = "Gallery56707/gallery_451551_492409_56707/" + this.photoFiles[position];

                ImageLoadTask task = new ImageLoadTask(photoHolder.thumbnail, photoPath);
                // The view is tagged with the path it should show before loading starts. If the
                // cache returns a drawable at once, it is shown and the tag cleared. Otherwise the
                // tag stays and task is left with the cache.
                photoHolder.thumbnail.setTag(photoPath);

                BitmapDrawable bmpDrawable = imageLoader.loadDrawable(photoPath, task);
                if (bmpDrawable != null) {
                    photoHolder.thumbnail.setImageDrawable(bmpDrawable);
                    photoHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View layoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(layoutView, this.thumbnailSize, this.clickListener);
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private PhotoClickListener listener;

            public PhotoViewHolder(View view, int thumbnailSize, PhotoClickListener listener) {
                super(view);
                this.listener = listener;
                view.setOnClickListener(this);

                // The context menu listener is attached only when at least one menu action is
                // enabled, so long presses show nothing otherwise.
                if (wallpaperEnabled || shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }

                this.thumbnail = view.findViewById(R.id.thumbnail);

                if (this.thumbnail != null) {
                   // Makes each thumbnail a square of the size computed in onCreate, so the
                   // columns fill the width.
                   LinearLayout.LayoutParams thumbnailParam = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
                   this.thumbnail.setLayoutParams(thumbnailParam);
               }
            }

            @Override
            public void onClick(View view)
            {
                if (listener != null)
                {
                    // Can be RecyclerView.NO_POSITION (-1) if the holder is no longer bound; the
                    // listener receives it unchanged.
                    int position = this.getAdapterPosition();
                    listener.onPhotoClick(position);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                // The adapter position becomes each menu item's id and the group id names the
                // action (1 wallpaper, 3 share); onContextItemSelected decodes both.
                int position = this.getAdapterPosition();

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

	private void setPhotoAs(int position)
	{
		if (!wallpaperEnabled)
		{
			return;
		}

		// On GINGERBREAD and later, or when WallpaperHelper reports "set as" support, the chooser
		// route is used; otherwise the asset is written directly as wallpaper in the else branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.supportsSetAs())
		{
			if (wallpaperEnabled)
			{
				String photoFile = this.getPhotoPath(position);

				if (photoFile != "")
				{
					// The chooser needs a real file that other apps can read, so the asset is
					// first copied to the public Pictures folder as "wallpaper" plus its
					// extension.
					Uri imageUri = this.exportImageToPictures(position, wallpaperEnabled);
					File finalFile = new File(imageUri.getPath());

					String filePath = finalFile.getAbsolutePath();
					Uri imageContentUri = null;

					// Looks for an existing MediaStore row whose DATA column matches the exported
					// path, so repeated exports reuse that row's id instead of inserting a
					// duplicate.
					Cursor cursor = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
							MediaStore.Images.Media.DATA + "=? ",
							new String[] { filePath }, null);

					if (cursor != null && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
						imageContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					} else if (finalFile.exists()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, filePath);
						imageContentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (cursor != null) {
						cursor.close();
					}

					if (imageContentUri != null) {
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(imageContentUri, "image/*");
						intent.putExtra("mimeType", "image/*");

						// The receiving app gets read and write access to the content URI through
						// these grant flags.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

						Intent finalIntent = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
						finalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						this.getActivityTitleForAnalytics();
						// Each action is logged twice, once with the asset path as label and once
						// without.
						Analytics.trackEvent("Photo", "Set picture as", photoFile);
						Analytics.trackEvent("Photo", "Set picture as");

						try {
							this.startActivity(finalIntent);
						} catch (ActivityNotFoundException e) {
							// No app handled ACTION_ATTACH_DATA, so it falls back to the system
							// wallpaper picker, or, when none exists, writes the asset directly.
							if (WallpaperHelper.hasWallpaperPicker()) {
								WallpaperHelper.openWallpaperPicker(this);
							} else {
								try {
									photoFile = this.getPhotoPath(position);

									if (photoFile != "") {
										try {
											// Set before setStream so the ACTION_WALLPAPER_CHANGED
											// broadcast that follows is recognised as ours and
											// shows the success toast.
											this.wallpaperPending = true;

											try (InputStream wallpaperStream = this.getResources().getAssets().open(photoFile)) {
												WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);

												wallpaperManager.setStream(wallpaperStream);
											}

											this.getActivityTitleForAnalytics();
											Analytics.trackEvent("Photo", "Set as wallpaper", photoFile);
											Analytics.trackEvent("Photo", "Set as wallpaper");
										} catch (IOException e2) {
											this.wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException e2) {

								}
							}
						}
					}
				}
			}
		}
		else
		{
			String photoFile = this.getPhotoPath(position);

			if (photoFile != "")
			{
				try
				{
					this.wallpaperPending = true;

					// try-with-resources closes the asset stream whether or not setStream throws.
					try (InputStream wallpaperStream = this.getResources().getAssets().open(photoFile))
					{
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);

						wallpaperManager.setStream(wallpaperStream);
					}

					this.getActivityTitleForAnalytics();
					Analytics.trackEvent("Photo", "Set as wallpaper", photoFile);
					Analytics.trackEvent("Photo", "Set as wallpaper");
				}
				catch (IOException e)
				{
					// The broadcast will not come, so the flag is cleared here and failure is
					// reported instead.
					this.wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private String getPhotoPath(int index)
	{
		// Indexes R.array.Gallery56707_photo_files with the position passed in. An empty entry
		// yields an empty path, which callers treat as "no photo".
		String[] photoFiles = this.getResources().getStringArray(R.array.Gallery56707_photo_files);

		String photoFile = photoFiles[index];
		String filePath = "";

		if (!photoFile.isEmpty())
		{
			filePath = "Gallery56707/gallery_451551_492409_56707/" + photoFile;
		}

		return filePath;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();

		// -1 is RecyclerView.NO_POSITION, which a holder that was not bound can put in as the item
		// id; such items go to the superclass.
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
				{
					if (wallpaperEnabled)
					{
						this.permissionRequestCode = 2;
						this.selectedIndex = index;


						// Write permission is needed because the wallpaper route copies the asset
						// into external storage before launching the chooser.
						if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								String message = this.getString(R.string.file_save_permission_request);

								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												// Uses permissionRequestCode, set to 2 above, so the
												// result reaches the branch in
												// onRequestPermissionsResult.
												ActivityCompat.requestPermissions(Gallery56707.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														permissionRequestCode);
												break;

											case DialogInterface.BUTTON_NEGATIVE:
												break;

											default:
												break;
										}
									}
								};

								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setMessage(message)
										.setPositiveButton(android.R.string.ok, listener)
										.setNegativeButton(android.R.string.cancel, listener)
										.create()
										.show();

								// Leaves the switch without setting the wallpaper yet;
								// onRequestPermissionsResult resumes with selectedIndex once
								// permission is granted.
								break;
							} else {
								ActivityCompat.requestPermissions(this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										2);

								break;
							}
						}

						// Reached only when permission is already held, so the wallpaper flow
						// starts immediately.
						this.setPhotoAs(this.selectedIndex);
					}
					break;
				}

				case 2:
				{
					// Group 2 is consumed without any action.
					break;
				}

				case 3:
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;

						if (shareEnabled)
						{
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("image/jpeg");
							String photoFile = this.getPhotoPath(index);

							if (photoFile != "")
							{
								// The share target reads the photo through this content provider
								// authority followed by the asset path, so no copy to storage is
								// needed.
								shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + photoFile));
								shareIntent = Intent.createChooser(shareIntent, this.getString(R.string.share_using));
							}
							else
							{
								shareIntent = null;
							}
						}

						if (shareIntent != null)
						{
							this.startActivity(shareIntent);
							break;
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}

			// Every handled group (1 to 3) reports the item as consumed, even when nothing was
			// started.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode != 2)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Only one permission was requested, so the first result decides; on denial nothing
		// happens and the selection is dropped.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			this.setPhotoAs(this.selectedIndex);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Pairs with registerReceiver in onCreate.
		this.unregisterReceiver(this.wallpaperReceiver);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	private final class WallpaperChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only wallpapers written by setStream in this activity set the flag. A wallpaper
			// change from elsewhere shows no toast.
			if (Gallery56707.this.wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				Gallery56707.this.wallpaperPending = false;
			}
		}
	}

	private Uri exportImageToPictures(int photoIndex, boolean forWallpaper)
	{
		Uri destUri = null;
		String photoFile = this.getPhotoPath(photoIndex);

		if (photoFile != "")
		{
			Uri uri = Uri.parse(photoFile);

			if (uri != null)
			{
				// Parsing the asset path as a URI is only used to take its last path segment, the
				// bare file name.
				String image_filename = uri.getLastPathSegment();
				// If the name contains no ".", the extension is empty.
				String image_extension = image_filename.lastIndexOf(".") < 0 ? "" : image_filename.substring(image_filename.lastIndexOf("."));

				// When forWallpaper is true, the export is always named "wallpaper" plus the original
				// extension. Otherwise the original file name is kept.
				if (forWallpaper)
				{
					if (image_filename == null || "".equals(image_filename))
					{
						image_filename = "wallpaper";
						image_extension = ".jpg";
					}
					else
					{
						image_extension = image_filename.lastIndexOf(".") < 0 ? "" : image_filename.substring(image_filename.lastIndexOf("."));
						image_filename = "wallpaper";
					}
				}
				else
				{
					if (image_filename == null || "".equals(image_filename))
					{
						image_filename = "image";
						image_extension = ".jpg";
					}
				}

				File pictures;

				// FROYO added the public-directory API; older releases build the same Pictures
				// path under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Bhagavad Gita Gallery");
				}
				else
				{
					pictures = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
				}

				// The album folder is created on first use. If mkdirs fails, the copy later raises
				// an IOException that is logged.
				if (!pictures.exists()) {
					pictures.mkdirs();
				}

				String picturesPath = pictures.getAbsolutePath();
				String fileUri = picturesPath;

				if (fileUri != null) {
					// buildUniqueFileUri appends a counter to avoid overwriting an earlier export.
					fileUri = Gallery56707.buildUniqueFileUri(picturesPath, image_filename, image_extension);
				}

				if (fileUri != null)
				{
					destUri = Uri.parse(fileUri);
				}

				File destFile = null;

				if (destUri != null)
				{
					destFile = new File(destUri.getPath());
				}

				if (destFile != null)
				{
					try {
						AssetFileDescriptor src = this.getResources().getAssets().openFd(photoFile);
						Gallery56707.copyAssetToFile(src, destFile);

						// Asks the media scanner to index the new file so it shows up in other
						// gallery apps.
						Intent notificationIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri);
						sendBroadcast(notificationIntent);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// Removes a partially written file; destUri is still returned, so callers
						// see a URI whose file may not exist.
						destFile.delete();
					}
				}
			}
		}

		return destUri;
	}

	private static String buildUniqueFileUri(String path, String fileName, String fileExt)
	{
		File file = new File(path, fileName + fileExt);
		int i = 0;

		while (file.exists()) {
			file = new File(path, fileName + (++i) + fileExt);
		}

		return "file://" + path + File.separator + file.getName();
	}

	private static void copyAssetToFile(AssetFileDescriptor src, File dstFile) throws IOException
	{
		InputStream in = null;
		OutputStream out = null;

		try
		{
			// Copies in 8 KiB chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[8 * 1024];
			in = new BufferedInputStream(src.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dstFile));

			for (int len; (len = in.read(buffer)) != -1; out.write(buffer, 0, len));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw(e);
		}
		finally
		{
			// Both streams are closed here on success and failure; closing the buffered output
			// flushes its last chunk, so a failing flush surfaces as an IOException to the caller.
			try
			{
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw(e);
			}
		}
	}
}
