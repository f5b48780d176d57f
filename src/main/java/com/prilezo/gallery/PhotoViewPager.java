package com.prilezo.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** The viewers' pager. */
public class PhotoViewPager extends ViewPager {
    /** The view the pager acts on; a viewer clears it when a page is selected. */
    public View activeView;

    public PhotoViewPager(Context context) {
        super(context);
    }

    /**
     * This constructor lets the pager be inflated from a layout.
     */
    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
