/*
 * Builds and shows a plain Dialog whose content is a vertical LinearLayout made in code: a centred
 * title, the queued lines and views in the order they were added, an optional centred message,
 * then a row of two equal-width buttons. TradeDialogBuilder collects the settings in fields and
 * applies them only in show, so setters called after show do not change a dialog already shown.
 * The negative button only dismisses; the positive one dismisses first and then runs
 * positiveAction if one was set.
 */
package com.ql.widgetmodle.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ql.widgetmodle.util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Trade dialog: a coloured title, lines of text, extra views, a message and a negative and a
 * positive button. The positive button runs its action and closes the dialog.
 */
public class TradeDialog extends Dialog {

    public TradeDialog(Context context) {
        super(context);
    }

    public static class TradeDialogBuilder {
        private final Context context;
        private final String title;
        private int titleColor = Color.BLACK;
        private final List<View> contents = new ArrayList<>();
        private String message;
        /**
         * String resource ids, not text; the defaults are the platform's cancel and OK strings,
         * passed to TextView.setText(int).
         */
        private int negativeText = android.R.string.cancel;
        private int negativeColor = Color.BLACK;
        private int positiveText = android.R.string.ok;
        private int positiveColor = Color.BLACK;
        private Runnable positiveAction;

        public TradeDialogBuilder(Context context, String title) {
            this.context = context;
            this.title = title;
        }

        public TradeDialogBuilder setTitleColor(int color) {
            titleColor = color;
            return this;
        }

        /**
         * Wraps the text in a plain TextView at once with this builder's context, so it keeps the
         * default style rather than the title's size or gravity.
         */
        public TradeDialogBuilder addLine(String line) {
            TextView text = new TextView(context);
            text.setText(line);
            contents.add(text);
            return this;
        }

        public TradeDialogBuilder addView(View view) {
            contents.add(view);
            return this;
        }

        public TradeDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public TradeDialogBuilder setNegativeText(int text) {
            negativeText = text;
            return this;
        }

        public TradeDialogBuilder setNegativeColor(int color) {
            negativeColor = color;
            return this;
        }

        public TradeDialogBuilder setPositiveText(int text) {
            positiveText = text;
            return this;
        }

        public TradeDialogBuilder setPositiveColor(int color) {
            positiveColor = color;
            return this;
        }

        public TradeDialogBuilder setPositiveAction(Runnable action) {
            positiveAction = action;
            return this;
        }

        public TradeDialog show() {
            final TradeDialog dialog = new TradeDialog(context);
            // 12 dp of padding converted to pixels for this screen's density.
            int pad = DensityUtils.dpToPx(context, 12);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(pad, pad, pad, pad);
            root.setBackgroundColor(Color.WHITE);

            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(titleColor);
            titleView.setTextSize(17);
            titleView.setGravity(Gravity.CENTER);
            root.addView(titleView);
            for (View view : contents) {
                // A View can have only one parent and addView throws if it already has one, so
                // each queued view is detached first; calling show twice on one builder therefore
                // moves the views into the newer dialog.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                root.addView(view);
            }
            // Null leaves out the message row; an empty string still adds an empty TextView.
            if (message != null) {
                TextView messageView = new TextView(context);
                messageView.setText(message);
                messageView.setGravity(Gravity.CENTER);
                root.addView(messageView);
            }

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            TextView negative = button(negativeText, negativeColor);
            negative.setOnClickListener(v -> dialog.dismiss());
            TextView positive = button(positiveText, positiveColor);
            // The dialog is dismissed before the action runs, so it is already closed when an
            // action opens another dialog or throws.
            positive.setOnClickListener(v -> {
                dialog.dismiss();
                if (positiveAction != null) {
                    positiveAction.run();
                }
            });
            buttons.addView(negative);
            buttons.addView(positive);
            root.addView(buttons);

            dialog.setContentView(root);
            dialog.show();
            return dialog;
        }

        private TextView button(int text, int color) {
            TextView button = new TextView(context);
            button.setText(text);
            button.setTextColor(color);
            button.setGravity(Gravity.CENTER);
            int pad = DensityUtils.dpToPx(context, 10);
            button.setPadding(pad, pad, pad, pad);
            // Width 0 with weight 1 on both buttons splits the row into two equal halves, whatever
            // the lengths of the texts.
            button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            return button;
        }
    }
}
