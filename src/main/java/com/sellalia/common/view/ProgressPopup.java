/*
 * A full-width popup row with one cell per entry of MINUTES. Each cell's text comes from the
 * ql_login_minutes string with the number filled in. A tap closes the popup and then passes the
 * raw number, such as "15", to the listener. type is only stored for the caller to read.
 */
package com.sellalia.common.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mszq.sjqqb.R;

/**
 * Popup that offers the minutes after which an idle trade login locks; a tap picks one.
 */
public class ProgressPopup extends PopupWindow {
    /**
     * These reach the listener as strings, not integers, so the receiver must parse them.
     */
    private static final String[] MINUTES = {"5", "10", "15", "30", "60"};

    public interface MinuteSelectListener {
        void onMinuteSelected(String minutes);
    }

    /** 1 = stock trade. */
    public final int type;
    private MinuteSelectListener listener;

    public ProgressPopup(Activity activity, int type) {
        super(activity);
        this.type = type;
        LinearLayout row = new LinearLayout(activity);
        row.setBackgroundColor(activity.getResources().getColor(R.color.ql_login_row));
        for (final String minutes : MINUTES) {
            TextView item = new TextView(activity);
            item.setText(activity.getString(R.string.ql_login_minutes, minutes));
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, 30, 0, 30);
            item.setTextColor(activity.getResources().getColor(R.color.ql_login_text));
            item.setOnClickListener(v -> {
                // Dismisses before notifying. Without a listener, a tap just closes the popup.
                dismiss();
                if (listener != null) {
                    listener.onMinuteSelected(minutes);
                }
            });
            row.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        setContentView(row);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable lets a touch outside the popup or the back key
        // close it.
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setMinuteSelectListener(MinuteSelectListener listener) {
        this.listener = listener;
    }
}
