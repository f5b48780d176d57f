/*
 * Shows a grid of photos bundled as app assets and, through a long-press context menu, lets the
 * user share one or pass it to the system "set as" flow or straight to the wallpaper. onCreate
 * sizes square thumbnails from the screen width, builds the adapter from a string array of file
 * names, and registers a wallpaper-change receiver that onDestroy unregisters. A tap travels from
 * the view holder through PhotoClickListener back to onPhotoClick, which opens a detail screen for
 * that position; a context-menu item carries the position as its item id and the action as its
 * group id. selectedItemId and permissionRequestCode carry a wallpaper request across the
 * asynchronous permission prompt, and wallpaperChangePending links setPhotoAs to the receiver that
 * confirms success.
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

public class Gallery56708 extends AndromoActivity implements PhotoClickListener {

    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    PhotoAdapter photoAdapter;

    /**
     * Request code handed to requestPermissions; it is set to 2 before a wallpaper request, and
     * onRequestPermissionsResult only acts on code 2.
     */
    int permissionRequestCode;
    /**
     * Position of the photo picked from the context menu, kept so onRequestPermissionsResult can
     * finish the wallpaper action once storage permission is granted.
     */
    private int selectedItemId;

    /**
     * Static so the static nested PhotoViewHolder can read these flags when deciding whether to
     * build a context menu and which items to add.
     */
    private static boolean sharingEnabled = true;
    private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery56708_activity_title);
    }

    /**
     * -1 means not yet loaded; onCreate reads the theme from the app settings only while it is
     * still -1.
     */
    int appTheme = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private int pendingIndex = -1;

    /**
     * Set just before a wallpaper stream is written and cleared on failure or when the receiver
     * sees the change, so only wallpaper changes started here raise the success toast.
     */
    private boolean wallpaperChangePending = false;

    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();

    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * Chooses the layout manager in onCreate: 0 gives a list, 1 a grid with spacing decoration,
     * and any other value falls back to a list.
     */
    private int layoutType = 1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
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
     * Menu items come from PhotoViewHolder.onCreateContextMenu with the adapter position as item
     * id and the action as group id: 1 sets the photo as wallpaper, 3 shares it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // RecyclerView reports position -1 when a holder has no adapter position, so such items
        // are left to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                if (!wallpaperEnabled) {
                    return true;
                }

                // Both values are stored before the permission check because the permission dialog
                // and callback run later and need to know which photo and request code to use.
                permissionRequestCode = 2;
                selectedItemId = id;

                int permissionResult = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Without write permission the copy into the public Pictures folder cannot run, so
                // the action waits for onRequestPermissionsResult; true is still returned to
                // consume the menu click.
                if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        String message = getString(
                                R.string.file_save_permission_request);

                        // One listener serves both dialog buttons and requests the permission only
                        // for the positive button, so Cancel simply closes the dialog.
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which != DialogInterface.BUTTON_POSITIVE) {
                                    return;
                                }

                                ActivityCompat.requestPermissions(Gallery56708.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                            }
                        };

                        new AlertDialog.Builder(this)
                                .setMessage( message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .create().show();
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
                    }
                    return true;
                }

                setPhotoAs(selectedItemId);
                return true;

            // Group 2 is consumed without doing anything; no item in the context menu is added
            // with this group.
            case 2:
                return true;

            case 3:
                if (!sharingEnabled) {
                    return true;
                }

                // The share intent points at a content URI made from the asset path under the
                // app's provider authority; when the array entry is empty the intent is dropped
                // and no chooser opens.
                String photoAssetPath;
                intent = null;
                if (sharingEnabled) {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");

                    photoAssetPath = getPhotoAssetPath(id);
                    if (photoAssetPath != "") {
                        Uri photoUri = Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + photoAssetPath);
                        intent.putExtra(Intent.EXTRA_STREAM, photoUri);
                        intent = Intent.createChooser(intent, getString(R.string.share_using));
                    } else {
                        intent = null;
                    }
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }

                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity and can see changes made after setStream.
        IntentFilter wallpaperChangeFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, wallpaperChangeFilter);

        if (appTheme == -1) {
            appTheme = AppSettings.getAppTheme(this);
        }

        setToolbarTitle(R.string.Gallery56708_activity_title);

        // Set up the RecyclerView
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            // Width and height are in pixels of the default display at creation time.
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int screenW = display.getWidth();
            int screenH = display.getHeight();

            // Worked example: on 1080x1920, min(360, 640) gives 360, 1080 / 360 gives exactly 3
            // columns, and the size stays 360. On 1920x1080, min(640, 360) gives 360 and 1920 /
            // 360 truncates to 5.
            thumbnailSize = Math.min(screenW / 3, screenH / 3);    // Minimum of 3 columns.

            columnCount = screenW / thumbnailSize;
            // Comparing the truncated count with the exact quotient rounds up: 1920 / 360.0 is
            // about 5.33, so the count becomes 6.
            if (columnCount < (double)screenW / thumbnailSize) {
                ++columnCount;
            }

            // Shrinks the thumbnail so the columns fill the width exactly, for example 1920 / 6
            // gives 320.
            thumbnailSize = screenW / columnCount;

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

            // The adapter receives the final square size for every cell and this activity as the
            // tap listener that opens the detail screen.
            photoAdapter = new PhotoAdapter(this, thumbnailSize, this);
            // Spacing decoration is added only for the grid layout.
            if (layoutType == 1) {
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
        unregisterReceiver(wallpaperChangeReceiver);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 2 belongs to the wallpaper flow started from the context menu; every other
        // code goes to the base class.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array arrives when the request is interrupted; a denial also does
        // nothing, leaving the user to pick the menu item again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setPhotoAs(selectedItemId);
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

    private Uri copyPhotoToPictures(int id, boolean isWallpaper) {
        Uri resultUri = null;

        final String photoAssetPath = getPhotoAssetPath(id);
        if (photoAssetPath != "") {
            // The asset path is parsed as a URI only so its last path segment can serve as the
            // file name.
            Uri photoUri = Uri.parse(photoAssetPath);
            if (photoUri != null) {
                String fileBaseName;
                String fileExtension;

                String photoName = photoUri.getLastPathSegment();
                // A name with no '.' has no extension. This runs before the null and empty checks
                // below.
                fileExtension = photoName.lastIndexOf(".") < 0 ? "" : photoName.substring(photoName.lastIndexOf("."));
                fileBaseName = photoName;

                // Wallpaper copies are named "wallpaper" but keep the photo's extension, so
                // "sunset.png" becomes "wallpaper.png"; other copies keep the photo's own name,
                // and an empty name becomes "image.jpg".
                if (isWallpaper) {
                    if (photoName != null && !"".equals(photoName)) {
                        fileExtension = photoName.lastIndexOf(".") < 0 ? "" : photoName.substring(photoName.lastIndexOf("."));
                        fileBaseName = "wallpaper";
                    } else {
                        fileBaseName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                } else {
                    if (photoName == null || "".equals(photoName)) {
                        fileBaseName = "image";
                        fileExtension = ".jpg";
                    }
                }

                // Get a valid image file name.
                File pictureFolder;

                // Froyo is the first release with getExternalStoragePublicDirectory; older
                // releases build the same Pictures path from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    pictureFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Bhagavad Gita Gallery");
                } else {
                    pictureFolder = new File(Environment.getExternalStorageDirectory() +
                            File.separator + "Pictures" +
                            File.separator + "Bhagavad Gita Gallery");
                }

                // Created with any missing parents on first use.
                if (!pictureFolder.exists()) {
                    pictureFolder.mkdirs();
                }

                String pictureFolderPath = pictureFolder.getAbsolutePath();
                if (pictureFolderPath != null) {
                    pictureFolderPath = buildUniqueFileUrl(pictureFolderPath, fileBaseName, fileExtension);
                }

                if (pictureFolderPath != null) {
                    resultUri = Uri.parse(pictureFolderPath);
                }

                File outFile = null;
                if (resultUri != null) {
                    outFile = new File(resultUri.getPath());
                }
                if (outFile != null) {
                    try {
                        // openFd needs the asset stored uncompressed in the package; otherwise it
                        // throws an IOException, which the catch below handles.
                        copyAssetToFile(getResources().getAssets().openFd(photoAssetPath), outFile);
                        // The scan broadcast asks the media scanner to index the new file so other
                        // apps can find it.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri);
                        sendBroadcast(mediaScanIntent);

                    } catch (IOException e) {
                        e.printStackTrace();
                        outFile.delete();
                    }
                }
            }
        }

        return resultUri;
    }

    private static String buildUniqueFileUrl(final String workingDirectory, final String fileBaseName, final String fileExtension) {
        File file = new File(workingDirectory, fileBaseName + fileExtension);

        String filename = fileBaseName + fileExtension;
        int i = 0;

        while (file.exists()) {
            // Pre-increment makes the first numbered attempt use suffix 1, not 0.
            file = new File(workingDirectory, fileBaseName + ++i + fileExtension);
            filename = fileBaseName + i + fileExtension;
        }

        return "file://" + workingDirectory + File.separator + filename;
    }

    /**
     * Copies the asset to outFile in 8 KB chunks through buffered streams; any IOException is
     * printed and rethrown so the caller can delete the partial file, and both streams are closed
     * in the finally block, input first.
     */
    private static void copyAssetToFile(AssetFileDescriptor asset, File outFile) throws IOException {
        OutputStream out = null;

        InputStream in = null;
        try {
            byte[] buffer = new byte[8192];

            in = new BufferedInputStream(asset.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outFile));

            int bytesReadCount;
            while ((bytesReadCount = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesReadCount);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ie) {
                ie.printStackTrace();
                throw ie;
            }
        }
    }

    /**
     * Positions from the adapter index this array directly, so the code assumes it lists photos in
     * the same order as the adapter's index array; an empty entry gives "", the value callers test
     * before using the path.
     */
    private String getPhotoAssetPath(int id) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery56708_photo_files);
        String photoAssetPath;

        if (!photoFiles[id].isEmpty()) {
            photoAssetPath = "Gallery56708/gallery_451551_492409_56708/" + photoFiles[id];
        } else {
            photoAssetPath = "";
        }

        return photoAssetPath;
    }

    /**
     * Takes one of two paths. Below Gingerbread without "Set As" support the asset is written
     * straight to the wallpaper. Otherwise the photo is copied to Pictures, matched to or added as
     * a MediaStore row, and offered to a "set as" chooser; if no app can take it, the wallpaper
     * picker is opened when available, or else the wallpaper is set directly.
     */
    private void setPhotoAs(int id) {
        if (!wallpaperEnabled) {
            return;
        }

        // On older OS versions without "Set As" support, set the wallpaper directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsSetAs()) {
            String photoAssetPath = getPhotoAssetPath(id);
            if (photoAssetPath == "") {
                return;
            }

            try {
                // The flag is raised before setStream so the wallpaper-changed broadcast that
                // follows already finds it set; a failure clears it again.
                wallpaperChangePending = true;
                try (InputStream inputStream = getResources().getAssets().open(photoAssetPath)) {
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                    wallpaperManager.setStream(inputStream);
                }

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Photo", "Set as wallpaper", photoAssetPath);
                Analytics.trackEvent("Photo", "Set as wallpaper");
            } catch (IOException e) {
                wallpaperChangePending = false;

                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }

            return;
        }

        if (!wallpaperEnabled) {
            return;
        }

        String photoAssetPath = getPhotoAssetPath(id);
        if (photoAssetPath == "") {
            return;
        }
        // wallpaperEnabled is always true at this point, so the copy is always named "wallpaper"
        // plus the photo's extension.
        Uri photoUri = copyPhotoToPictures(id, wallpaperEnabled);

        File photoFile = new File(photoUri.getPath());
        String absoluteFilePath = photoFile.getAbsolutePath();

        // Verify that this image is already in the MediaStore by querying the images table based on the Absolute Path.
        Uri mediaUri = null;
        // Looks up the copy by its absolute path in the DATA column so an already indexed file
        // reuses its row instead of getting a duplicate.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Images.ImageColumns._ID }, // Select _ID; later, we only need ID.
                MediaStore.Images.ImageColumns.DATA + "=? ",        // Search for DATA (Absolute Path)
                new String[] { absoluteFilePath }, null);

        if (cursor != null && cursor.moveToFirst()) {
            // Image has been found, and can be safely mapped directly.
            int mediaId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            // The content URI is the images table URI with the row id appended, for example
            // .../images/media/42.
            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));

        } else if (photoFile.exists()) {
            // Image doesn't exist, but the file is in its proper place and is valid.
            // Add it to the MediaStore.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, absoluteFilePath);
            mediaUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (cursor != null) {
            cursor.close();
        }

        if (mediaUri != null) {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(mediaUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            // The grant flags let the app chosen from the chooser open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getActivityTitleForAnalytics();
            Analytics.trackEvent("Photo", "Set picture as", photoAssetPath);
            Analytics.trackEvent("Photo", "Set picture as");

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // If we cannot start the appropriate activity - try to Set As Wallpaper.

                if (WallpaperHelper.hasWallpaperPicker()) {
                    WallpaperHelper.openWallpaperPicker(this);
                    return;
                }

                try {
                    if (photoAssetPath != "") {
                        try {
                            wallpaperChangePending = true;
                            try (InputStream inputStream = getResources().getAssets().open(photoAssetPath)) {
                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                wallpaperManager.setStream(inputStream);
                            }

                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Photo", "Set as wallpaper", photoAssetPath);
                            Analytics.trackEvent("Photo", "Set as wallpaper");
                        } catch (IOException e2) {
                            wallpaperChangePending = false;

                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }

                    return;
                } catch (NullPointerException npe) {
                    return;
                }
            }
        }
    }

    /**
     * Loads the detail activity by class name and passes the tapped position as "index_position";
     * CLEAR_TOP reuses an existing instance in the task, and a missing class makes the tap do
     * nothing.
     */
    @Override
    public final void onPhotoClick(int id) {
        try {
            Class<?> detailClass = Class.forName("com.prilezo.gallery.Gallery56708_Content");

            Intent intent = new Intent(this, detailClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", id);
            ActivityLauncher.launch(this, intent);
        } catch (ClassNotFoundException e) {
            return;
        }
    }

    /**
     * Listens for wallpaper-changed broadcasts and shows the success toast only while
     * wallpaperChangePending is set, then clears the flag so each change started here gives one
     * toast.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (!wallpaperChangePending) {
                return;
            }

            Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
            wallpaperChangePending = false;
        }
    }

    /**
     * Serves one cell per entry in the photo index array, each showing a square thumbnail loaded
     * from the assets through the shared image cache.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private ImageCache imageCache = null;

        private final LayoutInflater inflater;
        Resources resources;
        String[] photoFiles;
        /**
         * This array holds the thumbnail file names; the activity resolves full photos from a
         * separate array by the same position.
         */
        int photoIndexArrayId = R.array.Gallery56708_photo_index_files;
        private int thumbnailSize;
        private PhotoClickListener clickListener;

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final PhotoViewHolder photoHolder = (PhotoViewHolder) holder;

            // A holder whose layout has no thumbnail view is skipped and shows nothing.
            if (photoHolder == null || photoHolder.thumbnail == null) {
                return;
            }

            String photoFile = "Gallery56708" + "/" + "gallery_451551_492409_56708" + "/" + photoFiles[position];
            ImageLoadTask workerTask = new ImageLoadTask(photoHolder.thumbnail, photoFile);
            // When loadDrawable returns a drawable it is shown at once and the tag is cleared;
            // when it returns null the tag stays set to the requested path, alongside the
            // ImageLoadTask built for this view.
            photoHolder.thumbnail.setTag(photoFile);
            BitmapDrawable drawable = imageCache.loadDrawable(photoFile, workerTask);
            if (drawable != null) {
                photoHolder.thumbnail.setImageDrawable(drawable);
                photoHolder.thumbnail.setTag(null);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View photoView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);

            PhotoViewHolder photoViewHolder = new PhotoViewHolder(photoView, thumbnailSize, clickListener);

            return photoViewHolder;
        }

        public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);

            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexArrayId);

            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        /**
         * Binds one grid cell: sets the thumbnail to the square size, forwards taps to the click
         * listener, and builds the long-press menu only when wallpaper or sharing is enabled.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;

            private PhotoClickListener clickListener;

            public PhotoViewHolder(View itemView, int thumbnailSize, PhotoClickListener clickListener) {
                super(itemView);

                this.clickListener = clickListener;

                // Support viewer launch
                itemView.setOnClickListener(this);

                if (wallpaperEnabled || sharingEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition returns -1 when the holder has no position during layout
                    // changes; that value is passed on to the listener as is.
                    int position = getAdapterPosition();
                    clickListener.onPhotoClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the menu item's id, and the group ids 1 and 3 are the
                // values onContextItemSelected dispatches on.
                int position = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }

                if (sharingEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }
}
