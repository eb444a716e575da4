/*
 * Builds its layout in code in onCreate, with no layout resource: a horizontal row of a spinner
 * followed by the message. The constructor makes it non-cancelable, so back presses and outside
 * taps leave it up and the caller must dismiss it.
 */
package com.sellalia.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A spinner with a line of text, shown while a login runs (QLOptionsSDK). */
public class ProgressDialogUtils extends Dialog {

    private final String message;

    public ProgressDialogUtils(Context context, String message) {
        super(context);
        this.message = message;
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout body = new LinearLayout(getContext());
        body.setGravity(Gravity.CENTER_VERTICAL);
        // 16 dp converted to pixels, e.g. 32 px at density 2.0.
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad, pad, pad);
        body.addView(new ProgressBar(getContext()));
        TextView text = new TextView(getContext());
        // Only the left padding is set, to space the text from the spinner.
        text.setPadding(pad, 0, 0, 0);
        text.setText(message);
        body.addView(text);
        setContentView(body);
    }
}
