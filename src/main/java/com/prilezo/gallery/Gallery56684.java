/*
 * Shows a grid of photo thumbnails loaded from bundled assets and lets the user open a photo, set
 * it as wallpaper or share it. A tap on a thumbnail starts the detail screen with the photo's
 * position. A long press opens a context menu whose group id picks the action and whose item id
 * carries that position. Setting a wallpaper first checks the storage permission, then copies the
 * asset into public Pictures storage and finds or adds its media store entry. It then offers a
 * "set as" chooser, falling back to the system picker or to WallpaperManager. A pending flag,
 * shared with a receiver registered in onCreate and unregistered in onDestroy, shows a success
 * toast when the wallpaper-changed broadcast arrives.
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

/**
 * Photo index screen.
 */
public class Gallery56684 extends AndromoActivity implements PhotoClickListener {

    /**
     * Request code for the storage permission; onRequestPermissionsResult matches on it to resume
     * the pending wallpaper request.
     */
    private static final int REQUEST_CODE_WRITE_PERSONAL_PUBLIC_STORAGE = 2;

    /**
     * Static, so it is read by the nested view holder when it builds the context menu and decides
     * whether to attach a menu listener at all.
     */
    private static boolean shareEnabled = true;
    /**
     * Evaluated once when the class loads; it gates the wallpaper menu item, the group 1 handler
     * and setPhotoAsWallpaper itself.
     */
    private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    /**
     * Shared by every instance of this screen; only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

    // Adapter
    PhotoAdapter adapter;

    /**
     * Stays null when the layout has no recycler view, and then onCreate skips all grid setup.
     */
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    // Request code used when asking for the storage permission.
    int permissionRequestCode;

    // Photo waiting for the storage permission before being set as wallpaper.
    private int pendingPhotoIndex;

    /**
     * -1 means the theme has not been read yet; onCreate fills it from the app settings.
     */
    int appTheme = -1;

    private int lastPosition = -1;

    // Set while a wallpaper change is awaited.
    private boolean wallpaperSetPending = false;
    /**
     * The same instance must be passed to register and unregister, so it is final and created with
     * the activity.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Computed in onCreate from the display size and handed to the adapter as the square thumbnail
     * edge.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects a grid with spacing, 0 a single-column list; it is fixed at 1 here, so the grid
     * branch always runs.
     */
    private int layoutMode = 1;

    /**
     * Copies photo image from assets to public storage and scans to add to GALLERY.
     *
     * @param index The photo index
     * @param isWallpaper Is this file going to be used as a wallpaper?
     * @return The file URI pointing to public storage.
     */
    private Uri copyToPictures(int index, boolean isWallpaper) {
        // Get absolute path to file in assets.
        String path = getAssetPath(index);
        // An empty entry in the photo array yields an empty path, so nothing is copied and callers
        // get null.
        if (path == "") {
            return null;
        }

        // Get URI to asset file.
        Uri selectedPhotoUri = Uri.parse(path);
        if (selectedPhotoUri == null) {
            return null;
        }

        // Determine file name and extension.
        String fn = selectedPhotoUri.getLastPathSegment();
        // The extension is taken before the null and empty checks below. A name with no dot has
        // no extension.
        String ext = fn.lastIndexOf(".") < 0 ? "" : fn.substring(fn.lastIndexOf("."));
        // A wallpaper copy keeps the asset's extension but is renamed, so "lotus.png" is stored as
        // wallpaper.png, or wallpaper1.png if that name is taken.
        if (isWallpaper) {
            if (fn != null && !"".equals(fn)) {
                ext = fn.lastIndexOf(".") < 0 ? "" : fn.substring(fn.lastIndexOf("."));
            } else {
                ext = ".jpg";
            }
            fn = "wallpaper";
        } else {
            // A normal copy keeps the asset's own name; only a missing name falls back to
            // image.jpg.
            if (fn == null || "".equals(fn)) {
                fn = "image";
                ext = ".jpg";
            }
        }

        // Compose public destination directory path.
        String baseDir = null;
        // The public Pictures directory API exists from API 8 on; older builds compose the same
        // Pictures subfolder under the external storage root by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    + File.separator + "Bhagavad Gita Gallery";
        } else {
            baseDir = Environment.getExternalStorageDirectory() + File.separator
                    + "Pictures" + File.separator + "Bhagavad Gita Gallery";
        }

        // Ensure directory exists.
        File directory = new File(baseDir);
        // mkdirs creates any missing parent folders as well.
        if (!directory.exists()) {
            directory.mkdirs();
        }

        File destinationFile = null;
        Uri destinationFileUri = null;

        // Compose unique public file name, using a counter to de-duplicate if necessary.
        String destinationFilePath = directory.getAbsolutePath();
        if (destinationFilePath != null) {
            destinationFilePath = buildUniqueFilePath(destinationFilePath, fn, ext);
        }

        // Perform the copy.
        if (destinationFilePath != null) {
            destinationFileUri = Uri.parse(destinationFilePath);
            if (destinationFileUri != null) {
                destinationFile = new File(destinationFileUri.getPath());
            }
        }
        if (destinationFile != null) {
            try {
                // openFd throws for assets stored compressed in the package; that IOException,
                // like any copy failure, lands in the catch below.
                copyAsset(getResources().getAssets().openFd(path), destinationFile);
                // The media scanner broadcast makes the new file show up in gallery apps.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationFileUri));
            } catch (IOException e) {
                e.printStackTrace();
                // Removes the partly written file; the URI computed above is still returned after
                // a failed copy.
                destinationFile.delete();
            }
        }

        return destinationFileUri;
    }

    /**
     * Tries name plus extension, then name1, name2 and so on until no file exists; with
     * wallpaper.jpg and wallpaper1.jpg present, the result ends in wallpaper2.jpg.
     */
    private static String buildUniqueFilePath(String directory, String fileName, String ext) {
        String destinationFilePath;
        int c = 0;
        destinationFilePath = fileName + ext;
        File attempt = new File(directory, destinationFilePath);
        while (attempt.exists()) {
            c++;
            destinationFilePath = fileName + c + ext;
            attempt = new File(directory, destinationFilePath);
        }

        // Compose final URI for use in intent.
        destinationFilePath = "file://" + directory + File.separator + destinationFilePath;
        return destinationFilePath;
    }

    /**
     * Performs an asset copy operation from a given file descriptor to a destination path.
     *
     * @param afd The AssetFileDescriptor source
     * @param dest The destination File object.
     *
     * @throws IOException I/O exception.
     */
    private static void copyAsset(AssetFileDescriptor afd, File dest) throws IOException {
        // Both streams start null so the finally block can close only those that were actually
        // opened.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));

            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream; len can be smaller than the buffer, so only len
            // bytes are written each pass.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so copyToPictures sees the failure and deletes the partial destination
            // file.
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
     * Determines the absolute path to an asset, based on its index.
     *
     * @param index The index.
     * @return The path (or "" if no path is valid).
     */
    private String getAssetPath(int index) {
        // Get URI to selected photo.
        Resources res = getResources();
        // The index must lie within the photo array, or the lookup throws
        // ArrayIndexOutOfBoundsException.
        String[] photoFiles = res.getStringArray(R.array.Gallery56684_photo_files);
        String selectedPhotoFile = photoFiles[index];
        String path = "";
        // An empty entry gets no folder prefix, so the path stays "".
        if (!selectedPhotoFile.isEmpty()) {
            // Relative path inside the APK assets; the adapter builds thumbnail paths with the
            // same folder prefix but from a different array.
            path = "Gallery56684/gallery_451551_492409_56684/" + selectedPhotoFile;
        }
        return path;
    }

    /**
     * Runs only after the storage permission is granted or already held; it picks the direct
     * WallpaperManager route or the copy-and-chooser route.
     */
    private void setPhotoAsWallpaper(int photoIndex) {
        if (!wallpaperEnabled) {
            return;
        }

        // Before Android 2.3, use WallpaperManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsSetAs()) {
            // On older platforms without "set as" support, the asset is streamed straight into
            // WallpaperManager with no copy to storage.
            String path = getAssetPath(photoIndex);
            if (path != "") {
                try {
                    // Set before the call so the wallpaper-changed broadcast triggered by
                    // setStream finds it and shows the success toast.
                    wallpaperSetPending = true;
                    try (InputStream is = getResources().getAssets().open(path)) {
                        WallpaperManager.getInstance(this).setStream(is);
                    }
                    String activityTitle = getActivityTitleForAnalytics();
                    // Two events are logged, one labelled with the asset path and one without.
                    Analytics.trackEvent("Photo", "Set as wallpaper", path);
                    Analytics.trackEvent("Photo", "Set as wallpaper");
                } catch (IOException e) {
                    // Cleared on failure so a later, unrelated wallpaper change does not show a
                    // success toast.
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            // Stops here so the chooser route below never runs as well.
            return;
        }

        // Use public storage and Intent.ACTION_ATTACH_DATA, like so:
        // 1) Get asset path from index
        // 2) Copy asset from assets to Pictures public location
        // 3) Get the content URI for copied image file or insert file into media store.
        // 4) Start activity with intent.
        if (wallpaperEnabled) {
            // Get absolute path to file in assets.
            String path = getAssetPath(photoIndex);
            if (path == "") {
                return;
            }
            // wallpaperEnabled is true at this point, so the copy is named as a wallpaper file.
            Uri uri = copyToPictures(photoIndex, wallpaperEnabled);
            File f = new File(uri.getPath());
            // The absolute path is the key used to look up the image in the media store's DATA
            // column.
            String filePath = f.getAbsolutePath();

            // Check if we're already in the content provider.
            Cursor cursor = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media._ID },
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[] { filePath }, null);
            Uri pictureContentUri = null;
            // An existing row is reused by appending its _ID to the images content URI; a new row
            // is inserted only when no match exists and the copied file is present.
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                pictureContentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

            } else if (f.exists()) {
                // Insert into the content provider.
                ContentValues values = new ContentValues();
                // The inserted row holds only the file path; the media store returns its new
                // content URI or null.
                values.put(MediaStore.Images.Media.DATA, filePath);
                pictureContentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Closed in both branches, after the row id has been read.
            if (cursor != null) {
                cursor.close();
            }
            if (pictureContentUri != null) {
                // ACTION_ATTACH_DATA with an image content URI lets apps that handle "set as",
                // such as wallpaper or contact apps, receive the picture; the grant flags let them
                // open the URI.
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(pictureContentUri, "image/*");
                intent.putExtra("mimeType", "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                // NEW_TASK starts the chooser in its own task.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.trackEvent("Photo", "Set picture as", path);
                Analytics.trackEvent("Photo", "Set picture as");
                try {
                    // On success, nothing else runs; the flag stays unset on this route, so no
                    // toast follows.
                    startActivity(chooser);
                    return;
                } catch (ActivityNotFoundException e) {
                    // If no app handles the chooser, the system wallpaper picker is tried before
                    // falling back to WallpaperManager.
                    if (WallpaperHelper.hasWallpaperPicker()) {
                        WallpaperHelper.openWallpaperPicker(this);
                        return;
                    }

                    // No activity to handle the intent, fall back to setting using WallpaperManager.
                    try {
                        // Same direct WallpaperManager route as the older-platform branch above,
                        // with the same flag handling.
                        if (path != "") {
                            try {
                                wallpaperSetPending = true;
                                try (InputStream is = getResources().getAssets().open(path)) {
                                    WallpaperManager.getInstance(this).setStream(is);
                                }
                                activityTitle = getActivityTitleForAnalytics();
                                Analytics.trackEvent("Photo", "Set as wallpaper", path);
                                Analytics.trackEvent("Photo", "Set as wallpaper");
                            } catch (IOException e1) {
                                wallpaperSetPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (NullPointerException e1) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Opens the detail screen for the clicked photo.
     */
    @Override
    public final void onPhotoClick(int photoIndex) {
        // The detail class is looked up by name at runtime; if it cannot be found, the tap is
        // silently ignored.
        try {
            Class<?> detail = Class.forName("com.prilezo.gallery.Gallery56684_Content");
            Intent intent = new Intent(this, detail);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // CLEAR_TOP reuses an existing detail screen in the task; the tapped position travels
            // in the index_position extra.
            intent.putExtra("index_position", photoIndex);
            ActivityLauncher.launch(this, intent);
        } catch (ClassNotFoundException e) {}
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Also used as the toolbar title in onCreate.
        return getString(R.string.Gallery56684_activity_title);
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
        // Class names of possible parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" style key.
        return parentHelper.isParentReachable(this, "material");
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
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the adapter position put there by onCreateContextMenu, and the group
        // id holds the action; -1 is RecyclerView.NO_POSITION, so there is no photo to act on.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Group 1 means wallpaper and group 3 share, matching the ids used when the menu is built.
        switch (menuItem.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    // Set photo as wallpaper.
                    permissionRequestCode = REQUEST_CODE_WRITE_PERSONAL_PUBLIC_STORAGE;
                    // Keep track of the photo we wish to use.
                    pendingPhotoIndex = itemId;
                    int checkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                        // When the user has already declined once, an explanation dialog comes
                        // first and only its OK button requests the permission.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String fileSaveRequest = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // permissionRequestCode was set just above to the same
                                            // constant, so onRequestPermissionsResult still
                                            // matches it.
                                            ActivityCompat.requestPermissions(Gallery56684.this,
                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    permissionRequestCode);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            };
                            new AlertDialog.Builder(this)
                                    .setMessage(fileSaveRequest)
                                    .setPositiveButton(android.R.string.ok, dialogListener)
                                    .setNegativeButton(android.R.string.cancel, dialogListener)
                                    .create()
                                    .show();
                            return true;
                        } else {
                            // No explanation needed, we can request the permission.
                            ActivityCompat.requestPermissions(this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    REQUEST_CODE_WRITE_PERSONAL_PUBLIC_STORAGE);
                            return true;
                        }
                    } else {
                        // Already granted.
                        setPhotoAsWallpaper(pendingPhotoIndex);
                    }
                }
                return true;
            // Group 2 is consumed with no action.
            case 2:
                return true;
            case 3:
                if (shareEnabled) {
                    Intent intent = null;
                    // The share intent gets a fixed JPEG type whatever the asset's extension is.
                    if (shareEnabled) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        String selectedPhotoFile = getAssetPath(itemId);
                        if (selectedPhotoFile != "") {
                            // Shares through a content provider URI ending in the asset path, so
                            // no copy to storage is needed.
                            Uri shareUri = Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" +
                                    selectedPhotoFile);
                            intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                            intent = Intent.createChooser(intent, getString(R.string.share_using));
                        } else {
                            // An empty asset path leaves nothing to share, so no activity is
                            // started.
                            intent = null;
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                }
                return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register wallpaper set completion receiver.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered on every create and matched by the unregister in onDestroy, so each instance
        // has exactly one live registration.
        registerReceiver(wallpaperReceiver, filter);

        // Get the app theme.
        if (appTheme == -1) {
            // Read only once per instance, while the field still holds its -1 sentinel.
            appTheme = AppSettings.getAppTheme(this);
        }

        // Set title.
        setToolbarTitle(R.string.Gallery56684_activity_title);

        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Starts from a third of the shorter side; for 1080x1920, min(360, 640) is 360 and
            // 1080/360 gives 3 columns exactly.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;
            // If it isn't an even multiple, add one more column.
            if (display.getWidth()/thumbnailSize < ((double) display.getWidth()) / thumbnailSize) {
                columnCount++;
            }
            // The edge is recomputed so the columns fill the width; in the 1000-pixel example,
            // 1000/4 gives 250-pixel thumbnails.
            thumbnailSize = display.getWidth() / columnCount;

            // Item changes do not alter the recycler's own size, which lets RecyclerView skip
            // relayouts.
            recyclerView.setHasFixedSize(true);

            // Set the layout manager, based on the layout mode.
            switch (layoutMode) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    // The grid's span count is the column count computed above.
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            // Set the adapter.
            adapter = new PhotoAdapter(this, thumbnailSize, this);

            if (layoutMode == 1) {
                // Add cell spacing.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);
        }

        findViewById(R.id.contentAdLayout);

        // Ads are requested once the screen content is set up.
        AdManager.loadAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        // Repeats the ad load when the base class signals a delayed load.
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister wallpaper set completion receiver.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_PERSONAL_PUBLIC_STORAGE:
                // An empty result array means the request was interrupted; only an explicit grant
                // resumes the wallpaper for the photo saved earlier.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setPhotoAsWallpaper(pendingPhotoIndex);
                }
                break;
            default:
                // Other request codes are left to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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

    @Override protected void setContentView() {
        // Called by the base class to supply this screen's layout.
        setContentView(R.layout.photo_index_main);
    }

    // Adapter for the photo thumbnails.
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        // Assets.
        private ImageCache imageCache = null;

        // Callbacks.
        private PhotoClickListener clickListener;

        // Thumbnail file resources.
        int thumbnailFilesRes = R.array.Gallery56684_photo_index_files;
        /**
         * Thumbnail file names; their count sets the item count, and each position is also used as
         * an index into the full photo array.
         */
        String[] photoFiles;
        private final LayoutInflater inflater;
        Resources resources;

        private int thumbSize;

        public PhotoAdapter(Context context, int tsize, PhotoClickListener listener) {
            inflater = LayoutInflater.from(context);
            // Thumbnail drawables are obtained through this cache rather than decoded here.
            imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(thumbnailFilesRes);
            thumbSize = tsize;

            // Set callbacks.
            clickListener = listener;
        }

        @Override
        public final int getItemCount() {
            // One grid cell per entry in the thumbnail array.
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final PhotoViewHolder mHolder = (PhotoViewHolder) holder;
            // A cell whose layout has no thumbnail view is left unbound.
            if (mHolder == null || mHolder.thumbnail == null) {
                return;
            }
            final String path = "Gallery56684/gallery_451551_492409_56684/" + photoFiles[position];
            final ImageLoadTask task = new ImageLoadTask(mHolder.thumbnail, path);
            // The view is tagged with the path it expects; when the cache already holds the
            // drawable, it is shown at once and the tag is cleared, and otherwise the tag stays
            // set.
            mHolder.thumbnail.setTag(path);
            final BitmapDrawable drawable = imageCache.loadDrawable(path, task);
            if (drawable != null) {
                mHolder.thumbnail.setImageDrawable(drawable);
                mHolder.thumbnail.setTag(null);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            // Each holder gets the square size and the screen's click listener.
            return new PhotoViewHolder(v, thumbSize, clickListener);
        }

        /**
         * ViewHolder class for the photo grid.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {

            // Callbacks.
            private PhotoClickListener clickListener;

            // Layout resources.
            ImageView thumbnail = null;

            public PhotoViewHolder(View itemView, int tsize, PhotoClickListener listener) {
                super(itemView);
                clickListener = listener;
                itemView.setOnClickListener(this);
                // The long-press menu is attached only when at least one of its two actions is
                // enabled.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Set thumbnail size.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(tsize, tsize));
                }
            }

            @Override
            public final void onClick(View v) {
                if (clickListener != null) {
                    // The position can be RecyclerView.NO_POSITION (-1) during layout changes; it
                    // is passed on unchanged.
                    int index = getAdapterPosition();
                    clickListener.onPhotoClick(index);
                }
            }

            /**
             * Contextual menu support
             */
            @Override
            public final void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The position becomes each item's id so onContextItemSelected knows which photo
                // was pressed.
                int index = getAdapterPosition();
                contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    contextMenu.add(1, index, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    contextMenu.add(3, index, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Shows a confirmation once the wallpaper has been changed.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only wallpaper changes requested by this screen's direct WallpaperManager route show
            // the toast, and clearing the flag keeps it to one toast per request.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }
}
