package com.sellalia.zhdc.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mszq.sjqqb.R;

/**
 * Horizontal scroller of the combination order tables. It follows a partner on the same side 1:1
 * (label bar and rows), reports each scroll to one listener, and can hold the table's label bar.
 */
public class ZhdcMLinkageHScrollView extends HorizontalScrollView {

    public interface OnScrollViewListener {
        void onScrollChanged(HorizontalScrollView scrollView, int x, int y);
    }

    private OnScrollViewListener listener;
    private HorizontalScrollView partner;

    public ZhdcMLinkageHScrollView(Context context) {
        super(context);
    }

    public ZhdcMLinkageHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollViewListener(OnScrollViewListener listener) {
        this.listener = listener;
    }

    /** The view that scrolls with this one to the same position. */
    public void setHorizontalScrollView(HorizontalScrollView partner) {
        this.partner = partner;
    }

    /** Shows the labels left to right, one column each, as the rows of the right-hand tables. */
    public void setLabelBar(String[] labels) {
        showLabels(labels, false);
    }

    /** Shows the labels right to left: the mirrored label bar of the left-hand table. */
    public void setMirroredLabelBar(String[] labels) {
        showLabels(labels, true);
    }

    private void showLabels(String[] labels, boolean mirrored) {
        LinearLayout bar = (LinearLayout) getChildAt(0);
        if (bar == null) {
            bar = new LinearLayout(getContext());
            addView(bar);
        }
        bar.removeAllViews();
        int width = getResources().getDimensionPixelSize(R.dimen.zhdc_column_width);
        for (int i = 0; i < labels.length; i++) {
            TextView label = new TextView(getContext());
            label.setText(labels[mirrored ? labels.length - 1 - i : i]);
            label.setGravity(Gravity.CENTER);
            label.setTextColor(getResources().getColor(R.color.zhdc_label_text));
            bar.addView(label, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (partner != null && partner.getScrollX() != l) {
            partner.scrollTo(l, t);
        }
        if (listener != null) {
            listener.onScrollChanged(this, l, t);
        }
    }
}
