/*
 * Extends RecyclerView with three constructors that only forward to the base class, so the one
 * added behavior is what runs when the view is detached from its window.
 */
package com.prilezo.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** Recycler view that releases its adapter when it is detached from the window. */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the existing item views while the adapter is set to
        // null.
        swapAdapter(null, true);
    }
}
