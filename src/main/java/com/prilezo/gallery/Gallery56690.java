/*
 * Shows a grid of thumbnails from bundled image assets and offers a long-press menu to set a photo
 * as wallpaper or share it. onCreate sizes the thumbnails from the display, builds the
 * RecyclerView with PhotoAdapter, and registers a receiver for wallpaper changes, which onDestroy
 * unregisters. Tapping a thumbnail opens a content activity at that position. The wallpaper entry
 * stores the position in selectedPosition and checks storage write permission, resuming through
 * onRequestPermissionsResult when a request is needed. setPhotoAs copies the asset into the public
 * Pictures directory, finds or inserts its MediaStore row and offers an attach-data chooser, or
 * sets the wallpaper stream directly on older builds or as a fallback.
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

/**
 * Photo index shown as a grid of thumbnails.
 */
public class Gallery56690 extends AndromoActivity implements PhotoClickListener {

    /**
     * Adapter for the photo thumbnails
     */
    PhotoAdapter adapter;
	/**
	 * Set to 2 just before a permission request; onRequestPermissionsResult matches case 2 to
	 * resume the wallpaper action.
	 */
	int permissionRequestCode;
 	/**
 	 * selectedPosition keeps the chosen adapter position across the asynchronous permission
 	 * request, whose callback carries no menu item.
 	 */
 	private int selectedPosition;    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
 	/**
 	 * Static so the static nested PhotoViewHolder can read it when deciding whether to offer a
 	 * context menu and which entries to add.
 	 */
 	private static boolean shareEnabled = true;
    /**
     * Computed once when the class loads; it gates the wallpaper menu entry, the context menu
     * listener and every branch of setPhotoAs.
     */
    private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
  
    /** App theme, loaded from the app settings when not yet set. */
    int appTheme = -1;

    /** Helper method to copy the image asset to the public Pictures directory as a new file */
    private Uri exportToPictures(int pic_position, boolean forWallpaper) {
        Uri uri = null;
        // Get the image path, if it exists
        String path = getImagePath(pic_position);
        if (path != "") {
            uri = Uri.parse(path);
            if (uri != null) {
                File picDir = null;
                String newPath = null;
                String fileName = uri.getLastPathSegment();
                String fileExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));

                if (forWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    } else {
                        String extension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));
                        // Wallpaper copies keep only the extension: "lotus.png" becomes
                        // "wallpaper" plus ".png", and uniqueFileUri may turn that into
                        // "wallpaper1.png" when the name is taken.
                        fileName = "wallpaper";
                        fileExtension = extension;
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileExtension = ".jpg";
                    }
                }
    
                // Check the API version to get the correct public Pictures directory
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Bhagavad Gita Gallery");
                } else {
                    picDir = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
                }
    
                // mkdirs creates any missing parent folders too, so the FileOutputStream opened in
                // copyAsset has a directory to write into.
                if (!picDir.exists()) {
                    picDir.mkdirs();
                }
    
                // Check the new path is valid before using it
                newPath = picDir.getAbsolutePath();
                if (newPath != null) {
                    // As long as a path was specified, find a valid, unique filename for it
                    newPath = uniqueFileUri(newPath, fileName, fileExtension);
                }
    
                // If a file path was confirmed, save the image to it
                if (newPath != null) {
                    uri = Uri.parse(newPath);
                    File imageFile = null;
                    if (uri != null) {
                        imageFile = new File(uri.getPath());
                    }
                    if (imageFile != null) {
                        try {
                            // openFd works only for assets stored uncompressed in the package;
                            // otherwise it throws an IOException, which lands in the catch below
                            // like any copy failure.
                            copyAsset(getResources().getAssets().openFd(path), imageFile);
                            // Scan the new file so the Media content provider knows about it
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                            return uri;
                        } catch (IOException e) {
                            // On a copy failure execution falls through and returns the parsed
                            // destination URI, not null. The partial file is deleted, so callers
                            // get a URI whose file is missing.
                            e.printStackTrace();
                            imageFile.delete();
                        }
                    }
                } else {
                    uri = null;
                }
            }
        }
        // Reached with null when the asset path was empty or newPath was null, and with the
        // destination URI after a failed copy.
        return uri;
    }

    /** Builds a file URI in the given directory whose name does not exist yet, adding a counter if needed */
    private static String uniqueFileUri(String directory, String baseName, String extension) {
        String fileName = baseName + extension;
        File file = new File(directory, fileName);
        int counter = 0;
        while (file.exists()) {
            counter++;
            fileName = baseName + counter + extension;
            file = new File(directory, fileName);
        }
        return "file://" + directory + File.separator + fileName;
    }
   
    /** Get/log the activity title */
	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery56690_activity_title);   
	}   

    /** Helper method to copy an asset to a file */
    private static void copyAsset(AssetFileDescriptor srcFile, File destFile) throws IOException {
        // Copies through an 8 KB buffer until the end of the asset, so the whole image is never
        // held in memory. Both streams are closed in finally, and any IOException is logged and
        // rethrown so exportToPictures can delete the partial file.
        BufferedInputStream inStream = null;
        BufferedOutputStream outStream = null;
        try {
            byte[] buffer = new byte[8192];
            inStream = new BufferedInputStream(srcFile.createInputStream());
            outStream = new BufferedOutputStream(new FileOutputStream(destFile));
            int length;
            // read returns how many bytes it filled, and only that many are written, because the
            // last chunk is usually shorter than the buffer.
            while ((length  = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing outStream flushes the bytes still in its buffer to the file, so the copy is
            // complete only once this close succeeds.
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

	/**
	 * Builds the asset-relative path for a grid position from the photo_files array, while the
	 * adapter draws thumbnails from photo_index_files. The same position indexes both arrays, and
	 * an empty entry yields "", which every caller tests before acting.
	 */
	private String getImagePath(int position) {
        String imagePath = "";
        Resources resources = getResources();
        String[] fileNames = resources.getStringArray(R.array.Gallery56690_photo_files);
        // Empty entries get no prefix. position must lie within the photo_files array, or it throws
        // ArrayIndexOutOfBoundsException.
        if (!fileNames[position].isEmpty()){
            // The two-level folder prefix is joined to the entry name, so an entry "x.jpg" becomes
            // "Gallery56690/gallery_451551_492409_56690/x.jpg", the same prefix onBindViewHolder
            // uses.
            String assetFolder="Gallery56690/";

                assetFolder+="gallery_451551_492409_56690/";
                imagePath = assetFolder+fileNames[position];
            
        }
		return imagePath;

	}
  
    /** Get the activity type for analytics logging */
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
    
    /** Shared navigation helper used by all navigation drawer activities */
    private static NavigationHelper navigationHelper = new NavigationHelper();
    
    /** Check if this activity has a named parent */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing the style key "material".
        return navigationHelper.isParentReachable(this, "material");
    }

   // -------------------------------------------------------------------------------------
    // Interface methods to implement

    /** Return true if this is a detail activity */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /** Return true if this activity should use a toolbar, false to use an ActionBar */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void setContentView() {
        // photo_index_main must hold the view with id recycler that onCreate looks up; without it
        // onCreate skips the whole grid setup.
        setContentView(R.layout.photo_index_main);
    }

    // -------------------------------------------------------------------------------------

    /** Keep track of the wallpaper setting method */
    private boolean wallpaperSetInProgress = false;
    /**
     * Kept final so the same receiver instance registered in onCreate is the one unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /** Thumbnail size and column count, computed from the display size */
    private int thumbnailSize = 0;
    private int columnCount = 0;

    /**
     * Fixed at 1, so onCreate builds a grid and adds the spacing decoration; the switch there
     * still handles 0 as a list.
     */
    private int layoutType = 1; // 0 = list, 1 = grid
 
    private int pendingIndex = -1;
  
	    /** Shows a confirmation once the wallpaper has changed */
    private final class WallpaperReceiver extends BroadcastReceiver {
        /**
         * Runs for every wallpaper change broadcast, but toasts only while a direct set started
         * here is pending, then clears the flag so later changes stay silent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperSetInProgress) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetInProgress = false;
            }
        }
    }

	   /**
	    * Two routes, both gated by wallpaperEnabled: before Gingerbread without set-as support the
	    * asset is written straight to the wallpaper; otherwise it is exported and handed to apps
	    * that accept ACTION_ATTACH_DATA.
	    */
	   private void setPhotoAs(int pic_position) {
       			if (wallpaperEnabled) {

        		// The flag is raised before setStream so the WALLPAPER_CHANGED broadcast produces
        		// the success toast, and lowered again if the stream cannot be opened or set.
        		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsSetAs()){
			    String path = getImagePath(pic_position);
			    if (path != "") {
				    try {
				        wallpaperSetInProgress = true;
				        // try-with-resources closes the asset stream whether setStream succeeds or
				        // throws.
				        try (InputStream stream = getResources().getAssets().open(path)) {
				            WallpaperManager.getInstance(this).setStream(stream);
				        }
				        getActivityTitleForAnalytics();
				        // Two events are logged, one labelled with the asset path and one without
				        // a label.
				        Analytics.trackEvent("Photo", "Set as wallpaper", path);
				        Analytics.trackEvent("Photo", "Set as wallpaper");
				    } catch (IOException e) {
				        wallpaperSetInProgress = false;
				        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				    }
			    }
			    // Returns so the chooser route below never runs on these builds.
			    return;    		
	    		}
    	
            	if (wallpaperEnabled) {
                	String path = getImagePath(pic_position);
                	if (path != "") {
                    	// wallpaperEnabled is true at this point, so the exported copy is named
                    	// "wallpaper" plus the original extension.
                    	Uri fileUri = exportToPictures(pic_position, wallpaperEnabled);

            			// Get a path for the image
            			File image = new File(fileUri.getPath());
            			// This absolute path is matched against the MediaStore DATA column to find
            			// a row for the copied file.
            			String imagePath = image.getAbsolutePath();

            			Uri uri = null;
  						// If a row exists, its _ID is appended to the images URI, so id 42 gives
  						// EXTERNAL_CONTENT_URI followed by "/42". If not, and the copy exists on
  						// disk, a new row holding only DATA is inserted and its URI used.
  						Cursor cursor = getContentResolver().query(
            					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            					new String[] { MediaStore.Images.Media._ID },
            					MediaStore.Images.Media.DATA + "=? ",
            					new String[] { imagePath}, null);
            			if (cursor != null && cursor.moveToFirst()) {
            				int id = cursor.getInt(cursor
            						.getColumnIndex(MediaStore.MediaColumns._ID));
            				uri = Uri.withAppendedPath(
            						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String
            								.valueOf(id));
            			} else if (image.exists()) {
            				ContentValues values = new ContentValues();
            				values.put(MediaStore.Images.Media.DATA, imagePath);
            				uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            						values);
            			}
            			// The cursor is closed once, after both branches, whichever one produced
            			// the URI.
            			if (cursor != null) {
            				cursor.close();
            			}

            			// uri stays null when no row was found and the copied file is missing, and
            			// then nothing is launched.
            			if (uri != null) {

                        	Intent wallIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                        	wallIntent.setDataAndType(uri, "image/*");
                        	wallIntent.putExtra("mimeType", "image/*");
                        	wallIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                            
                        	// Create chooser to select system-provided dialog
                        	Intent chooser = Intent.createChooser(wallIntent, getString(R.string.set_as_chooser_title));
                        	chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                      		

                        	getActivityTitleForAnalytics();
                        	Analytics.trackEvent("Photo", "Set picture as", path);
                        	Analytics.trackEvent("Photo", "Set picture as");
                            // If no activity can handle the chooser, the system wallpaper picker
                            // is tried next, and failing that the asset is set directly as on
                            // older builds.
                            try {
                          	startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                            	if (WallpaperHelper.hasWallpaperPicker()) {
                                		WallpaperHelper.openWallpaperPicker(this);
                            	} else {
                                	try {
                                		if (path != "") {
                                			try {
                                    				// Same direct route as the pre-Gingerbread branch,
                                    				// with success reported through WallpaperReceiver
                                    				// and failure by a toast.
                                    				wallpaperSetInProgress = true;
                                    				try (InputStream stream = getResources().getAssets().open(path)) {
                                    					WallpaperManager.getInstance(this).setStream(stream);						 
                                    				}
                                    				getActivityTitleForAnalytics();
                                    				Analytics.trackEvent("Photo", "Set as wallpaper", path);
                                    				Analytics.trackEvent("Photo", "Set as wallpaper");
                                			} catch (IOException e2) {
                                    				wallpaperSetInProgress = false;
                                    				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                			}
                            			}
                                	} catch (NullPointerException npe) {
                                    		// Ignore
                                	}
                            	}
                            }                       
                    	}
                	}
                }
            }
        }

    /** Handles the wallpaper and share entries of the photo context menu */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // PhotoViewHolder uses the adapter position as the item id and the action as the group id,
        // so -1, the no-position value of getAdapterPosition, is passed to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1: {
                    if (wallpaperEnabled) {
                        // Request code 2 matches case 2 in onRequestPermissionsResult; the
                        // position is saved here because that callback carries no menu item.
                        permissionRequestCode = 2; // wallpaper permission
                        selectedPosition = position;
                        // Check for write permission for all API levels
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // The rationale dialog appears when the user has denied before; OK
                            // repeats the request, while Cancel drops the action without setting
                            // anything.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Show a rationale for requesting permission
                                String rationale = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Request the permission
                                                ActivityCompat.requestPermissions(Gallery56690.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                };
                                AlertDialog dialog = new AlertDialog.Builder(this)
                                        .setMessage(rationale)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create();
                                dialog.show();
                            } else {
                                // Just ask for the permission
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            }
                            // The menu item still counts as handled; the action continues only if
                            // the permission result grants access.
                            break;
                        } else {
                            // Permission already granted, so the action runs at once with the
                            // position just saved.
                            setPhotoAs(selectedPosition);
                        }
                    }
                    break;
                }
                // onCreateContextMenu adds only groups 1 and 3, so group 2 is consumed with no
                // action.
                case 2: {
                    break;
                }
                case 3: {
                    if (shareEnabled) {
                        Intent picIntent = null;
                        // Shares a content URI built from the provider authority and the asset
                        // path rather than a copied file, typed image/jpeg whatever the extension.
                        // An empty path clears the intent so nothing starts.
                        if (shareEnabled) {
                            picIntent = new Intent(Intent.ACTION_SEND);
                            picIntent.setType("image/jpeg");
                            String path = getImagePath(position);
                            if (path != "") {
                                 // The asset path follows the authority, so an entry "x.jpg"
                                 // yields the provider URI ending in
                                 // "Gallery56690/gallery_451551_492409_56690/x.jpg".
                                 picIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + path));
                                picIntent = Intent.createChooser(picIntent, getString(R.string.share_using));
                            } else {
                                picIntent = null;
                            }
                        }
                        if (picIntent != null) {
                            startActivity(picIntent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Returning true stops the menu event from reaching other handlers.
            return true;
        }
    }
 
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Register for the wallpaper setting event
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registration here must stay paired with the unregister in onDestroy; unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        registerReceiver(wallpaperReceiver, intentFilter);
      
        // Set the app theme only if it hasn't been set yet
        if (appTheme == -1) {
            // Loads the theme only while appTheme still holds its unset value of -1.
            appTheme = AppSettings.getAppTheme(this);
        }
         setToolbarTitle(R.string.Gallery56690_activity_title);
        
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // A first size is a third of the shorter side. Portrait 1080x1920: min(360, 640) is
            // 360 and columnCount is 1080/360, or 3.
            thumbnailSize = Math.min(display.getWidth()/3, display.getHeight()/3);
            columnCount = display.getWidth()/thumbnailSize;
            // Rounds the column count up when the width does not divide evenly. Landscape
            // 1920x1080: 1920/360 is 5 in integer math but 5.33 as a double, so 6 columns.
            if (columnCount < (double)display.getWidth() / thumbnailSize) {
                    columnCount++;
            }
            // Shrinks the thumbnail so the columns fill the width exactly: 1920/6 gives 320 in
            // landscape, while portrait stays 1080/3, or 360.
            thumbnailSize = display.getWidth()/columnCount;
            // Item changes do not alter the RecyclerView's own size, so it can skip a full
            // relayout when the data changes.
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
             	}
            recyclerView.setLayoutManager(layoutManager);
            // The adapter gets the final thumbnail size and this activity as the click listener
            // that opens the content screen.
            adapter = new PhotoAdapter(this, thumbnailSize, this);
               
        	if (layoutType == 1) {
        		// Spacing is added only in grid mode, matching the GridLayoutManager chosen above.
        		recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
        	}
        
            recyclerView.setAdapter(adapter);

        }

        
        // Configure the ads for this activity
        findViewById(R.id.contentAdLayout);
        // Ads are loaded once the layout exists and again in onDelayedAdLoad.
        AdManager.loadAds();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        return result;
    }
 
	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Configure the ads for this activity
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }


    /** Callback for when the activity is terminated */
    @Override
    public void onDestroy() {   
        // Unregisters the receiver registered in onCreate, after the base teardown.
        super.onDestroy();
     
        // Unregister for the wallpaper setting event
        unregisterReceiver(wallpaperReceiver);
    }   

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = super.onOptionsItemSelected(item);
       
        return result;

   }

    /** Callback when the activity is paused */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /** Handle a permissions request response */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Case 2 resumes the wallpaper action with the position saved before the request. A denial
        // or an empty result, as when the request is interrupted, does nothing.
        switch (requestCode) {
            case 2: {
                // If request is granted, do the job
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setPhotoAs(selectedPosition);
                }
                break;
            }
            default: {
                // Other request codes are left to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
   }
  
    /** Callback when the activity is resumed */   
    @Override
    protected void onResume() {   
        super.onResume();
   }

    /** Callback for when the activity is started */
    @Override
    protected void onStart() {    
        super.onStart();
 
    }
  
    /** Callback for when the activity is stopped */
    @Override
    protected void onStop() {
        super.onStop();
   }

    /**
     * Adapter for the photo thumbnail grid
     */
    public final static class PhotoAdapter extends RecyclerView.Adapter {
        /** A reference to the ImageCache loaded by this activity */
        private ImageCache imageCache = null;

        /** LayoutInflater instantiated from the activity context */
        private final LayoutInflater inflater;

        /** The photo file list */
        String[] photoFiles;

        /** The resources reference used to retrieve the photo file names */
        Resources resources;

        /** The resource ID containing the desired image files */
        int fileListResId = R.array.Gallery56690_photo_index_files;

        private PhotoClickListener clickListener;

        private int thumbSize;

        /**
         * PhotoAdapter constructor
         *
         * @param context The activity context
         */
        public PhotoAdapter(Context context, int thumb_size, PhotoClickListener pClickListener) {
            // Reads the thumbnail file list once; its length becomes the item count, and the image
            // cache instance is obtained from the context.
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            this.resources = context.getResources();
            photoFiles = resources.getStringArray(fileListResId);
            thumbSize = thumb_size;
            clickListener = pClickListener;
        }

        @Override
        public int getItemCount() {
            // Return the number of photos available to view
            return photoFiles.length;
        }

         @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
            if (viewHolder != null && viewHolder.thumbnail != null) {
                // The view gets the path as its tag before loading. When the cache already holds
                // the drawable it is shown at once and the tag cleared; otherwise the task is
                // passed to the cache.
                String path = "Gallery56690/gallery_451551_492409_56690/" + photoFiles[position];
                    ImageLoadTask task = new ImageLoadTask(viewHolder.thumbnail, path);
                    viewHolder.thumbnail.setTag(path);
                    BitmapDrawable bitmap = imageCache.loadDrawable(path, task);
                    if (bitmap != null) {
                        viewHolder.thumbnail.setImageDrawable(bitmap);
                        viewHolder.thumbnail.setTag(null);
                    }
                }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated without attaching, since RecyclerView adds the row view itself.
            View layout = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.index_grid_entry, viewGroup, false);
            PhotoViewHolder viewHolder = new PhotoViewHolder(layout, thumbSize, clickListener);
            return viewHolder;
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener{
            ImageView thumbnail = null;
            private PhotoClickListener clickListener;

            public PhotoViewHolder(View itemView, int thumb_size, PhotoClickListener pClickListener) {
                super(itemView);
                clickListener = pClickListener;

                // Get notified of clicks on this photo
                itemView.setOnClickListener(this);

                // With both actions disabled no context menu listener is set, so a long press
                // shows no menu from this holder.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = itemView.findViewById(R.id.thumbnail);

                if (thumbnail != null) {
                    // Forces a square thumbnail of thumb_size on each side, for example 360 by 360
                    // for the portrait case computed in onCreate.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumb_size, thumb_size);
                    thumbnail.setLayoutParams(params);
                }
            }
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // getAdapterPosition returns -1 when the holder no longer has a position, and
                    // that value is passed to the listener unchanged.
                    int position = getAdapterPosition();
                    clickListener.onPhotoClick(position);
                }
            }
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position becomes the item id, and groups 1 and 3 match the wallpaper and
                // share cases in onContextItemSelected.
                int itemIndex = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, itemIndex, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, itemIndex, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

	/**
	 * Resolves the content activity class by name at run time, so if it cannot be found the
	 * ClassNotFoundException is swallowed and the tap does nothing. CLEAR_TOP and the
	 * index_position extra tell the content screen which photo to show.
	 */
	@Override
	public void onPhotoClick(int position) {
        // Open the content activity at the clicked position
        try {
            // Create class reference
            Class<?> contentClass = Class.forName("com.prilezo.gallery.Gallery56690_Content");

            // Launch the target class
            Intent intent = new Intent(Gallery56690.this, contentClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            ActivityLauncher.launch(Gallery56690.this, intent);
        }
        catch( ClassNotFoundException e )
        { }
	}

}
