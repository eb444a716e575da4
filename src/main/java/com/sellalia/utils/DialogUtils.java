/*
 * Builds its views in onCreate from fields that the constructor and setters fill. setonClick and
 * setBtnYesTitle may be called before or after show(): the click lambdas read callBack at click
 * time, and yesTitle is applied either in onCreate or straight to the button once it exists.
 */
package com.sellalia.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mszq.sjqqb.R;
import com.sellalia.common.app.IClickCallBack;

/**
 * A message dialog with an OK button and, when showCancel is set, a cancel button. Each button
 * closes the dialog unless a callback is set, which then decides.
 */
public class DialogUtils extends Dialog {

    private final String message;
    private final String title;
    private final boolean showCancel;
    /**
     * Not final so that setonClick can swap the handler after construction; both listeners read
     * this field on every click.
     */
    private IClickCallBack callBack;
    private String yesTitle;
    private Button yesButton;

    public DialogUtils(Context context, String message, String title, IClickCallBack callBack, boolean showCancel) {
        super(context);
        this.message = message;
        this.title = title;
        this.callBack = callBack;
        this.showCancel = showCancel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_utils);
        TextView titleView = findViewById(R.id.tv_dialog_title);
        titleView.setText(title);
        // A null or empty title removes the title row, leaving the message alone.
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.tv_dialog_message)).setText(message);
        yesButton = findViewById(R.id.btn_dialog_yes);
        // Applies a setBtnYesTitle call made before show(), when yesButton was still null.
        if (yesTitle != null) yesButton.setText(yesTitle);
        yesButton.setOnClickListener(v -> {
            // With a callback set, the dialog stays open; the callback must dismiss it if it
            // should close.
            if (callBack != null) callBack.onClickOk();
            else dismiss();
        });
        Button noButton = findViewById(R.id.btn_dialog_no);
        // Hidden when showCancel is false, but its listener is still attached.
        noButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        noButton.setOnClickListener(v -> {
            if (callBack != null) callBack.onClickCancel();
            else dismiss();
        });
    }

    public void setonClick(IClickCallBack callBack) {
        this.callBack = callBack;
    }

    public void setBtnYesTitle(String text) {
        yesTitle = text;
        // Before onCreate only the field is kept; after it, the live button is updated as well.
        if (yesButton != null) yesButton.setText(text);
    }
}
