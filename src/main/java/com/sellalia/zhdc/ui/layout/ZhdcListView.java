package com.sellalia.zhdc.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list as tall as all its rows: the combination order tables sit side by side in one vertical
 * ScrollView, so that their rows scroll up and down together.
 */
public class ZhdcListView extends ListView {

    public ZhdcListView(Context context) {
        super(context);
    }

    public ZhdcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
