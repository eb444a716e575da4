/*
 * Builds its view in code from the argument Bundle: an optional dialog_title, then either a
 * WebView loading data_url or scrolled plain text from dialog_content. Below that comes one
 * equal-width button per entry in dialog_button. With a listener set, a button only reports its
 * code and closing is left to the listener. With no listener, the button dismisses the dialog
 * itself.
 */
package com.sellalia.common.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mszq.sjqqb.R;

/**
 * Shows a risk notice (text, or the page at data_url) with the buttons that dialog_button lists
 * as "code,label|code,label|"; a plain label is one button with code "1". A button hands its code
 * to the listener, which closes the dialog.
 */
public class RiskInfoDialog extends DialogFragment {

    public interface ConfirmListener {
        void onConfirm(ConfirmResult result);
    }

    /**
     * Holds the code of the pressed button, which is the part before the comma in its entry.
     */
    public static class ConfirmResult {
        public String code;
    }

    private ConfirmListener listener;

    public static RiskInfoDialog newInstance(Bundle args) {
        RiskInfoDialog dialog = new RiskInfoDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        // Back presses and outside touches are ignored, so only the buttons below end the dialog.
        setCancelable(false);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        root.setBackgroundColor(getResources().getColor(R.color.ql_login_row));
        String title = args.getString("dialog_title");
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(getContext());
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER);
            titleView.setTextColor(getResources().getColor(R.color.ql_login_text));
            root.addView(titleView);
        }
        LinearLayout.LayoutParams body = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        String url = args.getString("data_url");
        // A non-empty data_url wins over dialog_content, which is then not shown.
        if (!TextUtils.isEmpty(url)) {
            WebView web = new WebView(getContext());
            web.loadUrl(url);
            root.addView(web, body);
        } else {
            ScrollView scroll = new ScrollView(getContext());
            TextView content = new TextView(getContext());
            content.setText(args.getString("dialog_content", ""));
            content.setTextColor(getResources().getColor(R.color.ql_login_text));
            scroll.addView(content);
            root.addView(scroll, body);
        }
        LinearLayout buttons = new LinearLayout(getContext());
        // For example, "1,同意|0,不同意|" yields a button 同意 with code 1 and a button 不同意 with code 0.
        // A lone "知道了" yields one button with code 1. An empty or missing spec splits to a single
        // empty part, so no buttons appear.
        String spec = args.getString("dialog_button", "");
        for (String item : spec.split("\\|")) {
            // Empty parts, as between the bars of "a,b||c,d", are skipped.
            if (item.isEmpty()) {
                continue;
            }
            int comma = item.indexOf(',');
            // Only the first comma splits code from label, so "2,A,B" gives code 2 and label
            // "A,B".
            final String code = comma < 0 ? "1" : item.substring(0, comma);
            Button button = new Button(getContext());
            button.setText(comma < 0 ? item : item.substring(comma + 1));
            button.setOnClickListener(v -> {
                // Each click builds a new result carrying the code this button captured when it
                // was built.
                ConfirmResult result = new ConfirmResult();
                result.code = code;
                if (listener != null) {
                    listener.onConfirm(result);
                } else {
                    dismiss();
                }
            });
            buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(buttons);
        return root;
    }
}
