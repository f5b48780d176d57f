package com.prilezo.gallery;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/** Spaces a grid's cells: each cell gets half the spacing on every side. */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpacing;

    /** @param spacing the space between two cells, in dp */
    public GridSpacingDecoration(Context context, float spacing) {
        // Converted to pixels and halved, so two neighbouring cells add up to the full spacing: 8
        // dp at density 2 is 16 px, 8 px per side. The grid's outer edges get only the half.
        halfSpacing = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing,
                context.getResources().getDisplayMetrics()) / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
