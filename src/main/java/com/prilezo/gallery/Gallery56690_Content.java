package com.prilezo.gallery;

/** The photo viewer of Gallery56690: Gallery56684's viewer with this gallery's photos and title. */
public class Gallery56690_Content extends Gallery56684_Content {
	public Gallery56690_Content() {
		// The asset folder is relative to the assets root and ends in a slash, so a file name is
		// appended to it directly.
		super(R.array.Gallery56690_photo_files, R.array.Gallery56690_photo_titles,
				R.array.Gallery56690_photo_captions, "Gallery56690/gallery_451551_492409_56690/",
				R.string.Gallery56690_activity_title);
	}
}
