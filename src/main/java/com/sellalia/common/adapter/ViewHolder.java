/*
 * Ties a row view to a cache of its child views by id, and stores itself in the row's tag so an
 * adapter can get it back from a recycled view.
 */
package com.sellalia.common.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * Keeps the views of one list row, found once, and the row's position.
 */
public class ViewHolder {
    private final View itemView;
    private final SparseArray<View> views = new SparseArray<>();
    private int position;

    public ViewHolder(View itemView) {
        this.itemView = itemView;
        // BuySellAdapter.getView reads this tag back from a recycled row; replacing the tag
        // elsewhere breaks that cast.
        itemView.setTag(this);
    }

    public View getItemView() {
        return itemView;
    }

    /**
     * Looks up each id in the row once and then serves it from the SparseArray.
     */
    public View findView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    /**
     * The id must name a TextView, or the cast throws ClassCastException.
     */
    public ViewHolder setText(int viewId, CharSequence text) {
        ((TextView) findView(viewId)).setText(text);
        return this;
    }

    public ViewHolder setTextColor(int viewId, int color) {
        ((TextView) findView(viewId)).setTextColor(color);
        return this;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Package-private: BuySellAdapter sets it before convert runs.
     */
    void setPosition(int position) {
        this.position = position;
    }
}
