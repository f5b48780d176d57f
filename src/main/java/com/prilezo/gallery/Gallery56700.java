/*
 * Shows a grid of photos bundled as app assets and lets the user open one, share it, or set it as
 * wallpaper from a long-press context menu. onCreate works out a square thumbnail size from the
 * display and hands it to the nested PhotoAdapter, whose view holders send taps back through
 * onPhotoClick and build a context menu whose item id is the adapter position.
 * onContextItemSelected sends the wallpaper choice through a storage-permission check, sometimes
 * by way of onRequestPermissionsResult, into setPhotoAs. setPhotoAs copies the asset into public
 * Pictures storage, finds or inserts a MediaStore row and offers an attach-data chooser, or writes
 * the wallpaper directly on older paths. The wallpaperPending flag is shared between setPhotoAs
 * and the receiver registered in onCreate and unregistered in onDestroy, so a success toast
 * appears only for a change this screen started.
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
import android.provider.MediaStore.Images;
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
 * Acts as its own PhotoClickListener, so taps forwarded by the adapter's view holders arrive at
 * onPhotoClick below.
 */
public class Gallery56700 extends AndromoActivity implements PhotoClickListener {
    // Enable or disable wallpaper / share features.
    private static boolean shareEnabled = true;
    /**
     * Worked out once when the class loads; it is static so the static nested adapter and view
     * holder can read it when they decide which menu entries to offer.
     */
    private static boolean wallpaperEnabled = ! DeviceCapabilities.isWallpaperUnsupported();

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    @SuppressWarnings("CanBeFinal")
    Gallery56700.PhotoAdapter adapter;
    /**
     * One helper shared by every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * -1 marks the theme as not yet loaded; onCreate fills it from AppSettings on first creation.
     */
    int appTheme = -1;
    private int selectedPosition = -1;
    /**
     * Set to true just before a direct WallpaperManager write; cleared by the receiver when the
     * change broadcast arrives, or at once when the write fails.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new Gallery56700.WallpaperChangeReceiver();
    /**
     * Adapter position chosen from the context menu, kept so that setPhotoAs can resume with it
     * after the asynchronous permission prompt returns.
     */
    private int contextPosition;
    /**
     * Width and height in pixels of each square thumbnail; stays 0 if the layout has no recycler
     * view.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    // 0 = list, 1 = grid
    private int layoutType = 1;
    /**
     * Request code passed to requestPermissions; it is set to 2, the case
     * onRequestPermissionsResult handles by calling setPhotoAs.
     */
    int pendingRequestCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver listens for every wallpaper change for the activity's whole life; onDestroy
        // must unregister it or the receiver leaks.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, intentFilter);

        if (appTheme == -1) {
            appTheme = AppSettings.getAppTheme(this);
        }

        setToolbarTitle(R.string.Gallery56700_activity_title);

        // setup recycler view
        recyclerView = findViewById(R.id.recycler);
        // Without a recycler view in the layout no adapter is created and the sizing below is
        // skipped.
        if (recyclerView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            //noinspection ConstantConditions
            Display display = wm.getDefaultDisplay();

            // calculate thumbnail size till min 3 columns
            thumbnailSize = Math.min((display.getWidth() / 3), (display.getHeight() / 3));

            // calculate column count
            columnCount = display.getWidth() / thumbnailSize;
            // Rounds the column count up when the width is not a whole multiple of the thumbnail,
            // then the size is recomputed to fill the width. Example 1080x1920: min(360, 640) =
            // 360, 1080 / 360 = 3 exactly, so 3 columns of 360. Landscape 1920x1080: size 360,
            // 1920 / 360 = 5 but 5.33 > 5, so 6 columns of 1920 / 6 = 320.
            if (columnCount < ((double) display.getWidth() / (double) thumbnailSize)) {
                columnCount++;
            }

            // since we always have whole number columns we should spread them out the width of the page.
            thumbnailSize = (display.getWidth() / columnCount);

            // Item changes never resize the recycler view itself, which lets RecyclerView skip
            // relayout of the whole view.
            recyclerView.setHasFixedSize(true);

            // layoutType is fixed at 1, so a grid with columnCount spans is used; any other value
            // falls back to a vertical list.
            switch (layoutType) {
                case 0: // list
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1: // grid
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);

            // The adapter receives the final, width-filling thumbnail size and this activity as
            // its click listener.
            adapter = new Gallery56700.PhotoAdapter(this, thumbnailSize, this);

            // Spacing is added only for the grid, matching the layout manager chosen above.
            if (layoutType == 1) {
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4f));
            }

            recyclerView.setAdapter(adapter);
        }

        // show banner ad
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    private Uri createPhotoUri(int position, boolean isWallpaper) {
        Uri result = null;
        Uri fileUri = null;
        File f = null;
        Uri sourceUri;
        String photoFile = photoPath(position);
        // An empty entry in the photo array means there is no photo at this position.
        if (photoFile == "") {
            return null;
        }
        sourceUri = Uri.parse(photoFile);
        if (sourceUri != null) {
            String filename = sourceUri.getLastPathSegment();
            // The extension keeps its dot: "sunset.png" gives ".png", a name without a dot gives
            // "".
            String extension = filename.lastIndexOf(".") < 0 ? "" : filename.substring(filename.lastIndexOf("."));
            // Wallpaper copies are all named "wallpaper" with the source's extension, so
            // "sunset.png" becomes "wallpaper.png", or "wallpaper1.png" if that exists. Other
            // copies keep the asset's own name, with "image.jpg" when the name is empty.
            if (isWallpaper) {
                if (filename != null && !"".equals(filename)) {
                    extension = filename.lastIndexOf(".") < 0 ? "" : filename.substring(filename.lastIndexOf("."));
                    filename = "wallpaper";
                } else {
                    filename = "wallpaper";
                    extension = ".jpg";
                }
            } else {
                if (filename == null || "".equals(filename)) {
                    filename = "image";
                    extension = ".jpg";
                }
            }
            File appDirectory = null;
            // Both branches point at the same subfolder of Pictures; API 8 added
            // getExternalStoragePublicDirectory, so older devices build the path from the storage
            // root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                // Froyo 2.2 and above
                appDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Bhagavad Gita Gallery");
            } else {
                appDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
            }
            // Creates the whole folder tree on first use so the file can be opened for writing.
            if (!appDirectory.exists()) {
                appDirectory.mkdirs();
            }
            String targetUri = appDirectory.getAbsolutePath();
            if (targetUri != null) {
                targetUri = buildUniqueFileUri(targetUri, filename, extension);
            }
            if (targetUri != null) {
                fileUri = Uri.parse(targetUri);
                if (fileUri != null) {
                    f = new File(fileUri.getPath());
                }
            }
            result = fileUri;
            if (f != null) {
                try {
                    @SuppressWarnings("deprecation")
                    AssetFileDescriptor afd = getResources().getAssets().openFd(photoFile);
                    copyAssetToFile(afd, f);
                    // notify android that file was added
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                    sendBroadcast(mediaScanIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    f.delete();
                }
            }
        }

        return result;
    }

    private static String buildUniqueFileUri(final String targetPath, final String filename, final String extension) {
        int cnt = 0;
        String result = filename + extension;
        File checkFile = new File(targetPath, result);
        while (checkFile.exists()) {
            cnt++;
            result = filename + cnt + extension;
            checkFile = new File(targetPath, result);
        }
        result = "file://" + targetPath + File.separator + result;
        return result;
    }

    /**
     * Streams the asset into the target file in 8 KB chunks, logging and rethrowing any
     * IOException. The output is buffered, so the last bytes reach the file only when it is closed
     * in the finally block.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File targetFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = new BufferedInputStream(afd.createInputStream());
            byte[] buffer = new byte[8192];
            outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
            int size;
            // read returns -1 at the end of the stream; only size bytes are written because the
            // last chunk is usually shorter than the buffer.
            while((size = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, size);
            }
        } catch (IOException fnfe) {
            fnfe.printStackTrace();
            throw fnfe;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                throw ioe;
            }
        }
    }

    /**
     * Maps an adapter position to an asset path by reading the Gallery56700_photo_files array on
     * every call and adding the gallery's asset folder, or returns "" for an empty entry. The
     * adapter lists Gallery56700_photo_index_files, so both arrays must keep the same order and
     * length for positions to match.
     */
    private String photoPath(int position) {
        String []photoFiles = getResources().getStringArray(R.array.Gallery56700_photo_files);
        if (!photoFiles[position].isEmpty()) {
            return "Gallery56700/gallery_451551_492409_56700/" + photoFiles[position];
        } else {
            return "";
        }
    }

    /**
     * Offers the photo to other apps through an attach-data chooser, or writes it straight into
     * WallpaperManager. Nothing happens when wallpaper support is off or the array entry is empty.
     */
    private void setPhotoAs(int position) {
        if (wallpaperEnabled) {
            boolean setAsImageAvailable = false;
            // On Gingerbread and later, or when WallpaperHelper reports set-as support, the
            // chooser path is taken; otherwise the else branch sets the wallpaper directly from
            // the asset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.supportsSetAs()) {
                setAsImageAvailable = wallpaperEnabled;
                if (setAsImageAvailable) {
                    String photoPath = photoPath(position);
                    if (photoPath != "") {
                        Uri sourceUri = null;
                        // The copy is named "wallpaper" because wallpaperEnabled is passed as the
                        // isWallpaper argument.
                        sourceUri = createPhotoUri(position, wallpaperEnabled);
                        File tmpPhotoFile = new File(sourceUri.getPath());
                        String tmpPhotoFilePath = tmpPhotoFile.getAbsolutePath();
                        Uri photoUri = null;
                        // Looks up an existing MediaStore row whose DATA column equals the copy's
                        // absolute path, so a file already scanned is reused by its _ID instead of
                        // being inserted twice.
                        Cursor cursor = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                                Images.Media._ID
                        }, Images.Media.DATA + "=? " , new String[] {
                                tmpPhotoFilePath
                        }, null);

                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(Images.Media._ID));
                            photoUri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else {
                            // A new MediaStore row is inserted only when the copy exists;
                            // otherwise photoUri stays null and no chooser is shown.
                            if (tmpPhotoFile.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(Images.Media.DATA, tmpPhotoFilePath);
                                photoUri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
                            } else {
                                photoUri = null;
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        // ACTION_ATTACH_DATA with an image type lets the user pick a target such
                        // as a wallpaper or contact photo; the grant flags let the chosen app read
                        // and write the MediaStore Uri.
                        if (photoUri != null) {
                            final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(photoUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK lets the chooser start as its own task.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Photo", "Set picture as", photoPath);
                            Analytics.trackEvent("Photo", "Set picture as");
                            // If no activity can handle the chooser, WallpaperHelper's picker is
                            // opened instead, and failing that the asset is written straight into
                            // WallpaperManager.
                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                if (WallpaperHelper.hasWallpaperPicker()) {
                                    WallpaperHelper.openWallpaperPicker(this);
                                } else {
                                    if (wallpaperEnabled) {
                                        String imageAssetFile = photoPath(position);
                                        if (imageAssetFile != "") {
                                            InputStream assetStream = null;
                                            try {
                                                // set a flag so we know to inform user later
                                                wallpaperPending = true;
                                                assetStream = getResources().getAssets().open(imageAssetFile);
                                                try {
                                                    WallpaperManager wm = WallpaperManager.getInstance(this);
                                                    wm.setStream(assetStream);
                                                } finally {
                                                    assetStream.close();
                                                }
                                                getActivityTitleForAnalytics();
                                                Analytics.trackEvent("Photo", "Set as wallpaper", imageAssetFile);
                                                Analytics.trackEvent("Photo", "Set as wallpaper");
                                            } catch (IOException e1) {
                                                // reset it since we are reporting immediately
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            } catch (NullPointerException npe) {
                                                // ignore
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // set as Wallpaper menu item
                if (wallpaperEnabled) {
                    // This fallback for older devices writes the asset stream directly, with no
                    // copy to storage and no MediaStore row.
                    String imageAssetFile = photoPath(position);
                    if (imageAssetFile != "") {
                        InputStream assetStream = null;
                        try {
                            // set a flag so we know to inform user later
                            wallpaperPending = true;
                            assetStream = getResources().getAssets().open(imageAssetFile);
                            try {
                                WallpaperManager wm = WallpaperManager.getInstance(this);
                                wm.setStream(assetStream);
                            } finally {
                                assetStream.close();
                            }
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Photo", "Set as wallpaper", imageAssetFile);
                            Analytics.trackEvent("Photo", "Set as wallpaper");
                        } catch (IOException e) {
                            // reset it since we are reporting immediately
                            wallpaperPending = false;
                            // The user is told right away, so the flag is cleared and the receiver
                            // will not also toast for this attempt.
                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Request code 2 is the one set in onContextItemSelected; on grant the wallpaper flow resumes
     * with the saved contextPosition. A denial, or empty arrays from a cancelled prompt, ends the
     * flow silently.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setPhotoAs(contextPosition);
                }
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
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

    /**
     * Resolves the detail activity by class name at run time and passes the tapped position as
     * "index_position". CLEAR_TOP reuses an existing instance in the back stack; if the class
     * cannot be found the tap does nothing.
     */
    @Override
    public void onPhotoClick(int position) {
        String activityName = "com.prilezo.gallery.Gallery56700_Content";

        try {
            Class<?> cls = Class.forName(activityName);
            Intent launchNewIntent = new Intent(Gallery56700.this, cls);
            launchNewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchNewIntent.putExtra("index_position", position);

            ActivityLauncher.launch(this, launchNewIntent);
        } catch (ClassNotFoundException cnfe) {
            // do nothing. Failed to launch the page.
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery56700_activity_title);
    }

    /**
     * Non-static so it can read and clear the activity's wallpaperPending flag. It fires for every
     * wallpaper change, including ones made by other apps, but toasts only while a change started
     * here is pending.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Toast the user if we were expecting this.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Delegates to the shared helper with a fixed "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    // handles the context menu item selected for a photo.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the adapter position and the group id carries the action, as
        // set in onCreateContextMenu: 1 for wallpaper, 3 for share.
        boolean result = false;
        int pos = item.getItemId();
        // validate position
        if (pos == -1) {
            // -1 is the position a view holder reports when it has no adapter position; such items
            // go to the base class.
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    // set wallpaper
                    if (wallpaperEnabled) {
                        // Both values are stored before the permission request because its result
                        // arrives later in onRequestPermissionsResult, which needs the code and
                        // the position.
                        pendingRequestCode = 2;
                        contextPosition = pos;
                        if (ContextCompat.checkSelfPermission(Gallery56700.this,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery56700.this,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Show an explanation to the user *asynchronously* -- don't block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.
                                String message = getString(R.string.file_save_permission_request);
                                // Only the OK button triggers the real permission request; Cancel
                                // leaves the wallpaper flow abandoned.
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery56700.this,
                                                        new String[] {
                                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        }, pendingRequestCode);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                // do nothing
                                                break;
                                        }

                                    }
                                };

                                AlertDialog alertDialog = new AlertDialog.Builder(Gallery56700.this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create();
                                alertDialog.show();
                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(Gallery56700.this,
                                        new String[] {
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                            }
                        } else {
                            // Storage permission is already granted, so the wallpaper flow runs at
                            // once.
                            setPhotoAs(pos);
                        }
                    }
                    break;
                // Group 2 is never added by onCreateContextMenu, and it is still reported as
                // handled.
                case 2:
                    break;
                case 3:
                    // share photo
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (shareEnabled) {
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            String photoPath = photoPath(pos);
                            if (photoPath != "") {
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri
                                        .parse("content://com.prilezo.gallery.provider.FileAssetProvider/"
                                                + photoPath));
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            } else {
                                // An empty entry yields no intent, so nothing is started.
                                shareIntent = null;
                            }
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Reached for groups 1, 2 and 3; the default case has already returned the base
            // class's answer.
            result = true;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onDelayedAdLoad() {
        // Repeats the ad load from onCreate when the base class signals a delayed load.
        super.onDelayedAdLoad();
        // show banner ad
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    // Inner PhotoAdapter
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        // viewholder
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener,
                View.OnCreateContextMenuListener {
            /**
             * Stays null if the inflated entry layout has no thumbnail view; binding then skips
             * this holder.
             */
            ImageView thumbnail = null;
            private PhotoClickListener clickListener;

            /**
             * Taps are always forwarded, but the long-press menu is attached only when wallpaper
             * or share is enabled. The thumbnail is forced to a square of the size computed in
             * onCreate.
             */
            public PhotoViewHolder(View itemView, int thumbnailSize, PhotoClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);

                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Update the layout size for the thumbnail size.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // getAdapterPosition can be -1 while a layout is pending; the value is passed
                    // on unchanged.
                    int pos = getAdapterPosition();
                    clickListener.onPhotoClick(pos);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view,
                    ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The position becomes each menu item's id and the action becomes its group, which
                // is how onContextItemSelected learns both.
                int position = getAdapterPosition();

                contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    contextMenu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    contextMenu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }

        /**
         * Shared cache instance obtained per context; it returns a drawable at once on a hit.
         */
        private ImageCache imageLoader = null;
        private PhotoClickListener clickListener;
        private final LayoutInflater inflater;
        String[] photoFiles;
        Resources resources;
        /**
         * The index array lists the thumbnails shown; photoPath reads the separate
         * Gallery56700_photo_files array for full images.
         */
        int photoFilesArrayId = R.array.Gallery56700_photo_index_files;
        private int thumbnailSize;

        public PhotoAdapter(Context context, int thumnailSize, PhotoClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageCache.getInstance(context);
            resources = context.getResources();
            // The list is read once, so the item count is fixed for the adapter's lifetime.
            photoFiles = resources.getStringArray(photoFilesArrayId);
            this.thumbnailSize = thumnailSize;
            this.clickListener = clickListener;
        }

        @Override
        public int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PhotoViewHolder photoViewHolder = (PhotoViewHolder) viewHolder;
            if (photoViewHolder != null && photoViewHolder.thumbnail != null) {
                // The asset path serves as the cache key and as the view's tag. The tag marks
                // which image the view is waiting for; it is cleared when the cache returns a
                // drawable immediately, so only views still waiting on the task keep a tag.
                String id = "Gallery56700/gallery_451551_492409_56700/" + photoFiles[position];
                ImageLoadTask task = new ImageLoadTask(photoViewHolder.thumbnail, id);
                photoViewHolder.thumbnail.setTag(id);
                BitmapDrawable bitmap = imageLoader.loadDrawable(id, task);
                if (bitmap != null) {
                    photoViewHolder.thumbnail.setImageDrawable(bitmap);
                    photoViewHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches item views itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry,
                    parent, false);
            return new PhotoViewHolder(view, thumbnailSize, clickListener);
        }
    }

}
