package com.prilezo.gallery;

/** Told which photo of a grid was tapped. */
public interface PhotoClickListener {
    /**
     * position is the tapped cell's adapter position, counted from 0.
     */
    void onPhotoClick(int position);
}
