/*
 * Displays the photos bundled as asset files under Gallery56703/ and the folder in folderName as a
 * grid or list of square thumbnails, and acts on taps and long-presses. A tap starts the content
 * activity with the tapped index, while the context menu offers setting the photo as wallpaper and
 * sharing it. Setting a wallpaper first needs the external-storage write permission; setPhotoAs
 * then either streams the asset straight into WallpaperManager or exports a copy to the public
 * Pictures folder, registers it with MediaStore and offers an ATTACH_DATA chooser. A receiver
 * registered in onCreate and unregistered in onDestroy shows a success toast when the
 * wallpaper-changed broadcast arrives while wallpaperPending is set.
 */
package com.prilezo.gallery;

import android.Manifest;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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
 * Photo index activity.
 * Shows small versions of the images stored as asset files in this APK
 * in a RecyclerView grid; a list layout can be selected as well.
 */
public class Gallery56703 extends AndromoActivity implements PhotoClickListener {
    static final  String folderName = "gallery_451551_492409_56703";
        
	
	// Set while a wallpaper install is pending. Wallpaper install is async and
	// we show a Toast notification when we receive the broadcast that there is
	// a new wallpaper.
    // TODO: this only works for one pending request -- keep this in mind if the user clicks
    // a second wallpaper menu item before the first wallpaper has been set
    private boolean wallpaperPending = false;
    /**
     * Created with the activity and registered for ACTION_WALLPAPER_CHANGED in onCreate; onDestroy
     * unregisters it, so the two calls must stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * Static, so it is evaluated once when the class loads and is shared by the activity and the
     * static ThumbnailHolder, which reads it to decide whether to offer the wallpaper menu entry.
     */
    private static boolean canSetWallpaper = !DeviceCapabilities.isWallpaperUnsupported();
        
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Wallpaper changes made by anything else also broadcast; only a change that arrives
			// while this activity has a request pending gets the toast, and the flag is cleared so
			// a later change does not repeat it.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, 
						Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

    private Uri exportPhotoUri(int position, boolean wallpaper) {
    	Uri u = null;
    	
    	String assetName = getPhotoPath(position);
    	
    	if (assetName != "") {
	    	Uri src = Uri.parse(assetName);
	
	    	if (src != null) {
	    		File dstFile = null;

	    		// Asset files are copied under the name of their last path segment;
	    		// this depends on every asset filename having an extension.
	    		String fileName = src.getLastPathSegment();
	    		// The extension includes the dot, e.g. "photo.png" gives ".png", and a name
	    		// without a dot gives "".
	    		String fileExtension = fileName.lastIndexOf(".") < 0 ? "" : fileName.substring(fileName.lastIndexOf("."));

	    		// For wallpapers the base name is replaced but the asset's extension is kept, so
	    		// "photo.png" is exported as "wallpaper.png"; non-wallpaper exports keep
	    		// "photo.png".
	    		if (wallpaper) {
	    			// A more appropriate name for wallpaper images. 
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
				
				File dstDir;
				// getExternalStoragePublicDirectory only exists from API 8, so older devices build
				// the same Pictures subfolder by hand from the external storage root.
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
					dstDir = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES),File.separator + "Bhagavad Gita Gallery");
				} else {
					dstDir = new File(Environment.getExternalStorageDirectory() + 
							File.separator + "Pictures" + File.separator + "Bhagavad Gita Gallery");
				}
				if(!dstDir.exists()) {
					dstDir.mkdirs();
				}
	    		
	    		String dstFileUri = dstDir == null ? null : dstDir.getAbsolutePath();
	    		
	    		if (dstFileUri != null) {
	    			dstFileUri = buildUniqueFileUri(dstFileUri, fileName, fileExtension);
	    		}
	    		
	    		if (dstFileUri != null) {
	    			u = Uri.parse(dstFileUri);
	    			if (u != null) {
	    				dstFile = new File(u.getPath());
	    			}
	    		}
	    		
	    		// Write our asset to dstFile
	    		if (dstFile != null) {
	    			try {
						// The asset is opened through a file descriptor and copied byte for byte,
						// so the exported image is identical to the bundled one.
						copyAssetToFile(getResources().getAssets().openFd(assetName), dstFile);
						// Let's scan our new image file to force a refresh in the 
						// MediaStore content provider
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, u));
					} catch (IOException e) {
						e.printStackTrace();
						// Removes the partially written copy so a truncated image is not left
						// behind or counted as taken by the next buildUniqueFileUri call.
						dstFile.delete();
					}
	    		}
	    	}
    	}
    	
    	return u;
    }
    
    private static String buildUniqueFileUri(String baseDirPath, String baseFileName, String fileExtension) {
    	String ret = null;
    	
    	String fileName = baseFileName + fileExtension;
    	File baseDir = new File(baseDirPath);
    	File f = new File(baseDir, fileName);
    	
    	int i = 0;
    	while (f.exists()) {
    		i++;
    		
    		fileName = baseFileName + i + fileExtension;
    		f = new File(baseDir, fileName);
    	}
    	
    	ret = "file://" + baseDirPath + File.separator + fileName;
    	
    	return ret;
    }
    
    /**
     * Streams the asset into dstFile through buffered streams and closes both on every path.
     * Errors are printed and rethrown so the caller can delete the incomplete file.
     */
    private static void copyAssetToFile(AssetFileDescriptor fileDesc, File dstFile) throws IOException {
		OutputStream os = null;
		InputStream is = null;
		
		try {
			int bufferSize = 8 * 1024;
			byte[] buffer = new byte[bufferSize];
			
			is = new BufferedInputStream(fileDesc.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(dstFile));
			
			// Copy the file
			int copiedBytes;
			// read returns -1 at end of stream; only the bytes actually read are written, so the
			// last, shorter chunk is not padded.
			while ((copiedBytes = is.read(buffer)) != -1) {
				os.write(buffer, 0, copiedBytes);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The input is closed before the output; an IOException from either close is rethrown
			// like a copy error.
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}

		
	}

	/**
	 * Maps a list position to its full-size asset path using the photo_files array, while
	 * thumbnails come from the photo_index_files array. Both arrays are indexed by the same
	 * adapter position, so they must have the same order and length. An empty entry yields the
	 * empty literal, which callers skip.
	 */
	private String getPhotoPath(int position) {

    	String photoPath = "";
    	
    	Resources res = getResources();
    	String[] photoFiles = res.getStringArray(R.array.Gallery56703_photo_files);

    	if (!photoFiles[position].isEmpty()) {
    		photoPath = "Gallery56703/" + folderName + "/" + photoFiles[position];
    	}
    	
    	return photoPath;
    }

    
    
    
    /**
     * Chooses between two ways of applying the photo. Devices below Gingerbread without set-as
     * support stream the asset directly into WallpaperManager. All other devices export a copy,
     * obtain a MediaStore content URI for it and offer a chooser of set-as targets.
     */
    private void setPhotoAs(int position) {
    	if (canSetWallpaper) {
    		// Direct path: no file is exported; wallpaperPending is raised before setStream so the
    		// resulting broadcast is recognised, and reset if the asset cannot be read.
    		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsSetAs()) {
    			
    			String assetName = getPhotoPath(position);
    	    	if (assetName != "") {
        			try {   		
    	                wallpaperPending = true;
        		    	try (InputStream is = getResources().getAssets().open(assetName)) {
    	                	WallpaperManager.getInstance(this).setStream(is);
        		    	}
    	    			
    	    			getActivityTitleForAnalytics();
    	    			Analytics.trackEvent("Photo", "Set as wallpaper", assetName);
    	    	        Analytics.trackEvent("Photo", "Set as wallpaper");
    	            } catch (IOException e) {
    	                wallpaperPending = false;
    	                Toast.makeText(Gallery56703.this, R.string.failed_to_set_wallpaper, 
    	                        Toast.LENGTH_LONG).show();
    	            }
    	    	}
    		} else {
    		
	    		if (canSetWallpaper) {
		    		String assetName = getPhotoPath(position);
		    	
		        	if (assetName != "") {
		
		        		// canSetWallpaper is always true inside this branch, so the export is
		        		// named "wallpaper" plus the asset's extension.
		        		Uri exportedFile = exportPhotoUri(position, canSetWallpaper);
		        		File f = new File(exportedFile.getPath());

		        		String filePath = f.getAbsolutePath();

		            	ContentResolver cr = getContentResolver();
		            	Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
		            			new String[] {android.provider.MediaStore.Images.Media._ID },
		            			android.provider.MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);

		            	Uri contentUri = null ;
		             	if ( cursor != null && cursor.moveToFirst() ) {
		            	    int id = cursor.getInt( cursor.getColumnIndex( MediaStore.Images.Media._ID) );
		            	    Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		            	    // Example: a matching row with _ID 42 gives EXTERNAL_CONTENT_URI with
		            	    // "/42" appended.
		            	    contentUri = Uri.withAppendedPath( baseUri, "" + id );
		            	} else if (f.exists()) {
		                     // If the scanner has not indexed the new file yet, a row is inserted
		                     // by hand with just its path so a content URI exists right away.
		                     ContentValues values = new ContentValues();
		                     values.put(MediaStore.Images.Media.DATA, filePath);
		                     contentUri = getContentResolver().insert(
		                             MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		            	}
		            	if (cursor != null) {
		            		cursor.close();
		            	}

		            	if (contentUri != null) {
			            	Intent i = new Intent(Intent.ACTION_ATTACH_DATA);
			            	i.setDataAndType(contentUri, "image/*");
			            	i.putExtra("mimeType", "image/*");
			            	
			            	// Read and write grants let the chosen target app open the MediaStore
			            	// image through this intent.
			            	i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			                i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		            		
			                Intent chooser = Intent.createChooser(i, getString(R.string.set_as_chooser_title));
			                // NEW_TASK lets the chooser's target start in its own task.
			                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			                
			
			    			getActivityTitleForAnalytics();
			    			Analytics.trackEvent("Photo", "Set picture as", assetName);
			    	        Analytics.trackEvent("Photo", "Set picture as");
			
			    	        try {
			    	        	startActivity(chooser);
			                } catch (android.content.ActivityNotFoundException exc) {
			                	if(WallpaperHelper.hasWallpaperPicker()) {
			                    	WallpaperHelper.openWallpaperPicker(this);
			                    } else {
			                    	// No "set as" target: set the wallpaper directly
			                    	try {
			                    		if (assetName != "") {
			                    			try {
			                    				wallpaperPending = true;
			                    				try (InputStream is = getResources().getAssets().open(assetName)) {
			                    					WallpaperManager.getInstance(this).setStream(is);
			                    				}

			                    				getActivityTitleForAnalytics();
			                    				Analytics.trackEvent("Photo", "Set as wallpaper", assetName);
			                    				Analytics.trackEvent("Photo", "Set as wallpaper");
			                    			} catch (IOException e) {
			                    				wallpaperPending = false;
			                    				Toast.makeText(Gallery56703.this, R.string.failed_to_set_wallpaper, 
			                    						Toast.LENGTH_LONG).show();
			                    			}
			                    		}
			                    	} catch (NullPointerException e) {
			                    	}
			                    }
			                }
		            	}
		        	}
	    		}		
    		}	    	
       	}
	}
            
    @Override
    public final void onPhotoClick(int selectedItem) {
		try {
			// The content activity is looked up by class name at run time; if that class cannot be
			// loaded, the tap does nothing. CLEAR_TOP reuses an instance already on the stack, and
			// index_position carries the tapped adapter position.
			Class<?> c = Class.forName("com.prilezo.gallery.Gallery56703_Content");

			Intent i = new Intent(this, c);
			
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("index_position", selectedItem);
    		
    		ActivityLauncher.launch(this, i);
		} catch (ClassNotFoundException e) {
		}
	}

        
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Gallery56703_activity_title);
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
    public String[] getParentClassNamesArray()     {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected boolean isDetailActivity() {
 		return false;
 	}

    @Override
    protected boolean isParentReachable()     {
        return navigationHelper.isParentReachable(this, "material"); 
    }

    @Override
    protected boolean isToolbarEnabled()     {
        return true;
    }

    @Override
    public void onBackPressed()     {
    	super.onBackPressed();
    }
 
    private int selectedPosition;
    
    /**
     * Carried into the permission dialog listener so requestPermissions uses the same code that
     * onRequestPermissionsResult checks for.
     */
    int requestCode;
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (canSetWallpaper) {
                    	// The position is stored because the permission request is asynchronous;
                    	// onRequestPermissionsResult reads selectedPosition to resume setPhotoAs
                    	// after the user grants access.
                    	requestCode = 2;
                        selectedPosition = position;

                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {

                            // Asks the user for permission
                            if (ActivityCompat.shouldShowRequestPermissionRationale(
                                    this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE )){
                                // Shows an explanation
                            	String message = getString(R.string.file_save_permission_request);

                                DialogInterface.OnClickListener listener =
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // OK starts the system permission request; Cancel
                                                // leaves the wallpaper request dropped without
                                                // calling setPhotoAs.
                                                switch (which) {
                                                    case Dialog.BUTTON_POSITIVE:
                                                        ActivityCompat.requestPermissions(
                                                                Gallery56703.this,
                                                                new String[] {
                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                requestCode);
                                                        break;
                                                    case Dialog.BUTTON_NEGATIVE:
                                                        return;
                                                }
                                            }
                                        };

                                // Shows an explanation
                                new AlertDialog.Builder(this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create()
                                        .show();

                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }
                        } else {
                            setPhotoAs(selectedPosition);
                        }                    	
                    }
                    break;
                // No menu entry is created with group 2, so this case only keeps such items from
                // reaching the superclass.
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                    	Intent intent = null;
                    	
                    	if (shareEnabled) {
		                       intent = new Intent(Intent.ACTION_SEND);
		                       intent.setType("image/jpeg");
		                
		                       String assetName = getPhotoPath(position);
		                if (assetName != "") {
		                    // Shares the asset without copying it, by naming it through the app's
		                    // FileAssetProvider authority followed by the asset path. An empty
		                    // path leaves intent null, so nothing is started and the item still
		                    // counts as handled.
		                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.prilezo.gallery.provider.FileAssetProvider/" + assetName));
		                    intent = Intent.createChooser(intent, getString(R.string.share_using));
		                } else {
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
        return super.onContextItemSelected(item);
    }
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Registered before any wallpaper request can be made, so the broadcast from setStream
        // cannot arrive unheard.
        IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);
        
        // Set the app theme to its initial state, if necessary
        if (appTheme == -1) {
        	appTheme = AppSettings.getAppTheme(this);
        }
        
		setToolbarTitle(R.string.Gallery56703_activity_title);

    	recyclerView = findViewById(R.id.recycler);
    	if (recyclerView != null) {
    		Display display = ((android.view.WindowManager) 
            		this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // Sizes thumbnails so at least three fit across the shorter screen side, then widens
            // them to fill the width exactly. Example on 1000x1920: min(333, 640) = 333, 1000 /
            // 333 = 3, and since 3 < 3.003 the span becomes 4, giving 1000 / 4 = 250 pixel
            // thumbnails. On 1080x1920 the span stays 3 and thumbnails are 360.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = display.getWidth() / thumbnailSize;
            if (spanCount < (double)display.getWidth() / (double)thumbnailSize) {
            	spanCount++;
            }
            thumbnailSize = display.getWidth() / spanCount;
            
    		recyclerView.setHasFixedSize(true);
    		
        	// layoutType starts as GRID_LAYOUT; any value other than the two known layouts falls
        	// back to a single-column list.
        	switch (layoutType) {
	        	case GRID_LAYOUT:
	        		layoutManager = new GridLayoutManager(this, spanCount);
	        		break;
	        		
	        	case LIST_LAYOUT:
	        		layoutManager = new LinearLayoutManager(this);
	        		break;
	        		
	        	default:
	        		layoutManager = new LinearLayoutManager(this);
        	}
    		recyclerView.setLayoutManager(layoutManager);
    		adapter = new PhotoAdapter(this, thumbnailSize, this);
    		if (layoutType == GRID_LAYOUT) {
    			// Spacing is added only in grid mode, between grid cells.
    			recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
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

    
	@Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();

    	findViewById(R.id.contentAdLayout);
		AdManager.loadAds();
    }
    
    
    @Override
    public void onDestroy()     {
        super.onDestroy();
        
        // Matches the registration in onCreate; without it the activity's receiver would outlive
        // the activity.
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
        // Only code 2, used by both wallpaper permission requests, is handled here; other codes go
        // to the superclass.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setPhotoAs(selectedPosition);
            return;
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
    
    
    /**
     * Binds the photo_index_files entries to square ThumbnailHolder views, one item per array
     * entry. Each item's thumbnail is loaded through the shared ImageCache, and taps and context
     * menus are routed back to the PhotoClickListener passed in. It is static, so it reaches the
     * activity only through that listener and static fields.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
    	private ImageCache imageLoader = null;
	    	
	    Resources resources;
	    String[] photoFiles;
	    int photoArrayId = R.array.Gallery56703_photo_index_files;
	    
	    private final LayoutInflater inflater;
	
		private PhotoClickListener listener;
	    
	    public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
	    	ImageView thumbnail = null;
	    	private PhotoClickListener listener;

	        public ThumbnailHolder(View view, int thumbnailSize, PhotoClickListener listener) {
	            super(view);

	            this.listener = listener;
	            
	            view.setOnClickListener(this);
	            
	            // The context menu is attached only when at least one of its two entries would be
	            // shown, so an empty menu never opens.
	            if(canSetWallpaper || shareEnabled) {
	            		view.setOnCreateContextMenuListener(this);
	            }
	            
	    		thumbnail = view.findViewById(R.id.thumbnail);
	    		
	    		/* Set the thumbnail size! */
                if (thumbnail != null) {
	            	// Square size computed in onCreate, so every cell in the grid has the same
	            	// width and height.
	            	thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
	            }
	        }

	    	@Override
	        public final void onClick(View view) {
	            if (listener != null) {
		            int position = getAdapterPosition();
		            // Reports the holder's current adapter position, which onPhotoClick forwards
		            // as index_position.
		            listener.onPhotoClick(position);
	            }

	        }


			@Override
			public final void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo) {
				int position = getAdapterPosition();
				contextmenu.setHeaderTitle(R.string.photo_context_menu_title);
                if (canSetWallpaper ) {
                    // The group id chooses the action and the item id carries the position, the
                    // two values onContextItemSelected reads back.
                    contextmenu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    contextmenu.add(3, position, 0, R.string.photo_context_menu_share);
                }
			}
	    }
	    
	    
	    private int thumbnailSize;
	    
	    public PhotoAdapter(Context context, int thumbnailSize, PhotoClickListener listener) {
	        inflater = LayoutInflater.from(context);
	        
	    	imageLoader = ImageCache.getInstance(context);
	    	resources = context.getResources();	    	
	    	photoFiles = resources.getStringArray(photoArrayId);
	    	
	    	this.thumbnailSize = thumbnailSize;
	    	this.listener = listener;
	    }

	    @Override
	    public final int getItemCount() {
	        return photoFiles.length;
	    }

	    @Override
	    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
	    	ThumbnailHolder holder = (ThumbnailHolder)viewHolder;
	    	
	    	if (holder != null && holder.thumbnail != null) {
	    		// Built from the thumbnail array, not the full-size photo_files array used by
	    		// getPhotoPath.
	    		String thumbnailPath = "Gallery56703/" + folderName + "/" + photoFiles[position];
	    	
	    		ImageLoadTask currentTask = new ImageLoadTask(holder.thumbnail, thumbnailPath);
	    		holder.thumbnail.setTag(thumbnailPath);
		 		
	    		BitmapDrawable cachedDrawable = imageLoader.loadDrawable(thumbnailPath, currentTask);
	    		// A non-null result is a cache hit and is shown at once; on a miss the image is
	    		// left to currentTask, and a recycled view keeps its previous drawable until then.
	    		if (cachedDrawable != null) {
	    			holder.thumbnail.setImageDrawable(cachedDrawable);
	    			holder.thumbnail.setTag(null); // Prevent future image loader tasks. 
	    		}
	    	}
	    }
	    
	    
	    @Override
	    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    	View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);

	        ThumbnailHolder thumbnailHolder = new ThumbnailHolder(view, thumbnailSize, listener);
	        return thumbnailHolder;
	    }
	}
    
    
    /**
     * Static so the nested adapter's holders can read it; no shown code changes it from true.
     */
    private static boolean shareEnabled = true;
          
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private static final int LIST_LAYOUT = 0;
	private static final int GRID_LAYOUT = 1;	
    
    /**
     * -1 marks "not yet read", so onCreate loads the stored theme from AppSettings only once per
     * instance.
     */
    int appTheme = -1;
    private int lastPosition = -1;
    
	private int thumbnailSize = 0;
	private int spanCount = 0;
    /**
     * Fixed at GRID_LAYOUT in the shown code; onCreate switches on it to choose the layout manager
     * and whether to add spacing.
     */
    private int layoutType = GRID_LAYOUT;
    
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;
    protected RecyclerView recyclerView;
    
	
}
