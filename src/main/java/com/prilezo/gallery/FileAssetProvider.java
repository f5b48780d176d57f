package com.prilezo.gallery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Content provider that serves files from the application's assets, addressed by the URI path. */
public class FileAssetProvider extends ContentProvider{
	private AssetManager assets;

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
        // Every URI is reported as JPEG, whatever the asset actually holds.
        return "image/jpeg";
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
        assets = getContext().getAssets();
		return true;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The size is taken from the asset descriptor's length; it stays 0 when the asset can't be opened.
		long length = 0;

		// The leading slash is stripped so the remainder is a path relative to the assets root,
		// for example "/img/a.jpg" becomes "img/a.jpg".
		String path = uri.getPath().substring(1); // Remove the first slash (/)
		try {
			if(path != null) {
				// openFd fails for assets stored compressed in the package; that error is
				// swallowed below, leaving the length at 0.
				AssetFileDescriptor fd = assets.openFd(path);
				if(fd != null) {
					length = fd.getLength();

					try {
						// Only the length was needed, so the descriptor is closed right away and
						// close errors are ignored.
						fd.close();
					} catch (IOException e) {

					}
				}
			}
		} catch (IOException e) {

		}

		// The size column is only included when a length is known
		String[] columnNames = length != 0 ? new String[] {
				MediaStore.MediaColumns.DISPLAY_NAME,
				MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE,
				MediaStore.MediaColumns.DATA }
            :new String[] {
				MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
				MediaStore.MediaColumns.DATA
        };

		MatrixCursor cursor = new MatrixCursor(columnNames);
		// The row must match the chosen column set in count and order; the display name is also
		// reused as the data value.
		cursor.addRow(length != 0 ? new Object[] {
						uri.getLastPathSegment(), // Display Name
						length, // Size
                        "image/jpeg",
						uri.getLastPathSegment() }
					  : new Object[] {
                        uri.getLastPathSegment(), // Display Name
                        "image/jpeg",
                        uri.getLastPathSegment() } );
		
		return cursor;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * The message is built from the application instance, so it must be available when a file
	 * fails to open.
	 */
	private static String buildFileNotFoundMessage(Uri uri) {
		return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#openTypedAssetFile(android.net.Uri, java.lang.String, android.os.Bundle)
	 */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter,
			Bundle opts) throws FileNotFoundException {
		String path = uri.getPath().substring(1); // Remove the first slash (/)
		if(path == null)
			throw new FileNotFoundException(buildFileNotFoundMessage(uri));
				
		try {
			// The caller owns the returned descriptor and must close it; the mode and type filter
			// are not checked.
			return assets.openFd(path);
		} catch (IOException e) {
			// Read failures are reported as FileNotFoundException, the checked type this method
			// may throw.
			throw new FileNotFoundException(buildFileNotFoundMessage(uri));
		}
	}

    /* (non-Javadoc)
     * @see android.content.ContentProvider#openAssetFile(android.net.Uri, java.lang.String)
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath().substring(1); // Remove the first slash (/)
        if(path == null)
            throw new FileNotFoundException(buildFileNotFoundMessage(uri));

        try {
            return assets.openFd(path);
        } catch (IOException e) {
            throw new FileNotFoundException(buildFileNotFoundMessage(uri));
        }
    }
}
