/*
 * Shows the gallery's photos as a grid of square thumbnails loaded from app assets, and opens a
 * full-screen viewer activity when one is tapped. A long press opens a context menu. Each menu
 * item carries the photo position as its item id and a group id that picks the action: group 3
 * shares the asset through a content URI, and group 1 sets it as wallpaper. The wallpaper action
 * first secures write-storage permission, keeping the position in selectedPosition so the
 * permission callback can resume. It then copies the asset into the public Pictures folder and
 * offers a "set as" chooser, or writes the wallpaper directly. wallpaperPending links a direct
 * write to the broadcast receiver, which shows a success toast when the system reports the change.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
 * This activity allows the user to select a thumbnail
 * and opens a fullscreen photo view.
 */
public class Gallery56709 extends AndromoActivity implements PhotoClickListener {
    // Request code used to ask the user for file saving permission.
    int permissionRequestCode;
    // Index of the photo for which the context menu was opened
    private int selectedPosition;
    /**
     * Static flags read by both the activity and ThumbnailHolder; when both are false, thumbnails
     * get no context menu and onContextItemSelected skips both actions.
     */
    private static boolean canShareImages = true;
    /**
     * Evaluated once when the class loads, so a device without wallpaper support never sees the
     * wallpaper menu entry.
     */
    private static boolean canSetWallpaper = !DeviceCapabilities.isWallpaperUnsupported();
    /**
     * Shared helper that isParentReachable asks whether a parent activity can be navigated to.
     */
    private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

    /**
     * Chosen in onCreate from layoutType; it must be set on the RecyclerView before items can be
     * laid out.
     */
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Binds one thumbnail per name in the photo index array. The array is read once in the
     * constructor, so the item count stays fixed for the adapter's lifetime.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        /** Cache for the thumbnail images. */
        private ImageCache imageLoader = null;
        /** Layout inflater reference. */
        private final LayoutInflater inflater;

        /**
         * Kept from the context passed to the constructor and used only to read the file name
         * array.
         */
        Resources resources;

        /** Array of the photo file names with the image files' extensions. */
        String[] photoFiles;

        /** The thumbnail pixel size for this adapter. */
        private int thumbnailSize;

        /**
         * The hosting activity, handed to each holder so taps reach onPhotoClick.
         */
        private PhotoClickListener clickListener;
        /**
         * Field initializers run before the constructor body, so this id is set by the time the
         * constructor reads the array. The activity later indexes a different array,
         * Gallery56709_photo_files, by the same position, so both arrays are read in step.
         */
        int photoArrayResId = R.array.Gallery56709_photo_index_files;

        /**
         * Holds one grid cell and acts as its own click and context-menu listener, reporting the
         * cell's current adapter position.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            private PhotoClickListener listener;

            /** The thumbnail image. */
            ImageView thumbnail = null;

            /**
             * The thumbnail is forced to a square of thumbnailSize pixels on each side, a size the
             * activity computes so that the columns fill the screen width.
             */
            public ThumbnailHolder(View itemView, int thumbnailSize, PhotoClickListener clickListener) {
                super(itemView);
                this.listener = clickListener;
                itemView.setOnClickListener(this);
                // The context menu listener is attached only when at least one action is
                // available, so a long press never opens an empty menu.
                if (canSetWallpaper || canShareImages) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = itemView.findViewById(R.id.thumbnail);

                if (thumbnail != null) {
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at click time rather than captured at bind time, so it
                    // stays correct after the holder is rebound to another item.
                    int position = this.getAdapterPosition();
                    listener.onPhotoClick(position);
                }
            }
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The item id stores the photo position and the group id stores the action;
                // onContextItemSelected decodes both. For example, a long press on the third cell
                // adds a wallpaper item with group 1 and id 2.
                int position = this.getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (canSetWallpaper) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (canShareImages) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

        /**
         * Constructor for an adapter with a given context and thumbnail size.
         * @param context The current context.
         * @param thumbnailSize Pixel size of the image thumbnails.
         * @param clickListener Listener notified when a thumbnail is clicked.
         */
        public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener clickListener) {
            // Both the inflater and the image cache come from the constructor's context; the cache
            // instance is obtained through ImageCache.getInstance rather than created here.
            inflater = LayoutInflater.from(context);
            imageLoader = ImageCache.getInstance(context);
            this.resources = context.getResources();
            // The array holds file names only; onBindViewHolder prefixes them with the gallery's
            // asset folder.
            this.photoFiles = this.resources.getStringArray(photoArrayResId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public int getItemCount() {
            // Equals the number of entries in the index array; an empty array shows an empty grid.
            return photoFiles.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The asset path is the fixed folder prefix plus the file name at this position.
            ThumbnailHolder ph = (ThumbnailHolder) holder;
            String asset = null;
            if (ph != null && ph.thumbnail != null) {
                asset = "Gallery56709/gallery_451551_492409_56709/" + photoFiles[position];
                ImageLoadTask task = new ImageLoadTask(ph.thumbnail, asset);
                // The asset path stays on the view as its tag while a load may be outstanding.
                // When the cache returns a drawable at once, it is shown directly and the tag is
                // cleared.
                ph.thumbnail.setTag(asset);
                BitmapDrawable cached = imageLoader.loadDrawable(asset, task);
                if (cached != null) {
                    ph.thumbnail.setImageDrawable(cached);
                    ph.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view is inflated against the parent so its layout parameters resolve, but not
            // attached to it, because RecyclerView adds the view itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(v, this.thumbnailSize, this.clickListener);
        }
    }

    private int lastSelectedPosition = -1;
    /**
     * Set just before a direct wallpaper write and cleared either when that write fails or when
     * WallpaperReceiver reports the change, so only wallpaper set by this activity produces the
     * success toast.
     */
    private boolean wallpaperPending = false;

    /** The broadcast receiver for system wallpaper change event.  */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * Sentinel value -1 means the theme has not been loaded yet; onCreate then fills it from
     * AppSettings.
     */
    int appTheme = -1;

    /** Pixel size of the thumbnail images shown in the grid view. */
    private int thumbnailSize = 0;

    /** Number of columns in the thumbnail grid. */
    private int columnCount = 0;

    /** Type of the layout to be used for thumbnail images. */
    private int layoutType = 1; // 0 = list, 1 = grid


    // PUBLIC METHODS

    /** Called when the activity is starting. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup wallpaper broadcast receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity instance.
        registerReceiver(wallpaperReceiver, filter);
        // Load the app theme if it wasn't set
        if (appTheme == -1) {
            appTheme = AppSettings.getAppTheme(this);
        }

        this.setToolbarTitle(R.string.Gallery56709_activity_title);

        // Initialize view
        this.recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            // Get the current display size
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            // Set the thumbnail size so that the columns fill the screen width
            int screenWidth = display.getWidth();
            int screenHeight = display.getHeight();
            // Starts from a third of the shorter screen side, then rounds the column count up so
            // the thumbnails fill the width exactly. At 1080×1920: min(360, 640) = 360, so
            // 1080/360 = 3 columns, which needs no rounding, and the size stays 360. At 1920×1080:
            // min(640, 360) = 360, and 1920/360 = 5, which is below 5.33, so there are 6 columns
            // and 1920/6 = 320 pixels each.
            thumbnailSize = Math.min((screenWidth/3), (screenHeight/3));
            columnCount = screenWidth / thumbnailSize;
            // Integer division truncates, so comparing against the exact quotient detects a
            // remainder and adds a column rather than leaving a gap at the right edge.
            if (columnCount < screenWidth / ((double)thumbnailSize)) {
                columnCount++;
            }
            thumbnailSize = screenWidth / columnCount;
            // The RecyclerView's own size does not depend on its contents, so adapter changes skip
            // a full relayout of the parent.
            recyclerView.setHasFixedSize(true);
            // With layoutType at 1, the grid branch runs and uses the column count computed above.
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
            // The adapter receives the final, width-adjusted size, and the activity itself serves
            // as its click listener.
            photoAdapter = new PhotoAdapter(this, thumbnailSize, this);

            // Space out grid items if we're using the grid layout
            if (layoutType == 1) {
                // Adds spacing between grid cells, applied only in grid mode.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
            }

            recyclerView.setAdapter(photoAdapter);
        }

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    public void onPhotoClick(int position) {
        try {
            // The viewer class is looked up by name at runtime; if it cannot be found, the tap
            // does nothing.
            Class gallery = Class.forName("com.prilezo.gallery.Gallery56709_Content");
            if (gallery != null) {
                Intent intent = new Intent(this, gallery);
                // If the viewer is already in the task, the activities above it are cleared and it
                // is reused instead of a second copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The viewer receives the tapped position under the key index_position.
                intent.putExtra("index_position", position);
                ActivityLauncher.launch(this, intent);
            }
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery56709_activity_title);
    }

    /** Called when the activity will start interacting with the user.  */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /** Called when the activity has become visible. */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /** Called when the activity is no longer visible. */
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; leaving the receiver registered after
        // destruction would leak the activity.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return(false);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the RecyclerView found in onCreate.
        setContentView(R.layout.photo_index_main);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // For items built in onCreateContextMenu, the item id is the photo position. An id of -1
        // means no adapter position was known when the menu was built, so the base class handles
        // the item.
        int itemId = item.getItemId();
        if (itemId != -1) {
            int group = item.getGroupId();
            switch (group) {
            // Shares the asset through a content URI whose path is the asset path, wrapped in a
            // chooser. If the path is empty, no chooser is made, and the case falls through to
            // return true.
            case 3: // Share create new item
                if (canShareImages) {
                    String file;
                    Intent share = null;
                    if (canShareImages) {
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        file = this.getPhotoPath(itemId);
                        // An empty path means the photo array has no file name at this position.
                        if (file != "") {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + file));
                            share = Intent.createChooser(intent, getString(R.string.share_using));
                        }
                    }
                    if (share != null) {
                        startActivity(share);
                        return(true);
                    }
                }
                break;
            case 1: // Set as wallpaper
                if (canSetWallpaper) {
                    // Check if the permission to write has been granted
                    permissionRequestCode = 2;
                    selectedPosition = itemId;
                    // Three outcomes are possible. If permission is already granted, the wallpaper
                    // is set at once. If the system advises a rationale, a dialog explains and
                    // requests permission only on OK. Otherwise permission is requested directly.
                    // Both requests use code 2, which onRequestPermissionsResult matches.
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String message = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which){
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Gallery56709.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    permissionRequestCode);
                                            break;

                                        // Cancel just dismisses the dialog; no request is made, so
                                        // the wallpaper is not set.
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            };
                            android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                                    .setMessage(message)
                                    .setPositiveButton(android.R.string.ok, dialogClickListener)
                                    .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                    .create();
                            dialog.show();
                        } else {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    2);
                        }
                    } else {
                        // The permission is already held, so the flow continues without waiting
                        // for any callback.
                        this.setPhotoAs(selectedPosition);
                    }
                }
                break;
            // Group 2 is consumed without doing anything.
            case 2:
                break;
            default:
                return super.onContextItemSelected(item);
            }
            // Any group handled above reports the event as consumed, even when no chooser or
            // wallpaper action was started.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Returns the asset path for a position in the full-size photo array, or an empty string when
     * that entry is empty. The position must lie within the array.
     */
    private String getPhotoPath(int position) {
        String path;
        String[] photoFiles = this.getResources().getStringArray(R.array.Gallery56709_photo_files);
        String asset = photoFiles[position];
        if (!asset.isEmpty()) {
            path = "Gallery56709/gallery_451551_492409_56709/" + asset;
        } else {
            path = "";
        }
        return(path);
    }

    private Uri exportPhoto(int position, boolean forWallpaper) {
        Uri shareUri = null;
        // Get the asset path
        String asset = this.getPhotoPath(position);

        if (asset != "") {
            AssetManager assets;
            AssetFileDescriptor assetFd;
            // Get the file descriptor of the file
            Uri assetUri = Uri.parse(asset);
            if (assetUri != null) {
                File imageFile;
                String publicDir;
                // The last path segment is the bare file name, for example "photo.png" from the
                // asset path.
                String fileName = assetUri.getLastPathSegment();
                // Takes the extension from the last dot, so "a.jpg" gives ".jpg", or "" with no dot.
                String fileExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
                // Create a unique file name for the new image file
                if (forWallpaper) {
                    // For wallpaper, the base name becomes "wallpaper" but the original extension
                    // is kept, so "photo.png" gives "wallpaper.png"; an empty name gives
                    // "wallpaper.jpg". A non-wallpaper export keeps its own name, except that an
                    // empty name becomes "image.jpg".
                    if (fileName != null && !"".equals(fileName)) {
                        fileExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    }

                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    fileExtension = ".jpg";
                }
                // Newer platforms ask the system for the public Pictures directory; older ones
                // build the same path by hand under the external storage root. Both create the
                // subfolder when it is missing.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    // Create the output directory if it does not exist
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Bhagavad Gita Gallery");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // At this point imageFile is the output directory, not the target file; the
                    // file name is chosen below.
                    imageFile = new File(dir.getAbsolutePath());
                } else {
                    publicDir = Environment.getExternalStorageDirectory() + "" + File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery";
                    // Create the output directory if it does not exist
                    File dir = new File(publicDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    imageFile = new File(Environment.getExternalStorageDirectory() + "" + File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
                }
                String path = null;
                if (imageFile != null) {
                    path = imageFile.getAbsolutePath();
                    if (path != null)
                    {
                        path = uniqueFileName(path, fileName, fileExtension);
                    }
                }
                imageFile = null;
                if (path != null) {
                    // Parsing the file URI and taking its path strips the scheme, which yields a
                    // plain filesystem path for the File.
                    shareUri = Uri.parse(path);
                    if (shareUri != null) {
                        imageFile = new File(shareUri.getPath());
                    }
                }

                // Copy the picture file to the new location
                if (imageFile != null) {
                    assets = this.getResources().getAssets();
                    try {
                        // openFd gives a descriptor only for assets stored uncompressed; otherwise
                        // it throws an IOException, which the catch below handles.
                        assetFd = assets.openFd(asset);
                        // Copy the asset to the output file
                        copyAsset(assetFd, imageFile);
                        // Let the media scanner pick up the new file
                        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shareUri));
                    } catch (IOException ex) {
                        // Any copy failure deletes the partly written file, so no truncated image
                        // is left in Pictures.
                        ex.printStackTrace();
                        imageFile.delete();
                    }
                }
            }
        }
        return(shareUri);
    }

    private static String uniqueFileName(String path, String fileName, String fileExtension) {
        String uniqueFileName = fileName + fileExtension;
        File file = new File(path, uniqueFileName);
        int i =0;
        while(file.exists()){
            i++;
            uniqueFileName = fileName + i + fileExtension;
            file = new File(path, uniqueFileName);
        }
        return "file://" + path + File.separator + uniqueFileName;
    }

    /**
     * Copies the asset in 8 KB chunks until read returns -1. Both streams are closed in finally,
     * and closing the buffered output flushes its remaining bytes to the file. Errors are logged
     * and rethrown so that exportPhoto can delete the partial file.
     */
    private static void copyAsset(AssetFileDescriptor assetFd, File file)  throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            // Copy the asset contents to the image file
            in = new BufferedInputStream(assetFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            for (int c = in.read(buffer); c!= -1; c=in.read(buffer)) {
                out.write(buffer, 0, c);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Exports the photo, finds or creates its media store entry, and offers an ATTACH_DATA "set
     * as" chooser. If no activity can take it, the method opens the system wallpaper picker or
     * writes the asset straight to the wallpaper. Platforms without "set as" support go directly
     * to the straight write.
     */
    private void setPhotoAs(int position) {
        if (canSetWallpaper) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.supportsSetAs()) {
                if (canSetWallpaper) {
                    String asset = this.getPhotoPath(position);
                    if (asset != "") {
                        Intent intent;
                        Intent chooser = null;
                        // canSetWallpaper is true inside this branch, so the export uses the
                        // "wallpaper" file name.
                        Uri assetUri = exportPhoto(position, canSetWallpaper);
                        File file = new File(assetUri.getPath());
                        String filePath = file.getAbsolutePath();
                        Uri uri = null;
                        // Looks up an existing media store row whose DATA column equals the
                        // exported file's absolute path, which is passed as a selection argument.
                        Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[]{ filePath }, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            // The row id is appended to the images content URI; for example, id 42
                            // gives that URI followed by "/42".
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (file.exists()) {
                            // When no row exists yet, for example because the media scan has not
                            // finished, a row is inserted for the file so that a content URI can
                            // still be handed out.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            uri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        // Without a content URI, no chooser is built and nothing further happens.
                        if (uri != null) {
                            intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // The grant flags let whichever app the user picks open the content
                            // URI.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            chooser = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                        }


                        if (chooser != null) {
                            // NEW_TASK lets the chosen app start in its own task.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.getActivityTitleForAnalytics();
                            // The same event is logged twice: once labelled with the asset path
                            // and once without a label.
                            Analytics.trackEvent("Photo", "Set picture as", asset);
                            Analytics.trackEvent("Photo", "Set picture as");
                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException anf) {
                                // Reached only when no app handles the chooser; the system
                                // wallpaper picker is preferred over writing the wallpaper
                                // directly.
                                if (WallpaperHelper.hasWallpaperPicker()) {
                                    WallpaperHelper.openWallpaperPicker(this);
                                } else {
                                    try {
                                        if (asset != "") {
                                            try {
                                                // The flag is raised before the write so the change
                                                // broadcast finds it set; if the write fails, the
                                                // flag is cleared and no success toast follows.
                                                wallpaperPending = true;
                                                AssetManager assets = this.getResources().getAssets();
                                                // try-with-resources closes the asset stream once
                                                // setStream returns or throws.
                                                try (InputStream assetStream = assets.open(asset)) {
                                                    WallpaperManager.getInstance(this).setStream(assetStream);
                                                }
                                                this.getActivityTitleForAnalytics();
                                                Analytics.trackEvent("Photo", "Set as wallpaper", asset);
                                                Analytics.trackEvent("Photo", "Set as wallpaper");
                                            } catch (IOException ex) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException exn) {

                                    }

                                }
                            }
                        }
                    }
                }
            } else {
                // Set the wallpaper directly from the asset
                String asset = this.getPhotoPath(position);
                // Same direct write as the fallback above, used when the platform offers no "set
                // as" route.
                if (asset != "") {
                    try {
                        wallpaperPending = true;
                        AssetManager assets = this.getResources().getAssets();
                        try (InputStream assetStream = assets.open(asset)) {
                            WallpaperManager.getInstance(this).setStream(assetStream);
                        }
                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Photo", "Set as wallpaper", asset);
                        Analytics.trackEvent("Photo", "Set as wallpaper");
                    } catch (IOException ex) {
                        // Clearing the flag on failure keeps a later, unrelated wallpaper change
                        // from showing a success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected RecyclerView recyclerView;
    PhotoAdapter photoAdapter;

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names are read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing this activity and the style name
        // "material".
        return(this.parentHelper.isParentReachable(this, "material"));
    }

    /** The broadcast receiver for system wallpaper change event. */
    private final class WallpaperReceiver extends BroadcastReceiver {

        private WallpaperReceiver() { }

        /**
         * As an inner class, the receiver reads and clears the activity's wallpaperPending flag,
         * so each direct write toasts at most once. Changes made while the flag is down produce no
         * toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 2 matches both request paths in onContextItemSelected; only one permission is
        // requested, so only the first result is checked. On a grant, the position saved earlier
        // in selectedPosition is used.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    this.setPhotoAs(selectedPosition);
                }
                break;
            }
            default: {
                // Other request codes go to the base class unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
