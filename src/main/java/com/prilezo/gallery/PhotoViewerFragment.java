/*
 * newInstance stores the photo's path, title, caption and caption state in the arguments Bundle.
 * The ImageCache is passed in a plain field. onCreateView shows the cached image when there is
 * one; otherwise an ImageLoadTask fills the view later. After the view is built, the caption
 * follows the CAPTION_VISIBLE argument. setCaptionVisible writes that argument and showCaption
 * reads it, so it holds the caption state whether or not the view exists.
 */
package com.prilezo.gallery;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

/** One page of a viewer: a photo with its title and caption. */
public class PhotoViewerFragment extends Fragment {
    private static final String ASSET_PATH = "asset_path";
    private static final String TITLE = "title";
    private static final String CAPTION = "caption";
    private static final String CAPTION_VISIBLE = "caption_visible";

    /**
     * Not kept in the arguments, so it is null when the fragment is recreated through its
     * no-argument constructor; onCreateView fetches it again in that case.
     */
    private ImageCache imageCache;
    /**
     * Set only while the view exists; setCaptionVisible uses null here to tell that there is no
     * view yet.
     */
    private TextView captionView;

    public static PhotoViewerFragment newInstance(String assetPath, String title, String caption,
                                                  boolean captionsVisible, ImageCache cache) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putString(ASSET_PATH, assetPath);
        args.putString(TITLE, title);
        args.putString(CAPTION, caption);
        args.putBoolean(CAPTION_VISIBLE, captionsVisible);
        fragment.setArguments(args);
        fragment.imageCache = cache;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_viewer, container, false);
        Bundle args = getArguments();
        String assetPath = args.getString(ASSET_PATH);
        // Covers a fragment built without newInstance, as on recreation, by taking the
        // process-wide cache.
        if (imageCache == null) {
            imageCache = ImageCache.getInstance(getActivity());
        }

        ImageView photo = view.findViewById(R.id.photo);
        // The tag must be set before the task can start, since onPostExecute shows the image only
        // while the tag still equals the path.
        photo.setTag(assetPath);
        BitmapDrawable drawable = imageCache.loadDrawable(assetPath, new ImageLoadTask(photo, assetPath));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            // On a cache hit loadDrawable starts no task; clearing the tag means no load finishing
            // for this view will replace the image.
            photo.setTag(null);
        }
        // The long press on the photo opens its screen's context menu.
        getActivity().registerForContextMenu(photo);

        ((TextView) view.findViewById(R.id.title)).setText(args.getString(TITLE));
        captionView = view.findViewById(R.id.caption);
        captionView.setText(args.getString(CAPTION));
        // The first showing is never animated; the state comes from newInstance or from an earlier
        // setCaptionVisible.
        showCaption(false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view means a later setCaptionVisible only stores the state in the
        // arguments.
        captionView = null;
    }

    /** Shows or hides the caption; before the view exists, the state is kept for it. */
    public void setCaptionVisible(boolean visible, boolean animate) {
        // The arguments Bundle is the one place the state lives, so it outlives the view.
        getArguments().putBoolean(CAPTION_VISIBLE, visible);
        if (captionView != null) {
            showCaption(animate);
        }
    }

    private void showCaption(boolean animate) {
        boolean visible = getArguments().getBoolean(CAPTION_VISIBLE);
        // Animates only on a real change: asked to be visible while the view is GONE gives
        // fade_in, and visible while already visible gives none.
        if (animate && visible != (captionView.getVisibility() == View.VISIBLE)) {
            captionView.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    visible ? android.R.anim.fade_in : android.R.anim.fade_out));
        }
        // GONE rather than INVISIBLE, so a hidden caption takes no room in the layout.
        captionView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
