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

public class Gallery56696 extends AndromoActivity implements PhotoClickListener {

    private static boolean shareEnabled = true;
    /**
     * This is evaluated once per process from the device capabilities. It also controls whether
     * the set-as menu item is added and whether the action runs.
     */
    private static boolean setAsEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();
    PhotoAdapter adapter;
    int appTheme = -1;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    int pendingAction;

    private int pendingPosition;
    private int restoredIndex = -1;
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    private int thumbSize = 0;
    private int spanCount = 0;
    private int layoutType = 1;

    /**
     * Creates a copy of an image and stores it in the public external storage location on the device. The copy will be
     * properly indexed so that it appears in the gallery.
     *
     * @param position    The position of the image in the assets array.
     * @param isWallpaper If set to true, then the image is considered to be intended for wallpaper use.
     * @return The URI of the newly created file.
     */
    private Uri copyPhotoToGallery(int position, boolean isWallpaper) {

        String srcFile = getPhotoPath(position);
        if (srcFile != "") {
            Uri srcUri = Uri.parse(srcFile);
            if (srcUri != null) {
                String name = null;
                String extension = null;
                String dir;
                String srcName = srcUri.getLastPathSegment();
                // The substring keeps the leading dot, so for "x.png" it gives ".png". If there is
                // no dot, the extension is empty.
                String srcExtension = srcName.lastIndexOf(".") < 0 ? "" : srcName.substring(srcName.lastIndexOf("."));

                // Wallpaper copies always use the base name "wallpaper", and uniqueFileUri then
                // numbers them, so repeated set-as actions do not overwrite earlier copies.
                if (isWallpaper) {
                    if (srcName != null && !"".equals(srcName)) {
                        name = "wallpaper";
                        extension = srcName.lastIndexOf(".") < 0 ? "" : srcName.substring(srcName.lastIndexOf("."));
                    }
                    else {
                        name = "wallpaper";
                        extension = ".jpg";
                    }
                }
                else {
                    if (srcName != null && !"".equals(srcName)) {
                        name = srcName;
                        extension = srcExtension;
                    }
                    else {
                        name = "image";
                        extension = ".jpg";
                    }
                }


                // Save in external public directory if API level >=8, otherwise in the Pictures folder of external storage.
                File destFolder = null;
                // Froyo and later use the public Pictures directory. Earlier versions build the
                // same location by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destFolder = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES),
                            File.separator + "Bhagavad Gita Gallery");
                }
                else {
                    destFolder = new File(Environment.getExternalStorageDirectory()
                            + File.separator
                            + Environment.DIRECTORY_PICTURES
                            + File.separator
                            + "Bhagavad Gita Gallery");
                }

                if (!destFolder.exists()) {
                    destFolder.mkdirs();
                }
                dir = destFolder.getAbsolutePath();

                String uriStr = null;
                if (dir != null) {
                    uriStr = uniqueFileUri(dir, name, extension);
                }
                Uri destUri = null;
                File destFile = null;
                if (uriStr != null) {
                    destUri = Uri.parse(uriStr);
                    if (destUri != null) {
                        destFile = new File(destUri.getPath());
                    }
                }

                if (destFile != null) {
                    try {
                        copyAsset(getResources().getAssets().openFd(srcFile), destFile);
                        // Asks the media scanner to index the new file so that it appears in the
                        // device gallery.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri);
                        sendBroadcast(intent);
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                        destFile.delete();
                    }
                }
                return destUri;
            }
        }
        return null;
    }

    private static String uniqueFileUri(String dirPath, String name, String extension) {
        int cnt = 0;
        String uriStr;
        String fileName = name + extension;
        File file = new File(dirPath, fileName);
        // Appends an increasing counter until an unused name is found. For example, if
        // wallpaper.jpg and wallpaper1.jpg both exist, the result is wallpaper2.jpg. Existing
        // files are never overwritten.
        while (file.exists()) {
            cnt++;
            fileName = name + cnt + extension;
            file = new File(dirPath, fileName);
        }
        uriStr = "file://" + dirPath + File.separator + fileName;
        return uriStr;
    }

    /**
     * Copies the specified input file to the specified output file.
     *
     * @param input  The file to copy.
     * @param output The file to copy to.
     * @throws java.io.IOException
     */
    private static void copyAsset(AssetFileDescriptor input, File output) throws IOException {
        InputStream is = null;
        BufferedOutputStream bos = null;

        try {
            // Copies the file in 8 KB chunks. Both streams are closed in finally even when the
            // copy fails, and the IOException is rethrown to the caller after it is logged.
            byte[] buf = new byte[8192];
            is = new BufferedInputStream(input.createInputStream());
            bos = new BufferedOutputStream(new FileOutputStream(output));
            int len;
            while ((len = is.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            throw ioe;
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (bos != null) {
                    bos.close();
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                throw ioe;
            }
        }
    }

    private String getPhotoPath(int position) {
        // This prefix must match the one used in PhotoAdapter.onBindViewHolder, or the thumbnails
        // and the shared or saved files would come from different folders.
        final String baseLocalePath = "Gallery56696/gallery_451551_492409_56696/";
        String srcFile = "";
        String[] photoFiles = getResources().getStringArray(R.array.Gallery56696_photo_files);
        // A blank entry in the array leaves the result as "", which every caller treats as having
        // no photo at that position.
        if (!photoFiles[position].isEmpty()) {
            srcFile = baseLocalePath + photoFiles[position];
        }
        return srcFile;
    }

    /**
     * Sets the image with the specified position as wallpaper.
     *
     * @param position The position in the gallery photo array.
     */
    private void setPhotoAs(int position) {
        if (setAsEnabled) {
            String srcFile;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.supportsSetAs()) {
                if (setAsEnabled) {
                    srcFile = getPhotoPath(position);
                    if (srcFile != "") {
                        Uri contentUri = null;
                        Uri destUri = copyPhotoToGallery(position, setAsEnabled);
                        File file = new File(destUri.getPath());
                        String filePath = file.getAbsolutePath();
                        // The file copied a moment ago may not be indexed yet, because the media
                        // scan is asynchronous. The file is looked up by its path first, and a
                        // MediaStore row is inserted for it only if none exists, so the chooser
                        // always receives a content URI.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                                new String[]{
                                        filePath
                                }, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int mediaStoreId = cursor.getInt(cursor
                                            .getColumnIndex(MediaStore.MediaColumns._ID)
                            );
                            contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String
                                    .valueOf(mediaStoreId)
                            );
                        }
                        else if (file.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, filePath);
                            contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (contentUri != null) {
                            Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            setAsIntent.setDataAndType(contentUri, "image/*");
                            setAsIntent.putExtra("mimeType", "image/*");
                            // Grants the receiving app access to the MediaStore URI for the
                            // duration of this intent.
                            setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent
                                    .FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooser = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK starts the picked app in its own task rather than stacking
                            // it on this activity.
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Photo", "Set picture as", srcFile);
                            Analytics.trackEvent("Photo", "Set picture as");
                            try {
                                startActivity(chooser);
                            }
                            catch (ActivityNotFoundException ane) {
                                // This is reached only when no app can handle ACTION_ATTACH_DATA.
                                // The wallpaper is then set directly from the asset, with no
                                // chooser.
                                if (WallpaperHelper.hasWallpaperPicker()) {
                                    WallpaperHelper.openWallpaperPicker(this);
                                }
                                else {
                                    try {
                                        if (srcFile != "") {
                                            try {
                                                // Set before setStream so that WallpaperReceiver
                                                // shows the success toast when the system broadcasts
                                                // the change. It is cleared again on failure so that
                                                // a later, unrelated wallpaper change does not
                                                // trigger that toast.
                                                wallpaperPending = true;
                                                try (InputStream inputStream = getResources().getAssets().open(srcFile)) {
                                                    WallpaperManager wallpaperManager = WallpaperManager
                                                            .getInstance(this);
                                                    wallpaperManager.setStream(inputStream);
                                                }
                                                getActivityTitleForAnalytics();
                                                Analytics.trackEvent("Photo", "Set as wallpaper", srcFile);
                                                Analytics.trackEvent("Photo", "Set as wallpaper");
                                            }
                                            catch (IOException ioe) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast
                                                        .LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    catch (NullPointerException npe) {
                                    }
                                }
                            }
                        }
                    }

                }
            }
            else {
                // On platforms older than Gingerbread that have no chooser, the asset stream is
                // written straight to the wallpaper, and nothing is copied to the gallery.
                srcFile = getPhotoPath(position);
                if (srcFile != "") {
                    try {
                        wallpaperPending = true;
                        try (InputStream inputStream = getResources().getAssets().open(srcFile)) {
                            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                            wallpaperManager.setStream(inputStream);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Photo", "Set as wallpaper", srcFile);
                        Analytics.trackEvent("Photo", "Set as wallpaper");
                    }
                    catch (IOException ioe) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public final void onPhotoClick(int detailIndex) {
        try {
            // The detail activity is looked up by name. If it cannot be found, the click does
            // nothing.
            Class detailClass = Class.forName("com.prilezo.gallery.Gallery56696_Content");
            Intent detailIntent = new Intent(this, detailClass);
            // CLEAR_TOP reuses an existing detail activity in the task instead of stacking a new
            // one on top of it.
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen reads the selected photo's position from the "index_position"
            // extra.
            detailIntent.putExtra("index_position", detailIndex);
            ActivityLauncher.launch(this, detailIntent);
        }
        catch (ClassNotFoundException cnfe) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery56696_activity_title);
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
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when the hardware back button is pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu stores the adapter position as the item id and the action as the group
        // id (1 is set as, 3 is share), as added in onCreateContextMenu. A position of -1 means
        // the holder was not bound to a position when the menu was built.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (setAsEnabled) {
                        // The action and position are kept in fields because the permission result
                        // arrives later in onRequestPermissionsResult. Request code 2 must match
                        // the case handled there.
                        pendingAction = 2;
                        pendingPosition = position;

                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                                    .WRITE_EXTERNAL_STORAGE)
                                    ) {
                                String fileSaveRequestMessage = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface
                                        .OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // pendingAction is passed as the request code, so it
                                                // has to stay equal to 2 for
                                                // onRequestPermissionsResult to resume the set-as
                                                // action.
                                                ActivityCompat.requestPermissions(Gallery56696.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingAction
                                                );
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                };

                                AlertDialog prompt = new AlertDialog.Builder(this).setMessage(fileSaveRequestMessage)
                                        .setPositiveButton(android.R.string.ok, dialogClickListener)
                                        .setNegativeButton(android.R.string.cancel, dialogClickListener).create();
                                prompt.show();
                            }
                            else {
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        2
                                );
                            }
                        }
                        else {
                            setPhotoAs(pendingPosition);
                        }
                    }
                    break;
                case 2:
                    break;
                case 3:
                    // If sharing is disabled, or the path is empty, nothing is started, but the
                    // menu event is still reported as consumed.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (shareEnabled) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");
                            String imagePath = getPhotoPath(position);
                            if (imagePath != "") {
                                // Sharing points at the asset through the app's own content
                                // provider, so no copy to storage and no storage permission are
                                // needed.
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(
                                        "content://com.prilezo.gallery.provider.FileAssetProvider/" + imagePath));
                                intent = Intent.createChooser(
                                        intent,
                                        getString(R.string.share_using)
                                );
                            }
                            else {
                                intent = null;
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }

    }

    /**
     * Called when the activity is first initialized.
     *
     * @param savedInstanceState State information saved from a previous instance of this activity, if any.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity.
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        // -1 means no theme has been set yet. Only in that case is it loaded from AppSettings.
        if (appTheme == -1) {
            appTheme = AppSettings.getAppTheme(this);
        }
        setToolbarTitle(R.string.Gallery56696_activity_title);

        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Integer division sizes cells to a third of the shorter side, then widens them to
            // fill the width exactly. On a 1000x1500 display: min(333, 500) = 333, 1000 / 333 = 3
            // columns, 3 < 3.003 so spanCount becomes 4, and thumbSize becomes 1000 / 4 = 250. On
            // 1080x1920 the result is 3 columns of 360.
            thumbSize = Math.min((display.getWidth() / 3), (display.getHeight() / 3));
            double colsCount = display.getWidth() / thumbSize;
            spanCount = (int) colsCount;
            // Rounds the column count up whenever the width is not an exact multiple of the first
            // thumbSize, so the recomputed cells never overflow the screen width.
            if (spanCount < (display.getWidth() / (double) thumbSize)) {
                spanCount += 1;
            }
            // Recomputed from spanCount so that spanCount * thumbSize fits within the display
            // width, allowing only for the integer remainder.
            thumbSize = (display.getWidth() / spanCount);
            // Every cell is thumbSize square, so the size of the list does not depend on its
            // contents.
            recyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager lmgr;
            switch (layoutType) {
                case 0:
                    lmgr = new LinearLayoutManager(this);
                    break;
                case 1:
                    lmgr = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    lmgr = new LinearLayoutManager(this);
                    break;
            }
            layoutManager = lmgr;
            recyclerView.setLayoutManager(layoutManager);
            adapter = new PhotoAdapter(this, thumbSize, this);
            if (layoutType == 1) {
                // The spacing decoration is added only for the grid layout, never for the linear
                // one.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);
        }

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Initialize the contents of the activity's standard options menu.  You
     * should place your menu items in to <var>menu</var>.
     * <p/>
     * <p>This is only called once, the first time the options menu is
     * displayed.  To update the menu every time it is displayed, see
     * {@link #onPrepareOptionsMenu}.
     * <p/>
     * <p>The default implementation populates the menu with standard system
     * menu items.  These are placed in the {@link Menu#CATEGORY_SYSTEM} group so that
     * they will be correctly ordered with application-defined menu items.
     * Deriving classes should always call through to the base implementation.
     * <p/>
     * <p>You can safely hold on to <var>menu</var> (and any items created
     * from it), making modifications to it as desired, until the next
     * time onCreateOptionsMenu() is called.
     * <p/>
     * <p>When you add items to the menu, you can implement the Activity's
     * {@link #onOptionsItemSelected} method to handle them there.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     * @see #onPrepareOptionsMenu
     * @see #onOptionsItemSelected
     */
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
        // Must mirror the registration in onCreate. Unregistering a receiver that was never
        // registered throws an exception.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * Called when a menu item is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p/>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *                     or {@link android.content.pm.PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty grantResults array means the request was interrupted and is treated the
                // same as a denial: nothing happens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setPhotoAs(pendingPosition);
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

    public static final class PhotoAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private ImageCache cache = null;
        private PhotoClickListener listener;
        Resources resources;
        /**
         * Thumbnails come from the photo_index_files array, while sharing and set-as use
         * photo_files. Both arrays must list the same photos in the same order, because one
         * adapter position indexes both.
         */
        int photoFilesRes = R.array.Gallery56696_photo_index_files;
        String[] photoFiles;
        private int thumbSize;

        public PhotoAdapter(Context context, int thumbSize, PhotoClickListener listener) {
            this.inflater = LayoutInflater.from(context);
            cache = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoFilesRes);
            this.thumbSize = thumbSize;
            this.listener = listener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            BitmapDrawable thumb = null;
            ThumbnailHolder thumbHolder = (ThumbnailHolder) holder;
            if (thumbHolder != null && thumbHolder.thumbnail != null) {
                final String filePath = "Gallery56696/gallery_451551_492409_56696/" + photoFiles[position];
                ImageLoadTask task = new ImageLoadTask(thumbHolder.thumbnail, filePath);
                // The tag marks the view as waiting for this path. It is cleared when a cached
                // drawable is applied straight away.
                thumbHolder.thumbnail.setTag(filePath);
                // A null result means the image is not cached yet, and the view is left for the
                // load task to fill.
                thumb = cache.loadDrawable(filePath, task);
                if (thumb != null) {
                    thumbHolder.thumbnail.setImageDrawable(thumb);
                    thumbHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(view, thumbSize, listener);
        }

        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View
                .OnCreateContextMenuListener {

            ImageView thumbnail = null;
            private PhotoClickListener listener;

            public ThumbnailHolder(View row, int thumbSize, PhotoClickListener listener) {
                super(row);
                this.listener = listener;
                row.setOnClickListener(this);
                // A context menu is attached only when at least one of its actions is enabled;
                // otherwise a long press shows nothing.
                if (setAsEnabled || shareEnabled) {
                    row.setOnCreateContextMenuListener(this);
                }

                thumbnail = row.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // The view is forced to a thumbSize square so that every grid cell matches the
                    // size calculated in onCreate.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbSize, thumbSize);
                    thumbnail.setLayoutParams(params);
                }
            }

            @Override
            public final void onClick(View v) {
                if (listener != null) {
                    // This can be -1 (no position) during a layout change. It is passed to
                    // onPhotoClick as it is.
                    int selectedPosition = getAdapterPosition();
                    listener.onPhotoClick(selectedPosition);
                }
            }

            /**
             * Called when the context menu for this view is being built. It is not safe to hold onto the menu after
             * this method returns.
             *
             * @param menu     The context menu that is being built
             * @param v        The view for which the context menu is being built
             * @param menuInfo Extra information about the item for which the context menu should be shown. This
             *                 information will vary depending on the class of v.
             */
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (setAsEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * This class waits for the system to broadcast ACTION_WALLPAPER_CHANGED events.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The toast is shown only when this activity started the change. Wallpaper changes
            // made elsewhere are ignored.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
