/*
 * A PopupWindow built in code: a read-out line on top, four rows of three buttons taken from KEYS,
 * and a button that closes the pad. Each key button passes its KEYS string, not its caption, to
 * the listener. The listener decides what the key does to the text and feeds the result back
 * through setContent. showAtView places the pad at the bottom of the anchor's window.
 */
package com.sellalia.common.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.alvotec.TradeQqNet;

/**
 * Number pad for a security code, shown at the bottom of the screen. Each key goes to the KeyListener: "0".."9",
 * "##" delete, "**" clear; 完成 closes the pad.
 */
public class PriceKeyboard extends PopupWindow {

    public interface KeyListener {
        void onKey(String key);
    }

    /**
     * Rows run top to bottom as on a phone pad. The codes ** and ## are captioned 清空 and 删除 but
     * reach the listener unchanged.
     */
    private static final String[][] KEYS = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"**", "0", "##"}};
    private final TextView contentText;
    private KeyListener keyListener;

    /** The option-trade line that the order form hands in is not needed to type a stock code. */
    public PriceKeyboard(Activity activity, TradeQqNet tradeNet) {
        super(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        contentText = new TextView(activity);
        contentText.setGravity(Gravity.CENTER);
        contentText.setTextColor(Color.BLACK);
        contentText.setTextSize(18);
        contentText.setPadding(0, 12, 0, 12);
        root.addView(contentText);
        for (String[] row : KEYS) {
            LinearLayout line = new LinearLayout(activity);
            for (String key : row) {
                Button button = new Button(activity);
                // Only the caption is translated; the click lambda below still sends the raw key.
                button.setText("**".equals(key) ? "清空" : "##".equals(key) ? "删除" : key);
                button.setOnClickListener(v -> {
                    // The listener is read at tap time, so setKeyListener may be called after
                    // construction. With none set, taps do nothing.
                    if (keyListener != null) keyListener.onKey(key);
                });
                line.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            root.addView(line);
        }
        Button done = new Button(activity);
        done.setText("完成");
        done.setOnClickListener(v -> dismiss());
        root.addView(done);
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set alongside setOutsideTouchable(true) because, on older
        // platforms, a PopupWindow without a background ignores outside touches.
        setBackgroundDrawable(new ColorDrawable(Color.rgb(0xEE, 0xEE, 0xEE)));
        setOutsideTouchable(true);
    }

    public void setKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    /**
     * Only displays the text; the pad keeps no input of its own.
     */
    public void setContent(String content) {
        contentText.setText(content);
    }

    public void showAtView(View anchor) {
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }
}
