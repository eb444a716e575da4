/*
 * Fills a ten-row order-depth list with fixed labels and placeholder dashes, for when there are no
 * figures to show.
 */
package com.sellalia.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mszq.sjqqb.R;

/**
 * The five-level depth with no quote: ten labelled rows, price and volume "----".
 */
public class EmptyListAdapter extends BaseAdapter {
    /**
     * Sell levels 5 to 1 come first, then buy levels 1 to 5, so position 4 is 卖1 and position 5 is
     * 买1.
     */
    private static final String[] LABELS = {"卖5", "卖4", "卖3", "卖2", "卖1", "买1", "买2", "买3", "买4", "买5"};
    private final Context context;

    public EmptyListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return LABELS.length;
    }

    @Override
    public Object getItem(int position) {
        return LABELS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; all three texts are set every time, so no earlier
        // value survives.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.ql_item_subject_lst_new, parent, false);
        ((TextView) row.findViewById(R.id.tv_item_sub_sell)).setText(LABELS[position]);
        ((TextView) row.findViewById(R.id.tv_item_sub_num)).setText("----");
        ((TextView) row.findViewById(R.id.tv_item_sub_dj)).setText("----");
        return row;
    }
}
