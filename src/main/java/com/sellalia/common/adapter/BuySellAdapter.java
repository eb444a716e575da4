/*
 * Base ListView adapter that inflates one layout for each new row, reuses recycled rows through
 * the ViewHolder stored in their tag, and leaves filling each row to the subclass's convert.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over one row layout: getView keeps a ViewHolder per row and hands each item to convert.
 */
public abstract class BuySellAdapter<T> extends BaseAdapter {
    protected final Context context;
    private final int layoutId;
    /**
     * The caller's list itself, not a copy: changes the caller makes to it show after
     * notifyDataSetChanged.
     */
    protected List<T> data;

    public BuySellAdapter(Context context, int layoutId, List<T> data) {
        this.context = context;
        this.layoutId = layoutId;
        this.data = data;
    }

    public abstract void convert(ViewHolder holder, T item);

    @Override
    public int getCount() {
        // A null list counts as empty.
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
        } else {
            // A recycled row carries the ViewHolder that its constructor put in the tag, so its
            // views are not looked up again; convertView must therefore be a row made by this
            // adapter.
            holder = (ViewHolder) convertView.getTag();
        }
        holder.setPosition(position);
        convert(holder, getItem(position));
        return holder.getItemView();
    }
}
