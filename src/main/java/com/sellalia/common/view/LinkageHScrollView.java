/*
 * Extends HorizontalScrollView only to pass each scroll change, with the view itself and the new
 * and old offsets, to a single listener. Two such views can each set a listener that scrolls the
 * other.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller that reports each scroll to one listener, so a table's header and rows can
 * follow each other.
 */
public class LinkageHScrollView extends HorizontalScrollView {

    public interface OnScrollViewListener {
        void onScrollChanged(LinkageHScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    /**
     * Only one listener is held, so a second setOnScrollViewListener replaces the first.
     */
    private OnScrollViewListener listener;

    public LinkageHScrollView(Context context) {
        super(context);
    }

    public LinkageHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollViewListener(OnScrollViewListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass runs first so the view's own state is updated before the listener reacts.
        // With no listener the scroll is simply not reported.
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
