/*
 * Shows the bundled asset photos as a grid of square thumbnails and lets the user open a photo,
 * share it, or set it as wallpaper. onCreate sizes the thumbnails from the display and hands them
 * to PhotoAdapter, whose view holders pass taps to onPhotoClick and build a long-press menu. In
 * that menu the group id picks the action and the item id carries the position, and
 * onContextItemSelected reads both back. The wallpaper action may first wait for a storage
 * permission callback. It then copies the asset into public pictures, registers the copy with
 * MediaStore and offers a "set as" chooser, with two fallbacks. The wallpaperPending flag links
 * each direct wallpaper write to WallpaperReceiver, which is registered in onCreate and
 * unregistered in onDestroy.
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

public class Gallery56710 extends AndromoActivity implements PhotoClickListener {

    /**
     * Static, so every instance of this activity shares one helper; it is only used to decide
     * whether the parent screen is reachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * -1 marks the theme as not loaded yet; onCreate fills it from AppSettings only while it still
     * holds that value.
     */
    int appTheme = -1;

    /**
     * Computed once when the class loads. It is static because the static nested PhotoViewHolder
     * reads it to decide whether a long press offers the wallpaper entry, and setPictureAs checks
     * it again.
     */
    private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    /**
     * Read by PhotoViewHolder and onContextItemSelected to offer and carry out sharing; it starts
     * true and no code here changes it.
     */
    private static boolean shareEnabled = true;
    private int lastIndex = -1;

    /**
     * Set to true just before this activity writes a wallpaper stream. It is cleared either by a
     * failure toast or by WallpaperReceiver after it shows the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Kept in a final field so the same receiver object that onCreate registers is the one
     * onDestroy unregisters.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery56710_activity_title);
    }

    protected boolean isToolbarEnabled() {
        return true;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.prilezo.gallery.R.array.activity_000_classes);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Both values are zero until onCreate derives them from the display size; thumbnailSize is
     * then handed to the adapter.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;

    /**
     * 1 selects a grid with columnCount columns and spacing; 0 or any other value falls back to a
     * vertical list.
     */
    private int layoutType = 1;

    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    PhotoAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered first so that wallpaper changes are heard for the activity's whole life; the
        // matching unregister is in onDestroy.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        if (appTheme == -1) {
            appTheme = AppSettings.getAppTheme(this);
        }

        setToolbarTitle(R.string.Gallery56710_activity_title);

        recyclerView = findViewById(R.id.recycler);

        // If the layout has no recycler view, no adapter is created and the rest of the screen
        // still loads.
        if (recyclerView != null) {
            final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // Starts from a third of the shorter screen side. Portrait 1080x1920 gives min(360,
            // 640) = 360; landscape 1920x1080 gives min(640, 360) = 360.
            thumbnailSize = java.lang.Math.min(display.getWidth() / 3, display.getHeight() / 3);

            // Integer division rounds down, so the comparison with the exact quotient rounds it up
            // instead. In landscape, 1920/360 is 5 as an int but 5.33 as a double, so columnCount
            // becomes 6. In portrait, 1080/360 = 3.0 exactly, so it stays at 3.
            columnCount = display.getWidth() / thumbnailSize;
            if (columnCount < (double) display.getWidth() / thumbnailSize) columnCount++;
            // Recomputes the size so the columns fill the width: 1920/6 = 320 in landscape and
            // 1080/3 = 360 in portrait, with any remainder pixels dropped.
            thumbnailSize = display.getWidth() / columnCount;

            // Tells RecyclerView that changes to the items never change its own size, so it can
            // skip relayout of itself.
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

            // The activity itself is passed as the click listener, so a tap on a thumbnail ends in
            // onPhotoClick.
            adapter = new PhotoAdapter(this, thumbnailSize, this);

            if (layoutType == 1) {
                // Spacing is only added for the grid layout and never for the list fallback.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            recyclerView.setAdapter(adapter);
        }

        /** Ad code **/

        findViewById(R.id.contentAdLayout);

        // Ads are requested once at creation and again from onDelayedAdLoad.
        AdManager.loadAds();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);

        AdManager.loadAds();
    }

    @Override
    protected void onStop() {
        super.onStop();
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
    public void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    /** Photo adapter **/

    public static final class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
        /**
         * Stored here, but onCreateViewHolder inflates through its parent's context instead.
         */
        private final LayoutInflater inflater;
        private PhotoClickListener itemClickListener;

        /**
         * File names for the thumbnails. Its length sets the item count, and it is a different
         * array from the one getAssetPath reads, so the two must line up index by index.
         */
        int fileListResId = R.array.Gallery56710_photo_index_files;
        String[] photoFiles;
        Resources resources;

        /**
         * Obtained from ImageCache.getInstance in the constructor and used for every bind.
         */
        private ImageCache imageCache = null;

        private int thumbSize;

        public int getItemCount() {
            // The count is fixed when the adapter is built, because the array is read once in the
            // constructor.
            return photoFiles.length;
        }

        public final void onBindViewHolder(PhotoViewHolder holder, int position) {
            if (holder != null && holder.thumbnail != null) {
                // Uses the same asset folder prefix that getAssetPath applies to the other array.
                final String assetFileName = "Gallery56710/gallery_451551_492409_56710/" + photoFiles[position];
                final ImageLoadTask loadTask = new ImageLoadTask(holder.thumbnail, assetFileName);

                // The path is set as the view's tag before the cache lookup. On a cache hit the
                // drawable is set at once and the tag is cleared. On a miss loadDrawable returns
                // null, and the view keeps the tag while loadTask, which already holds the view,
                // remains the route for filling it.
                holder.thumbnail.setTag(assetFileName);

                final BitmapDrawable cachedImage = imageCache.loadDrawable(assetFileName, loadTask);

                if (cachedImage != null) {
                    holder.thumbnail.setImageDrawable(cachedImage);
                    holder.thumbnail.setTag(null);
                }
            }
        }

        public final PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every holder gets a fresh index_grid_entry view; thumbSize is passed along so the
            // image can be sized as a square.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view, thumbSize, itemClickListener);
        }

        public PhotoAdapter(Context context, int thumbSize, PhotoClickListener clickListener) {
            this.inflater = LayoutInflater.from(context);
            this.imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            // Reads the file list once, so later changes to the resources are not reflected until
            // a new adapter is built.
            photoFiles = resources.getStringArray(fileListResId);
            this.thumbSize = thumbSize;
            itemClickListener = clickListener;
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            /**
             * Stays null if the entry layout has no thumbnail view; onBindViewHolder and the
             * sizing below both check for that.
             */
            ImageView thumbnail = null;
            private PhotoClickListener clickListener;

            public PhotoViewHolder(View itemView, int thumbSize, PhotoClickListener clickListener) {
                super(itemView);

                this.clickListener = clickListener;

                itemView.setOnClickListener(this);
                // The long-press menu listener is attached only when at least one of the two
                // actions is enabled, so with both off a long press shows no menu.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = itemView.findViewById(R.id.thumbnail);

                if (thumbnail != null) {
                    // LinearLayout parameters give the image a thumbSize by thumbSize square,
                    // which matches the grid's column width.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
                }
            }

            @Override
            public final void onClick(View v) {
                if (clickListener != null) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a layout
                    // is pending; the value is passed on unchanged.
                    final int position = getAdapterPosition();
                    clickListener.onPhotoClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the item id of each entry, and the group id (1 for
                // wallpaper, 3 for share) names the action. onContextItemSelected decodes both,
                // and a NO_POSITION of -1 makes it defer to the superclass.
                final int position = getAdapterPosition();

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

    @Override
    public final void onPhotoClick(int position) {
        // The content activity is loaded by name. If the class is absent, ClassNotFoundException
        // is swallowed and the tap does nothing.
        final String className = "com.prilezo.gallery.Gallery56710_Content";

        try {
            final Class<?> activity = Class.forName(className);

            final Intent intent = new Intent(this, activity);
            // If the content activity is already in the task, the activities above it are cleared
            // instead of stacking a second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The content screen receives the tapped index under the "index_position" key.
            intent.putExtra("index_position", position);

            ActivityLauncher.launch(this, intent);

        } catch (ClassNotFoundException e) {
        }
    }

    // Save picture to media
    int permissionRequestCode;

    /**
     * Copies the photo at the given index into the public pictures folder.
     *
     * @param position Index of the photo in the photo list
     * @param asWallpaper Whether the copy is saved under the name "wallpaper"
     * @return The URI of the saved picture
     */
    private Uri saveImageToGallery(int position, boolean asWallpaper) {
        // An empty path means the photo list has a blank entry at this index; the method then
        // returns null without touching storage.
        final String assetFileName = getAssetPath(position);
        String destFileName = "";
        String fileExtension = "";
        if (assetFileName != "") {
            final Uri assetUri = Uri.parse(assetFileName);
            if (assetUri != null) {
                final String assetName = assetUri.getLastPathSegment();
                // The extension keeps its dot: "sunset.png" gives ".png", while a name without a
                // dot gives "".
                fileExtension = assetName.lastIndexOf(".") < 0 ? "" : assetName.substring(assetName.lastIndexOf("."));
                // For wallpaper the copy is named "wallpaper" plus the asset's extension, so
                // "sunset.png" becomes "wallpaper.png", or "wallpaper1.png" if that name is taken.
                if (asWallpaper) {
                    if (assetName != null && !"".equals(assetName)) {
                        fileExtension = assetName.lastIndexOf(".") < 0 ? "" : assetName.substring(assetName.lastIndexOf("."));
                        destFileName = "wallpaper";
                    } else {
                        fileExtension = ".jpg";
                        destFileName = "wallpaper";
                    }
                } else {
                    if (assetName != null && !"".equals(assetName)) {
                        destFileName = assetName;
                    } else {
                        fileExtension = ".jpg";
                        destFileName = "image";
                    }
                }

                final File destDir;

                // On FROYO and later the public Pictures directory comes from the platform API.
                // Older versions build the same Pictures/subfolder path by hand under external
                // storage.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Bhagavad Gita Gallery");
                } else {
                    destDir = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
                }

                // The folder is created on first use. The copy needs it to exist.
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }

                final String destDirectory = destDir.getAbsolutePath();

                String destFileUri = null;

                if (destDirectory != null) {
                    // Picks a name that does not exist yet, so an earlier copy is never
                    // overwritten.
                    destFileUri = buildUniqueFileUri(destDirectory, destFileName, fileExtension);
                }

                final Uri destUri;
                File destFile = null;
                if (destFileUri != null) {
                    destUri = Uri.parse(destFileUri);
                    if (destUri != null) {
                        destFile = new File(destUri.getPath());
                    }
                } else {
                    destUri = null;
                }

                try {
                    if (destFile != null) {
                        copyStream(getResources().getAssets().openFd(assetFileName), destFile);

                        // Asks the media scanner to index the new file. setPictureAs later looks
                        // the file up in MediaStore and inserts a row itself if the scan has not
                        // added one.
                        final Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri);
                        sendBroadcast(scanIntent);
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                    destFile.delete();
                }

                // This is returned even if the copy failed, because the IOException is only
                // printed and the partial copy deleted.
                return destUri;
            }
        }

        return null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the adapter position that onCreateContextMenu stored.
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Group 1 sets the wallpaper, group 2 does nothing, and group 3 shares; any other group
        // goes to the superclass.
        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    // Request code 2 is the value onRequestPermissionsResult handles. The position
                    // is kept in a field because the permission result arrives later in a separate
                    // callback.
                    permissionRequestCode = 2;
                    selectedPosition = position;

                    // Permission not granted, but required
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // We were denied access previously, show a dialog to explain why it's needed
                            final String message = getString(R.string.file_save_permission_request);

                            final DialogInterface.OnClickListener yesNoClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface thisDialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Only OK requests the permission; Cancel falls
                                            // through and drops the action.
                                            ActivityCompat
                                                    .requestPermissions(
                                                            Gallery56710.this,
                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                            permissionRequestCode);
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            };

                            final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
                                    .setPositiveButton(android.R.string.ok, yesNoClickListener)
                                    .setNegativeButton(android.R.string.cancel, yesNoClickListener).create();

                            dialog.show();
                        } else {
                            // Permission has not been granted yet or was denied with "don't ask again"
                            // Request it directly
                            ActivityCompat.requestPermissions(
                                    this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }

                        // Returns while the request is open; setPictureAs runs later from
                        // onRequestPermissionsResult, and only if the permission is granted.
                        return true;
                    }

                    // The permission is already held, so the wallpaper flow runs at once.
                    setPictureAs(selectedPosition);
                }

                break;
            case 2:
                break;
            case 3:
                if (shareEnabled) {
                    final Intent shareIntent;

                    if (shareEnabled) {
                        final Intent sendIntent = new Intent(Intent.ACTION_SEND);

                        // The MIME type is always image/jpeg, whatever the asset's extension.
                        sendIntent.setType("image/jpeg");

                        final String assetFileName = getAssetPath(position);

                        if (assetFileName != "") {
                            // The content URI joins the app's FileAssetProvider authority prefix
                            // with the asset path, so the receiving app reads the photo through
                            // that provider rather than from a file.
                            final Uri imageToSend = android.net.Uri.parse(SHARING_URI_PREFIX + assetFileName);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, imageToSend);

                            shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
                        } else {
                            shareIntent = null;
                        }

                    } else {
                        shareIntent = null;
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 count as handled even when they did nothing.
        return true;
    }

    /**
     * Chunk size in bytes for each read in copyStream.
     */
    private static final int BUFFER_SIZE = 8192;

    private static String buildUniqueFileUri(String destDirectory, String destFileName, String fileExtension) {
        int counter = 0;
        File destFile;
        String destFileNameWithExtension = destFileName + fileExtension;

        destFile = new File(destDirectory, destFileNameWithExtension);
        while (destFile.exists()) {
            ++counter;
            destFileNameWithExtension = destFileName + counter + fileExtension;
            destFile = new File(destDirectory, destFileNameWithExtension);
        }

        return "file://" + destDirectory + File.separator + destFileNameWithExtension;
    }

    /**
     * Copies the asset in BUFFER_SIZE chunks until read returns -1. Both streams are closed in
     * finally, and errors are printed and then rethrown so that saveImageToGallery's catch sees
     * them.
     */
    private static void copyStream(AssetFileDescriptor assetFileDescriptor, File destFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            final byte[] buffer = new byte[BUFFER_SIZE];

            in = new BufferedInputStream(assetFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));

            while (true) {
                final int count = in.read(buffer);
                if (count == -1) {
                    break;
                }

                out.write(buffer, 0, count);
            }
        } catch (final IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (final IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     *
     * @param position Position of the asset in the photo index (concatenated with the base path)
     */
    private void setPictureAs(int position) {
        // The outer check chooses a route. On GINGERBREAD and later, or when WallpaperHelper
        // reports set-as support, the photo goes through a "set as" chooser; otherwise the asset
        // is written straight to WallpaperManager.
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.supportsSetAs()) {
                if (wallpaperEnabled) {
                    final String assetFileName = getAssetPath(position);

                    if (assetFileName != "") {
                        // wallpaperEnabled is true in this branch, so the copy is saved under the
                        // name "wallpaper".
                        final Uri destUri = saveImageToGallery(position, wallpaperEnabled);
                        final Uri intentUri;

                        final File destFile = new File(destUri.getPath());
                        final String picturePath = destFile.getAbsolutePath();
                        final String[] projection = {
                                MediaStore.Images.Media._ID
                        };

                        // Looks up a MediaStore row by the copy's file path. If found, its _ID
                        // gives a content URI such as EXTERNAL_CONTENT_URI/42. If not found but
                        // the file exists, a new row is inserted. If neither holds, intentUri is
                        // null and nothing further happens.
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{picturePath}, null);

                        if (cursor != null && cursor.moveToFirst()) {
                            final int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                            final int id = cursor.getInt(idColumn);

                            intentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (destFile.exists()) {
                            final ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, picturePath);

                            intentUri = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else {
                            intentUri = null;
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (intentUri != null) {
                            // ACTION_ATTACH_DATA is the system "set as" action. The grant flags
                            // let the chosen app read and write the content URI, and NEW_TASK is
                            // added to the chooser intent.
                            final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(intentUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            final String title = getString(R.string.set_as_chooser_title);
                            final Intent chooserIntent = Intent.createChooser(intent, title);
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();
                            // Two events are sent, one with the asset path and one without it.
                            Analytics.trackEvent("Photo", "Set picture as", assetFileName);
                            Analytics.trackEvent("Photo", "Set picture as");

                            try {
                               startActivity(chooserIntent);
                            } catch (final ActivityNotFoundException e) {
                               // If no activity can handle the chooser, the system wallpaper
                               // picker is opened when WallpaperHelper reports one. Otherwise the
                               // asset stream is written as the wallpaper directly.
                               if (WallpaperHelper.hasWallpaperPicker()) {
                                   WallpaperHelper.openWallpaperPicker(this);
                               } else {
                                   try {
                                       if (assetFileName != "") {
                                           try {
                                               // The flag is raised before setStream so the
                                               // resulting WALLPAPER_CHANGED broadcast produces the
                                               // success toast. It is lowered again, with a failure
                                               // toast, if opening or writing the stream throws
                                               // IOException.
                                               wallpaperPending = true;
                                               // try-with-resources closes the asset stream whether
                                               // or not setStream succeeds.
                                               try (final InputStream ins = getResources().getAssets().open(assetFileName)) {
                                                   WallpaperManager.getInstance(this).setStream(ins);
                                               }

                                               getActivityTitleForAnalytics();
                                               Analytics.trackEvent("Photo", "Set as wallpaper", assetFileName);
                                               Analytics.trackEvent("Photo", "Set as wallpaper");
                                           } catch (final IOException e2) {
                                               wallpaperPending = false;
                                               Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                           }
                                       }
                                   } catch (final NullPointerException e2) {
                                   }
                               }
                            }
                        }
                    }
                }
            } else {
                // This is the route for devices without set-as support. It has the same
                // pending-flag and toast handling as the fallback above, but no gallery copy or
                // chooser.
                final String assetFileName = getAssetPath(position);

                if (assetFileName != "") {
                    try {
                        wallpaperPending = true;
                        try (final InputStream ins = getResources().getAssets().open(assetFileName)) {
                            WallpaperManager.getInstance(this).setStream(ins);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Photo", "Set as wallpaper", assetFileName);
                        Analytics.trackEvent("Photo", "Set as wallpaper");
                    } catch (final IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * An inner, non-static class, so it reads and clears the activity's wallpaperPending flag. It
     * toasts only while the flag is set, so a wallpaper change the activity did not start while no
     * write is pending shows nothing.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        public final void onReceive(final Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Authority prefix for share URIs; the asset path is appended after the slash.
     */
    private static final String SHARING_URI_PREFIX = "content://com.prilezo.gallery.provider.FileAssetProvider/";

    /**
     * Position chosen from the wallpaper menu entry, kept until the permission callback can use
     * it.
     */
    private int selectedPosition;

    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Reads the full photo_files array on every call; the index must be within that array. A blank
     * entry returns "", which every caller checks before using the path.
     */
    private String getAssetPath(int index) {
        final String[] photoFiles = getResources().getStringArray(R.array.Gallery56710_photo_files);
        if (!photoFiles[index].isEmpty()) {
            final String assetFileName = "Gallery56710/gallery_451551_492409_56710/" + photoFiles[index];
            return assetFileName;
        } else {
            return "";
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Matches the request code set in onContextItemSelected. If the grant array is empty,
            // as when the request was cancelled, or the permission is denied, the wallpaper action
            // is dropped silently.
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setPictureAs(selectedPosition);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
