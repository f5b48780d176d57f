/*
 * Shows a list or grid of photo thumbnails read from bundled asset files, opens a detail screen
 * when one is tapped, and offers a long-press menu to share a photo or set it as wallpaper.
 * onCreate sizes square thumbnails from the display and attaches PhotoAdapter, whose view holders
 * report taps back through onPhotoClick and build context menus whose item id is the adapter
 * position. onContextItemSelected routes group 3 to a share intent and group 1 to setPhotoAs,
 * first securing the storage write permission and keeping the position in pendingItemId so
 * onRequestPermissionsResult can resume with it. setPhotoAs either streams the asset straight into
 * WallpaperManager or copies it into the public pictures folder, finds or inserts its media store
 * row and offers an attach-data chooser. The wallpaperPending flag links the direct wallpaper
 * writes to the receiver registered in onCreate and unregistered in onDestroy, which confirms a
 * change once.
 */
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

/**
 * Acts as its own PhotoClickListener, so the adapter built in onCreate sends thumbnail taps
 * straight back to onPhotoClick.
 */
public class Gallery56695 extends AndromoActivity implements PhotoClickListener {
    /**
     * Static so the static nested view holder can read it; the share menu entry and share handling
     * appear only while it is true.
     */
    private static boolean shareEnabled = true;
    /**
     * Evaluated once when the class loads, from the device capability check; it gates the
     * wallpaper menu entry, its handling and setPhotoAs.
     */
    private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private static NavigationHelper parentChecker = new NavigationHelper();

    PhotoAdapter adapter;
    int appTheme = -1;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    private int selectedIndex = -1;
    /**
     * Set to true just before a direct WallpaperManager write and cleared on failure or by the
     * wallpaper receiver after it shows its confirmation.
     */
    private boolean wallpaperPending = false;

    /** Method implemented for PhotoClickListener */
    @Override
    public final void onPhotoClick(int itemNumber) {
        Intent intent = null;
        Class clazz = null;

        try {
            // The detail activity is looked up by name at run time; if that class cannot be found
            // the tap is silently ignored.
            clazz = Class.forName("com.prilezo.gallery.Gallery56695_Content");
            intent = new Intent(this, clazz);
            // With CLEAR_TOP, a detail activity already in the back stack is brought forward with
            // the activities above it removed, rather than a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The tapped adapter position travels under the extra key index_position.
            intent.putExtra("index_position", itemNumber);

            ActivityLauncher.launch(this, intent);
        } catch (ClassNotFoundException ex) {
            // Class not found exception, do nothing
        }
    }

    /**
     * These overrides give fixed answers that the base activity reads: the analytics title and
     * type, toolbar and window color settings, and whether this is a detail screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery56695_activity_title);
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
        // Parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Handles context menu clicks */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the adapter position set in onCreateContextMenu; -1 is the value
        // getAdapterPosition gives for an unbound holder, so such items go to the base class.
        int index = item.getItemId();
        
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        
        // Group ids match those added in onCreateContextMenu: 1 for wallpaper and 3 for share;
        // group 2 is accepted but does nothing.
        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    // Code and position are stored before the permission check, because the
                    // permission result arrives later in a separate callback that needs both.
                    permissionRequestCode = 2;
                    pendingItemId = item.getItemId();

                    // Storage write permission is checked because the wallpaper path in setPhotoAs
                    // may copy the photo into the shared pictures directory.
                    if (ContextCompat.checkSelfPermission(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // Explain why the permission is needed before asking for it.
                            String message = getString(R.string.file_save_permission_request);
                            // The same listener serves both buttons, so it requests the permission
                            // only when the positive (OK) button was pressed.
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    if (which != DialogInterface.BUTTON_POSITIVE) {
                                        return;
                                    }
                                    ActivityCompat.requestPermissions(Gallery56695.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                }
                            };
                            new AlertDialog.Builder(this).setMessage(message)
                                    .setPositiveButton(android.R.string.ok, listener)
                                    .setNegativeButton(android.R.string.cancel, listener).create().show();
                            // Returning true consumes the click; any wallpaper action waits for
                            // onRequestPermissionsResult.
                            return true;
                        }

                        // The literal request code 2 equals permissionRequestCode and is the case
                        // handled in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        return true;
                    }

                    // Permission is already held, so the wallpaper is set at once for the stored
                    // position.
                    setPhotoAs(pendingItemId);
                }
                break;

            case 2:
                break;

            case 3:
                if (shareEnabled) {
                    // The item id doubles as the photo position, so it indexes the photo file
                    // array directly.
                    Intent shareIntent = getPhotoShareIntentPrivateFile(index, shareEnabled);

                    // A null intent means the photo entry was empty, and nothing is started.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Gets the intent to share the specified photo through the asset content
    // provider.
    private Intent getPhotoShareIntentPrivateFile(int index, boolean sendEnabled) {
        // Returns null when sending is disabled or the photo path is empty; otherwise a chooser
        // wrapping an image send intent.
        Intent shareIntent = null;

        // If sending images through a content provider is allowed
        if (sendEnabled) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            String photoPath = getPhotoPath(index);

            if (photoPath != "") {
                // The stream is a content URI made by appending the relative asset path to the
                // provider authority, so this path makes no copy and asks for no storage
                // permission.
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                        Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + photoPath));
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            } else {
                shareIntent = null;
            }
        }

        return shareIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register a receiver to listen for wallpaper changes.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy; the pair must stay together, since
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(wallpaperReceiver, filter);
        // appTheme starts at -1, so the settings are loaded only once for each activity
        // instance.
        if (appTheme == -1) {
            // appTheme starts at -1, so this loads the theme only when it has not yet been set.
            appTheme = AppSettings.getAppTheme(this);
        }

        // Set up the activity header
        setToolbarTitle(R.string.Gallery56695_activity_title);
        recyclerView = findViewById(R.id.recycler);

        // Without a recycler in the layout no adapter is built, and the rest of onCreate still
        // runs.
        if (recyclerView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Thumbnails start at a third of the shorter side; on a 1000 by 1800 display that
            // gives min(333, 600) = 333, and 1000 / 333 = 3 columns.
            thumbnailSize = Math.min(display.getWidth()/3, display.getHeight()/3);
            columnCount = display.getWidth() /thumbnailSize;

            // Integer division rounds the column count down, so it is raised by one when width
            // does not divide exactly: 3 < 1000 / 333.0 = 3.003 gives 4 columns; a 1080-wide
            // display with 360 thumbnails divides exactly and stays at 3.
            if (columnCount < (double)display.getWidth() /thumbnailSize) {
                ++columnCount;
            }
            
            // Thumbnail size is recomputed so the columns span the width: 1000 / 4 = 250 pixels
            // each, and for a 1920 by 1080 landscape display 6 columns of 320.
            thumbnailSize = display.getWidth() /columnCount;
            recyclerView.setHasFixedSize(true);

            // layoutType is a field initialised to 1 before onCreate runs, so the grid branch is
            // taken unless that value is changed.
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
            // The adapter receives the computed thumbnail size and this activity as the click
            // listener.
            adapter = new PhotoAdapter(this, thumbnailSize, this);

            if (layoutType == 1) {
                // Spacing decoration is added only for the grid layout.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
            }

            recyclerView.setAdapter(adapter);
        }

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called some time after the activity has been loaded to load the ads.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate.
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty result array occurs when the request is interrupted; only an explicit
                // grant resumes the wallpaper action, and a denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setPhotoAs(pendingItemId);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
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
        setContentView(R.layout.photo_index_main);
    }

    // Gets the asset path for the photo at the specified index, or an empty
    // string if there is none.
    private String getPhotoPath(int index) {
        // Index comes from adapter positions, while the adapter reads a different array, so both
        // arrays must keep the same order and length; an index beyond this array throws
        // ArrayIndexOutOfBoundsException.
        String[] photoFiles = getResources().getStringArray(R.array.Gallery56695_photo_files);
        String photoPath = photoFiles[index];

        if (!photoPath.isEmpty()) {
            // An entry of x.jpg becomes Gallery56695/gallery_451551_492409_56695/x.jpg, the same
            // folder prefix the adapter uses for thumbnails.
            photoPath = "Gallery56695/gallery_451551_492409_56695/" + photoPath;
        } else {
            photoPath = "";
        }

        return photoPath;
    }

    // Copies the photo at the specified index into the public pictures directory
    // and returns the file uri of the copy.
    private Uri exportPhotoToGallery(int index, boolean asWallpaper) {
        // Returns the file URI of the copy, or null when the photo entry is empty.
        Uri uri = null;
        File file = null;
        String photoPath = getPhotoPath(index);

        // If a photo was found
        if (photoPath != "") {
            final String APP_NAME = "Bhagavad Gita Gallery";
            // The asset path is parsed as a URI only so its last path segment can serve as the
            // file name.
            uri = Uri.parse(photoPath);

            if (uri != null) {
                // Get the file and extension from the uri.
                String fileName = uri.getLastPathSegment();
                // This takes the extension including its dot. A file name without a dot has no
                // extension.
                String fileExt = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));

                // For wallpaper use the name is replaced by wallpaper while the original extension
                // is kept, so x.png is saved as wallpaper.png, wallpaper1.png and so on.
                if (asWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileExt = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    // Set default file name and extension.
                    fileName = "image";
                    fileExt = ".jpg";
                }

                // Choose target directory.
                File storageDirectory;
                // The public pictures directory call exists from API 8; older builds build the
                // same Pictures path under external storage by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    storageDirectory = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + APP_NAME);
                } else {
                    storageDirectory = new File(Environment.getExternalStorageDirectory() + File.separator +
                            "Pictures" + File.separator + APP_NAME);
                }

                // Create the directory if it doesn't exist.
                if (!storageDirectory.exists()) {
                    storageDirectory.mkdirs();
                }

                String photoFilePath = storageDirectory.getAbsolutePath();
                String fullPath = null;

                // If the path to the photo was fetched successfully
                if (photoFilePath != null) {
                    // Picks a name that does not yet exist in the directory and returns it as a
                    // file URI string.
                    fullPath = uniqueFilePath(photoFilePath, fileName, fileExt);
                }
                
                // If the output file was specified successfully
                if (fullPath != null) {
                    // The path is parsed back from the file URI string, so getPath yields a plain
                    // file system path for the File.
                    uri = Uri.parse(fullPath);

                    if (uri != null) {
                        file = new File(uri.getPath());
                    }
                } else {
                    uri = null;
                }

                // If the output file is ready
                if (file != null) {
                    try {
                        // Write the photo to the output file.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(photoPath);
                        copyAssetToFile(afd, file);
                        // Asks the media scanner to index the new file so it appears in media
                        // store queries and gallery apps.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // Any partial copy is deleted when reading or writing fails.
                        file.delete();
                    }
                }
            }
        }

        return uri;
    }

    // Generates a unique file path to the specified directory path, given the
    // name and extension of the file.
    private static String uniqueFilePath(String path, String fileName, String fileExt) {
        // Tries name plus extension first, then appends a counter: if wallpaper.jpg and
        // wallpaper1.jpg exist the result is wallpaper2.jpg.
        String fullPath = fileName + fileExt;
        File file = new File(path, fullPath);
        int index = 0;
        
        while (file.exists()) {
            fullPath = fileName + ++index + fileExt;
            file = new File(path, fullPath);
        }
        
        fullPath = "file://" + path + File.separator + fullPath;
        return fullPath;
    }

    private static void copyAssetToFile(AssetFileDescriptor afd, File outFile) throws IOException {
        OutputStream out = null;
        InputStream in = null;
        
        try {
            // Copies in 8 KB chunks through buffered streams.
            final byte[] buff = new byte[8192];
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(outFile));
            int read = 0;

            // While there is data to read from the source file
            while ((read = in.read(buff)) != -1) {
                // Write the data into the destination file.
                out.write(buff, 0, read);
            }
            
        } catch (IOException ex) {
            ex.printStackTrace();
            // Errors are logged and rethrown so exportPhotoToGallery can delete the partial file.
            throw ex;
        } finally {
            // If the input file is open
            if (in != null) {
                try {
                    in.close(); // Close the file.
                } catch (IOException ex) {
                    ex.printStackTrace();
                    throw ex;
                }
            }

            // If the output file is open
            if (out != null) {
                try {
                    out.close(); // Close the file.
                } catch (IOException ex) {
                    ex.printStackTrace();
                    throw ex;
                }
            }
        }
    }

    // Sets the photo at the specified index as a wallpaper.
    private void setPhotoAs(int index) {

        // If setting a wallpaper is enabled.
        if (wallpaperEnabled) {
            boolean useLegacyWallpaper = false;
            
            // On old platforms the wallpaper is set directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsSetAs()) {
                useLegacyWallpaper = true;
            }
            
            if (useLegacyWallpaper) {
                final String EVENT_ACTION = "Set as wallpaper";
                final String EVENT_CATEGORY = "Photo";
                String photoPath = getPhotoPath(index);

                if (photoPath != "") {
                    InputStream is = null;

                    // Open the photo as a stream.
                    try {
                        // Flag set before writing so the wallpaper-changed broadcast that follows
                        // triggers the receiver's confirmation toast.
                        wallpaperPending = true;
                        is = getResources().getAssets().open(photoPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(is);
                        } finally {
                            // Inner finally closes the asset stream even if setStream throws.
                            is.close();
                        }
                        getActivityTitleForAnalytics();
                        // Two events are tracked: one naming the photo path and one without it.
                        Analytics.trackEvent(EVENT_CATEGORY, EVENT_ACTION, photoPath);
                        Analytics.trackEvent(EVENT_CATEGORY, EVENT_ACTION);
                    } catch (IOException ex) {
                        // On failure the flag is cleared so a later unrelated wallpaper change
                        // shows no confirmation, and an error toast is shown instead.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (wallpaperEnabled) {
                    String photoPath = getPhotoPath(index);
                    
                    if (photoPath != "") {
                        // Copies the asset to a wallpaper-named file in the public pictures folder
                        // and returns its file URI.
                        Uri uri = exportPhotoToGallery(index, wallpaperEnabled);
                        Uri pathUri = null;
                        File file = new File(uri.getPath());
                        String filePath = file.getAbsolutePath();
                        // Looks up an existing media store row whose data column equals the copy's
                        // absolute path.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", 
                                    new String[] { filePath }, null);
                        
                        // A found row gives a content URI made of the images base URI and its id,
                        // for example id 42 yields the base URI followed by /42.
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            pathUri = Uri.withAppendedPath(baseUri, "" + id);
                        } else if (file.exists()) {
                            // No row yet but the file exists, so a new row is inserted with just
                            // the path, and insert returns its content URI.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            pathUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } 
                        // Cursor is closed whichever branch ran.
                        if (cursor != null) {
                            cursor.close();
                        }
                        
                        if (pathUri != null) {
                            // ATTACH_DATA with an image type lets the user pick an app that uses
                            // the picture, such as a wallpaper setter.
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(pathUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Grant flags let the chosen app read and write the content URI
                            // without holding storage permission itself.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | 
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooserIntent = 
                                    Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK lets the chooser start its target in a separate task.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            final String EVENT_ACTION = "Set picture as";
                            final String EVENT_CATEGORY = "Photo";
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent(EVENT_CATEGORY, EVENT_ACTION, photoPath);
                            Analytics.trackEvent(EVENT_CATEGORY, EVENT_ACTION);

                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException ex) {
                                // If starting the chooser fails, the system wallpaper picker is
                                // opened when available and the method ends there.
                                if (WallpaperHelper.hasWallpaperPicker()) {
                                    WallpaperHelper.openWallpaperPicker(this);
                                    return;
                                }

                                try {
                                    if (photoPath != "") {
                                        // Otherwise the asset is written directly to the wallpaper
                                        // with the same flag and toast handling as the
                                        // old-platform branch.
                                        InputStream is = null;

                                        // Open the photo as a stream.
                                        try {
                                            wallpaperPending = true;
                                            is = getResources().getAssets().open(photoPath);
                                            try {
                                                WallpaperManager.getInstance(this).setStream(is);
                                            } finally {
                                                is.close();
                                            }
                                            getActivityTitleForAnalytics();
                                            Analytics.trackEvent(EVENT_CATEGORY, "Set as wallpaper", photoPath);
                                            Analytics.trackEvent(EVENT_CATEGORY, "Set as wallpaper");
                                        } catch (IOException ex3) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException ex3) {
                                    // Nothing set.
                                }
                            }
                        }
                    }
                }        
            }
        }
    }

    // Supplies the photo thumbnails to the list.
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        /**
         * Thumbnails are read from their own string array resource, separate from the array
         * getPhotoPath uses.
         */
        int photoFilesArrayId = R.array.Gallery56695_photo_index_files;
        Resources resources;
        String[] photoFiles;
        private final LayoutInflater inflater;
        private int thumbnailSize;
        private PhotoClickListener clickPhotoListener;
        private ImageCache imageLoader = null;

        // Constructor: Initializes the object.
        public PhotoAdapter(Context context, int thumbSize, PhotoClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            // Thumbnails are fetched through a shared image cache obtained from the context.
            imageLoader = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoFilesArrayId);
            thumbnailSize = thumbSize;
            clickPhotoListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            // One row per entry in the thumbnail array.
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Same asset folder prefix that getPhotoPath uses.
            final String assetPath = "Gallery56695/gallery_451551_492409_56695/";
            PhotoViewHolder thumbHolder = (PhotoViewHolder) holder;

            if (thumbHolder != null && thumbHolder.thumbnail != null) {
                String photoPath = assetPath + photoFiles[position];
                ImageLoadTask task = new ImageLoadTask(thumbHolder.thumbnail, photoPath);
                // The view's tag records the path of the photo it was last bound to while the
                // image may still be loading.
                thumbHolder.thumbnail.setTag(photoPath);
                
                // If the image is cached.
                BitmapDrawable loadedImageDrawable = imageLoader.loadDrawable(photoPath, task);

                if (loadedImageDrawable != null) {
                    thumbHolder.thumbnail.setImageDrawable(loadedImageDrawable);
                    // A drawable already shown needs no pending path, so the tag is cleared.
                    thumbHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false, because the RecyclerView adds the item view
            // itself.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(itemView, thumbnailSize, clickPhotoListener);
        }

        // Holds a thumbnail and handles its clicks and context menu.
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private PhotoClickListener listener;

            // Constructor: Initializes the view holder.
            public PhotoViewHolder(View view, int thumbnailSize, PhotoClickListener clickListener) {
                super(view);
                listener = clickListener;
                view.setOnClickListener(this);

                // The context menu listener is attached only when at least one menu action is
                // enabled, so no empty menu can appear.
                if (wallpaperEnabled || shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }

                thumbnail = view.findViewById(R.id.thumbnail);

                if (thumbnail != null) {
                    // Each thumbnail is made square at the computed size.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View view) {
                if (listener != null) {
                    // getAdapterPosition can be -1 while the list is being changed; the value is
                    // passed on unchanged.
                    int index = getAdapterPosition();
                    listener.onPhotoClick(index);
                }
            }

            // Creates the context menu for each photo.
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes each item's id, and group ids 1 and 3 tell
                // onContextItemSelected which action was picked.
                int index = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperEnabled) {
                    menu.add(1, index, 0, R.string.photo_context_menu_wallpaper);
                }

                if (shareEnabled) {
                    menu.add(3, index, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    // Stores values required to identify the file to be used as wallpaper.
    private int pendingItemId;
    int permissionRequestCode;
    
    /**
     * Created with the activity instance, so it already exists when onCreate registers it.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    // Shows a confirmation when a wallpaper set by this activity has changed.
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
    
    /**
     * Thumbnail size and column count are both computed from the display in onCreate.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    private int layoutType = 1; // 0 = linear list, 1 = grid
}
