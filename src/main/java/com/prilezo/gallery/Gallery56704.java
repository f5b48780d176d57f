/*
 * Shows a scrollable grid of photo thumbnails read from the app's bundled assets, and lets the
 * user open a photo, set it as wallpaper or share it. PhotoAdapter binds one thumbnail per entry
 * of a string-array resource. Its view holders report taps to the activity through
 * PhotoClickListener and build a long-press menu whose item id is the adapter position. Choosing
 * the wallpaper entry first makes sure external storage write permission is held. setPhotoAs then
 * copies the asset into the public Pictures folder, registers it with the media store and offers a
 * "Set as" chooser, falling back to writing the wallpaper directly. The wallpaperPending flag
 * links that request to a broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, which shows a confirmation toast.
 */
package com.prilezo.gallery;

import android.annotation.SuppressLint;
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

public class Gallery56704 extends AndromoActivity implements PhotoClickListener {

    // Private fields.
    private static boolean shareEnabled = true;
    /**
     * Evaluated once when the class loads. Together with shareEnabled it decides whether
     * thumbnails get a long-press menu and which entries that menu holds, and setPhotoAs returns
     * at once when it is false.
     */
    private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether up-navigation to
     * a parent activity is possible.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * -1 marks the theme as not yet looked up; onCreate fills it once from AppSettings.
     */
    int appTheme = -1;
    private int selectedIndex = -1;
    /**
     * Set to true just before the wallpaper stream is written and back to false on failure, so
     * WallpaperChangeReceiver only reacts to wallpaper changes this activity started; changes made
     * elsewhere find it false and show no toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Created with the activity, registered in onCreate and unregistered in onDestroy, so those
     * two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    // Shows a toast once the wallpaper has been changed after a request from this activity.
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // Clearing the flag after the toast means any further broadcast for the same request
            // is ignored.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    // protected fields
    protected RecyclerView recyclerView;
    /**
     * Chosen in onCreate from layoutType: a GridLayoutManager with columnCount columns, or a
     * LinearLayoutManager.
     */
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter photoAdapter;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // When requested, this adapter returns views which can show the individual galleryPhotos.
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private ImageCache imageLoader = null;
        private PhotoClickListener clickListener;
        /**
         * Thumbnail file names, one per grid cell; its length is the item count, and each entry is
         * appended to the gallery asset folder in onBindViewHolder.
         */
        String[] photoFiles;
        Resources resources;

        // Lookup resource id for photo files.
        int photoIndexFilesId = R.array.Gallery56704_photo_index_files;
        /**
         * Edge length in pixels of every thumbnail, computed by the activity from the display size
         * and applied to each holder's ImageView.
         */
        private int thumbnailSize;

        // Constructor
        public PhotoAdapter(final Context context, final int thumbnailSize, final PhotoClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageCache.getInstance(context);
            resources = context.getResources();
            // Read once here, so the grid shows the array as it stood when the adapter was
            // created.
            photoFiles = resources.getStringArray(photoIndexFilesId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // The cast holds because onCreateViewHolder only returns PhotoViewHolder instances.
            final PhotoViewHolder thumbnailHolder = (PhotoViewHolder) holder;
            if ((thumbnailHolder != null) && (thumbnailHolder.thumbnail != null)) {

                // Thumbnails use the same asset folder as getPhotoPath, but their names come from
                // the index array, so a thumbnail and its full photo are linked only by sharing a
                // position.
                String file = "Gallery56704/gallery_451551_492409_56704/" + photoFiles[position];

                // Create a task to load a bitmap to the image view and set the task tag to identify this ImageView.
                final ImageLoadTask task = new ImageLoadTask(thumbnailHolder.thumbnail, file);
                // The tag is rewritten on every bind, so a recycled view carries the path of its
                // current position, the same path the load task was built with.
                thumbnailHolder.thumbnail.setTag(file);
                final BitmapDrawable cachedBitmap = imageLoader.loadDrawable(file, task);

                // Set image right away if a cached bitmap was found.
                if (cachedBitmap != null) {
                    thumbnailHolder.thumbnail.setImageDrawable(cachedBitmap);
                    // Clearing the tag after a cached drawable has been applied leaves no pending
                    // path on the view.
                    thumbnailHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Inflated without attaching to the parent, because RecyclerView adds the view itself.
            final View photoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);

            final PhotoViewHolder photoViewHolder = new PhotoViewHolder(photoView, thumbnailSize, clickListener);
            return photoViewHolder;
        }

        // Provide a reference to the views for each photo item
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {
            /**
             * Receives taps; when it is null, clicks are ignored.
             */
            private PhotoClickListener listener;

            // Image view for the thumbnail.
            ImageView thumbnail = null;

            // Constructor
            public PhotoViewHolder(final View photoView, final int thumbnailSize,
                                   final PhotoClickListener clickListener) {
                super(photoView);

                // Set the click listener.
                this.listener = clickListener;
                photoView.setOnClickListener(this);
                // The long-press menu is hooked up only when at least one of its entries would be
                // shown, so a menu holding only a header cannot appear.
                if ((wallpaperEnabled) || (shareEnabled)) {
                    photoView.setOnCreateContextMenuListener(this);
                }

                this.thumbnail = photoView.findViewById(R.id.thumbnail);
                if (this.thumbnail != null) {

                    // Set grid cell thumbnail size.
                    LinearLayout.LayoutParams thumbnailLayoutParams = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
                    // Gives every cell a square thumbnail of thumbnailSize pixels per side, for
                    // example 250 by 250 with the sizing worked out in onCreate.
                    thumbnail.setLayoutParams(thumbnailLayoutParams);
                }
            }

            @Override
            public final void onClick(final View view) {
                if (listener != null) {

                    // Get the item's position in the adapter.
                    final int position = this.getAdapterPosition();
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
                    // updating; the listener receives that value unchanged.
                    listener.onPhotoClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes each menu item's id, which onContextItemSelected reads back
                // as the photo index; an id of -1 sends the event to the base class.
                final int position = this.getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperEnabled) {
                    // onContextItemSelected routes group 1 to the permission check and setPhotoAs,
                    // and group 3 to sharing.
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    @Override @SuppressLint("NewApi")
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register wallpaper change receiver.
        final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered before the rest of setup so wallpaper change broadcasts are seen for the
        // whole life of the activity, until onDestroy unregisters the receiver.
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        // Look up the app theme once.
        if (appTheme == -1) {
            // The -1 guard skips the lookup when appTheme already holds a value.
            appTheme = AppSettings.getAppTheme(this);
        }

        // Set the toolbar title.
        setToolbarTitle(R.string.Gallery56704_activity_title);

        // Set up the grid view.
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {

            // Use this setting to improve performance if you know that changes in content do not change
            // the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);

            // Determine thumbnail cell size from display size.
            final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();
            // A cell starts at a third of the shorter display side; a 1000 by 1600 display gives
            // min(333, 533) = 333 pixels.
            thumbSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);

            // Grid View.
            columnCount = display.getWidth() / thumbSize;
            // Integer division drops the remainder, so when the width is not an exact multiple one
            // more column is added: 1000 / 333 = 3, but 1000 / 333.0 is about 3.003, so
            // columnCount becomes 4.
            if ((double) (columnCount) < ((double) (display.getWidth()) / (double) (thumbSize))) {
                columnCount += 1;
            }
            // Recomputing the size from the final column count makes the cells fill the width:
            // 1000 / 4 = 250 pixels. A 1080 by 1920 display gives 360 pixels and 3 columns, which
            // the recomputation leaves at 360.
            thumbSize = display.getWidth() / columnCount;

            // Use Linear or Grid Layout Manager
            switch(layoutType) {
                // layoutType starts as layoutGrid and is not reassigned in this class, so the grid
                // branch is the one taken.
                case layoutLinear:
                    layoutManager = new LinearLayoutManager(this);
                    break;

                case layoutGrid:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;

                default:
                    // Linear by default.
                    layoutManager = new LinearLayoutManager(this);
            }

            recyclerView.setLayoutManager(layoutManager);

            // The activity passes itself as PhotoClickListener, so thumbnail taps land in
            // onPhotoClick.
            photoAdapter = new PhotoAdapter(this, thumbSize, this);
            if (layoutType == layoutGrid) {
                // Spacing is only added for the grid layout, with 4.0F passed to the decoration.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(photoAdapter);
        }

        // Refresh ads for the content ad layout.
        findViewById(R.id.contentAdLayout);
        // Ads are requested here and again whenever onDelayedAdLoad runs.
        AdManager.loadAds();

    }

    /**
     * UI setting for displaying a list of records.
     */
    private static final int layoutLinear = 0;
    private static final int layoutGrid = 1;

    /**
     * Computed in onCreate from the display size; zero until then.
     */
    private int thumbSize = 0;
    private int columnCount = 0;
    private int layoutType = layoutGrid;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean showMenu = super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Removes the receiver registered in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException, so registration and this call must stay
        // matched.
        super.onDestroy();

        // Unregister wallpaper change receiver.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Refresh ads for the content ad layout.
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Private helper method to copy photos to the public external Pictures folder, creating it if needed.
     * It's placed in a subfolder 'Bhagavad Gita Gallery'.
     * If the file already exists, a numbered file name is used instead.
     * @param index   Zero-based index of photo in the current gallery.
     * @return        A URI representing the photo location.
     */
    private Uri copyToPicturesDirectory(final int index, final boolean isWallpaper) {
        // An empty path from getPhotoPath means the photo array has no entry at that index; the
        // method then returns null without touching storage.
        String photoPath = getPhotoPath(index);
        File targetFile = null;
        Uri targetFileUri = null;

        if (photoPath != "") {
            Uri sourceUri = Uri.parse(photoPath);
            if (sourceUri != null) {
                String sourceFileName = sourceUri.getLastPathSegment();
                // The extension keeps its dot: "sunset.png" gives ".png", and a name without a dot
                // gives an empty extension.
                String extension = sourceFileName.lastIndexOf(".") < 0 ? "" : sourceFileName.substring(sourceFileName.lastIndexOf("."));
                String namePart = sourceFileName;

                if (isWallpaper) {
                    if (sourceFileName != null && !"".equals(sourceFileName)) {
                        extension = sourceFileName.lastIndexOf(".") < 0 ? "" : sourceFileName.substring(sourceFileName.lastIndexOf("."));
                        // For wallpaper copies the base name is replaced, so "sunset.png" is saved
                        // as wallpaper.png, or as wallpaper1.png and so on if that name is taken.
                        namePart = "wallpaper";
                    }
                    else {
                        extension = ".jpg";
                        namePart = "wallpaper";
                    }
                }
                else if (sourceFileName == null || "".equals(sourceFileName)) {
                    extension = ".jpg";
                    namePart = "image";
                }

                // Locate the public Pictures directory.
                File externalPicturesFolder;
                // From API level 8 the system's public Pictures directory is used; on earlier
                // versions the same location is built by hand under the external storage root.
                // Both add the same fixed subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    externalPicturesFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Bhagavad Gita Gallery");
                }
                else {
                    externalPicturesFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
                }

                if (!externalPicturesFolder.exists()) {
                    // If the folder cannot be created, the copy below fails with an IOException
                    // when it opens the target file, and that branch deletes the target.
                    externalPicturesFolder.mkdirs();
                }

                // Set target file if the Pictures directory exists.
                String targetFilePath = externalPicturesFolder.getAbsolutePath();
                if (targetFilePath != null) {
                    targetFilePath = uniqueFilePath(targetFilePath, namePart, extension);
                }

                final Uri targetUri = targetFilePath != null ? Uri.parse(targetFilePath) : null;

                // Copy the asset to the target file and let the media scanner know about it.
                if (targetUri != null) {
                    targetFile = new File(targetUri.getPath());
                }

                if (targetFile != null) {
                    try {

                        // Open asset file.
                        final AssetFileDescriptor assetFile = getResources().getAssets().openFd(photoPath);

                        // Stream the file.
                        copyStream(assetFile, targetFile);
                        // The scan broadcast asks the media scanner to index the new file; it is
                        // only sent after the copy finished without an exception.
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri);
                        sendBroadcast(scanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A partial file is removed on failure, but targetUri is still returned
                        // below; setPhotoAs checks that the file exists before inserting it into
                        // the media store.
                        targetFile.delete();
                    }
                }

                // Return the URI of the local file.
                targetFileUri = targetUri;
            }
        }

        return targetFileUri;
    }

    // Generate a unique file path with similar name.
    private static String uniqueFilePath(final String path, final String name, final String extension) {
        String searchFileName = name + extension;
        File searchFile = new File(path, searchFileName);
        // Counting starts at 1 and stops at the first free name; with wallpaper.jpg and
        // wallpaper1.jpg present it yields wallpaper2.jpg.
        for (int i = 1; searchFile.exists(); i += 1) {
            searchFileName = name + i + extension;
            searchFile = new File(path, searchFileName);
        }
        return "file://" + path + File.separator + searchFileName;
    }

    /**
     * Private helper method to copy one stream to another.
     */
    private static void copyStream(AssetFileDescriptor input, File output) throws IOException {
        OutputStream bos = null;
        InputStream bis = null;
        try {
            // Copies in 8 KB chunks until read returns -1 at the end of the stream, writing only
            // the bytes actually read.
            final byte[] buf = new byte[8192];
            bis = new BufferedInputStream(input.createInputStream());
            bos = new BufferedOutputStream(new FileOutputStream(output));
            int i;
            while ((i = bis.read(buf)) != -1) {
                bos.write(buf, 0, i);
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            throw exception;
        } finally {
            try {
                // Input is closed before output, and closing the buffered output flushes its
                // remaining bytes to the file. Close failures are printed and rethrown like copy
                // failures.
                if (bis != null) bis.close();
                if (bos != null) bos.close();
            } catch (IOException exception) {
                exception.printStackTrace();
                throw exception;
            }
        }
    }

    /**
     * Private helper method to return the full path specification for the asset with @param index.
     * @param index   The zero based index of the photo asset to return the path for.
     */
    private String getPhotoPath(final int index) {
        final Resources resources = getResources();
        // Full-size photo names come from a different array than the thumbnails, and both are
        // indexed by the same position; an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        final String[] pathFragments = resources.getStringArray(R.array.Gallery56704_photo_files);
        String path = "";
        // An empty entry yields the empty string, which every caller treats as no photo.
        if (!pathFragments[index].isEmpty()) {
            path = "Gallery56704/gallery_451551_492409_56704/" + pathFragments[index];
        }
        return path;
    }

    /**
     * Request code used by the rationale dialog's permission request. It is set to 2 before the
     * dialog is shown, so it matches the case handled in onRequestPermissionsResult.
     */
    int pendingAction;
    /**
     * Remembers which photo the wallpaper request was for while the permission prompt is pending.
     */
    private int selectedPosition;

    /**
     * Private helper method to set a photo as wallpaper or hand it to another app via "Set as".
     * @param index   The zero based index of the photo asset.
     */
    private void setPhotoAs(final int index) {
        // Short circuit if wallpaper is not enabled.
        if (!wallpaperEnabled) {
            return;
        }

        // Use the ACTION_ATTACH_DATA action if possible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ||
            (WallpaperHelper.supportsSetAs())) {

            // Short circuit if wallpaper is not enabled.
            if (!wallpaperEnabled) {
                return;
            }

            // First, copy the photo to the pictures directory
            String assetPath = getPhotoPath(index);
            if (assetPath != "") {
                // wallpaperEnabled is true at this point, so the copy is named wallpaper plus the
                // source extension.
                Uri targetUri = copyToPicturesDirectory(index, wallpaperEnabled);
                File targetFile = new File(targetUri.getPath());

                String filePath = targetFile.getAbsolutePath();
                // Reuses a media store row already recorded for the copied file's absolute path,
                // if one exists.
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[]{filePath}, null);

                final Uri newUri;

                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    int id = cursor.getInt(columnIndex);
                    newUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                } else if (targetFile.exists()) {
                    ContentValues content = new ContentValues();
                    content.put(MediaStore.Images.Media.DATA, filePath);
                    newUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
                } else {
                    newUri = null;
                }
                if (cursor != null) {
                    cursor.close();
                }

                if (newUri != null) {

                    // The resolver needs mime type to add the "Set as" action to the chooser dialog.
                    final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(newUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Call system activity.
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // Log analytics.
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Photo", "Set picture as", assetPath);
                    Analytics.trackEvent("Photo", "Set picture as");

                    try {
                        // If no activity handles the chooser, the fallback tries the wallpaper
                        // picker first and then writes the asset stream directly.
                        startActivity(chooser);
                    } catch (final ActivityNotFoundException e) {

                        // No app handles the chooser; use the alternative handler if there is one.
                        if (WallpaperHelper.hasWallpaperPicker()) {
                            WallpaperHelper.openWallpaperPicker(this);
                        } else {
                            try {
                                // Fall back to setting the wallpaper directly.
                                if (assetPath != "") {
                                    try {
                                        // Set before setStream so the wallpaper change broadcast
                                        // that follows finds it true and shows the toast.
                                        wallpaperPending = true;

                                        // Open the image and send it to the wallpaper manager.
                                        try (InputStream bitmapFile = getResources().getAssets().open(assetPath)) {
                                            WallpaperManager.getInstance(this).setStream(bitmapFile);
                                        }

                                        // Log analytics.
                                        getActivityTitleForAnalytics();
                                        Analytics.trackEvent("Photo", "Set as wallpaper", assetPath);
                                        Analytics.trackEvent("Photo", "Set as wallpaper");

                                    } catch (IOException exception) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (final NullPointerException npe) { /* ignore */ }
                        }
                    }
                }
            }
        }

        // Set the wallpaper directly on older devices.
        else {

            // Devices that take neither branch above write the asset straight to the wallpaper,
            // with the same pending-flag handling as the fallback.
            String assetPath = getPhotoPath(index);
            if (assetPath != "") {
                try {
                    wallpaperPending = true;

                    // Open the image and send it to the wallpaper manager.
                    try (InputStream bitmapFile = getResources().getAssets().open(assetPath)) {
                        WallpaperManager.getInstance(this).setStream(bitmapFile);
                    }

                    // Log analytics.
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Photo", "Set as wallpaper", assetPath);
                    Analytics.trackEvent("Photo", "Set as wallpaper");

                } catch (IOException exception) {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Return value.
        boolean consumed = true;

        // Get the id of the selected item
        final int index = item.getItemId();

        // Process the item if valid, otherwise bubble the event to the base class.
        if (index != -1) {
            // The groups are those added in onCreateContextMenu: group 1 triggers the wallpaper
            // flow and group 3 sharing, group 2 is consumed without action, and any other group
            // goes to the base class.
            switch (item.getGroupId()) {
                case 1: // wallpaper
                    if (wallpaperEnabled) {
                        // Stored before the permission check because a grant arrives later in
                        // onRequestPermissionsResult, which reads selectedPosition.
                        pendingAction = 2;
                        selectedPosition = index;

                        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                            // If the user declined before, a dialog explains why storage access is
                            // needed. Only its positive button issues the request; cancel drops
                            // the action.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                                String permissionRationale =  getString(R.string.file_save_permission_request);

                                android.content.DialogInterface.OnClickListener onClickListener = new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        switch (which){
                                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery56704.this,
                                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingAction);
                                                break;
                                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setMessage(permissionRationale).setPositiveButton(android.R.string.ok, onClickListener)
                                        .setNegativeButton(android.R.string.cancel, onClickListener)
                                        .create().show();
                            } else {
                                // Request code 2 matches the case in onRequestPermissionsResult
                                // that continues with setPhotoAs.
                                ActivityCompat.requestPermissions(this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        2);
                            }
                        } else {
                        // The permission is already held, so the photo is handled at once.
                        setPhotoAs(selectedPosition);
                        }
                    }
                    break;

                case 2: // save
                    break;

                case 3: // share

                    if (shareEnabled) {

                        Intent intent = null;
                        if (shareEnabled) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");
                                    // Add photo.
                                    final String targetPath = getPhotoPath(index);
                                    if (targetPath != "") {
                                        // The shared stream is a content URI under the app's asset
                                        // provider authority with the asset path appended, so this
                                        // path makes no copy to external storage.
                                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + targetPath));

                                        intent = Intent.createChooser(intent, getString(R.string.share_using));
                                    } else {
                                        // An empty asset path leaves no intent, so nothing is
                                        // started.
                                        intent = null;
                                    }
                        } else {
                            intent = null;
                        }

                        // Launch the share intent if one has been created.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }

        // Return the consumed value.
        return consumed;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // A denied or cancelled request, which can arrive with an empty grantResults
                // array, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // This covers the case that the permission was granted using the dialog.
                    setPhotoAs(selectedPosition);
                }
                break;
            }


            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
    protected String getActivityTitleForAnalytics() {
        // Serves as the analytics screen title; setPhotoAs calls it before tracking its events.
        final String title = getString(R.string.Gallery56704_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        final String type = "Photo Index";
        return type;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onPhotoClick(int position) {
        // The detail activity is looked up by name at runtime, so if that class is absent a tap
        // does nothing.
        try {
            // Look up the detail activity by name.
            @SuppressWarnings("rawtypes") final Class c = Class.forName( "com.prilezo.gallery.Gallery56704_Content");

            // Define the intent for the class to be called.
            final Intent intent = new Intent(this, c);
            // CLEAR_TOP brings an existing instance of the detail activity forward and finishes
            // those above it, instead of stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Pass through the location of the item in the detail activity.
            intent.putExtra("index_position", position);

            ActivityLauncher.launch(this, intent);

        }
        catch (final java.lang.ClassNotFoundException Ex) {
            // Detail activity is not available; ignore.
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the fixed style key "material" to the shared navigation helper.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // Supplies the layout in which onCreate looks up the recycler and the ad container.
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, read from a resource array on each call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
