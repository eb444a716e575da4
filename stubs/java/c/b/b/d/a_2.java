/*
 * Stand-in for a shrunk, unserved dialog library class: the bottom action sheet. A panel with an
 * optional title, an optional custom view and the list of entries, and below it a cancel button
 * that closes the sheet; a pick goes to the listener set with setOnItemClickListener. Own code,
 * written from its caller com.sellalia.utils.DialogBuilderWrapper: each setter takes the
 * DialogParams field named in its comment. Sizes are in dp, text sizes in sp.
 */
package c.b.b.d;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class a_2 extends c.b.b.d.b.a_2 {

    private static final int LINE_COLOR = 0xFFD0D0D0;

    private BaseAdapter adapter;
    private final View customView;
    private AdapterView.OnItemClickListener listener;
    private String title;
    private String cancelText = "取消";
    private boolean dividers = true;
    private LayoutAnimationController layoutAnimation;
    private int windowAnimations;
    private int titleGravity = Gravity.CENTER;
    private int padding = -1;
    private int panelColor = Color.WHITE;
    private int itemColor = 0xFF202020;
    private int titleColor = 0xFF808080;
    private int cancelColor = 0xFF1565C0;
    private float elevation;
    private float widthRatio = 1f;
    private float itemTextSize = 17f;
    private float cornerRadius = 8f;
    private float cancelMargin = 8f;
    private float alpha = 1f;
    private float dimAmount = 0.5f;

    public a_2(Context context, String[] items, View customView) {
        this(context, (BaseAdapter) null, customView);
        adapter = new Texts(Arrays.asList(items));
    }

    public a_2(Context context, ArrayList<c.b.b.a.a_2> items, View customView) {
        this(context, (BaseAdapter) null, customView);
        List<String> texts = new ArrayList<>();
        for (c.b.b.a.a_2 item : items) {
            texts.add(item.a);
        }
        adapter = new Texts(texts);
    }

    public a_2(Context context, BaseAdapter adapter, View customView) {
        super(context);
        this.adapter = adapter;
        this.customView = customView;
    }

    public a_2 setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * widthRatio);
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setDimAmount(dimAmount);
        if (windowAnimations != 0) {
            window.setWindowAnimations(windowAnimations);
        }
    }

    @Override
    protected View a() {
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = padding >= 0 ? padding : dp(10);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        style(panel);
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = text(title, titleColor, itemTextSize - 3);
            titleView.setGravity(titleGravity);
            panel.addView(titleView);
            if (dividers) {
                View line = new View(context);
                line.setBackgroundColor(LINE_COLOR);
                panel.addView(line, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            }
        }
        if (customView != null) {
            panel.addView(customView);
        }
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setDivider(new ColorDrawable(LINE_COLOR));
        list.setDividerHeight(dividers ? 1 : 0);
        if (layoutAnimation != null) {
            list.setLayoutAnimation(layoutAnimation);
        }
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onItemClick(parent, view, position, id);
            }
        });
        panel.addView(list);
        root.addView(panel);

        TextView cancel = text(cancelText, cancelColor, itemTextSize);
        style(cancel);
        cancel.setOnClickListener(v -> dismiss());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(cancelMargin);
        root.addView(cancel, lp);
        return root;
    }

    private void style(View view) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(panelColor);
        shape.setCornerRadius(dp(cornerRadius));
        if (strokeWidth > 0) {
            shape.setStroke(dp(strokeWidth), LINE_COLOR);
        }
        view.setBackground(shape);
        view.setAlpha(alpha);
        view.setElevation(dp(elevation));
    }

    private TextView text(String s, int color, float size) {
        TextView view = new TextView(getContext());
        view.setText(s);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(12), dp(12), dp(12), dp(12));
        if (shadowRadius > 0) {
            view.setShadowLayer(dp(shadowRadius), 0, 0, 0x66000000);
        }
        return view;
    }

    private int dp(float value) {
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Title text (message). */
    public a_2 b(String title) {
        this.title = title;
        return this;
    }

    /** Cancel button text (cancelText). */
    public a_2 a(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    /** Lines under the title and between entries (showDivider). */
    public a_2 a(boolean dividers) {
        this.dividers = dividers;
        return this;
    }

    /** Animation of the entries as the list is laid out (layoutAnimation). */
    public a_2 a(LayoutAnimationController layoutAnimation) {
        this.layoutAnimation = layoutAnimation;
        return this;
    }

    /** Window animation style resource (animStyle). */
    public a_2 a(int windowAnimations) {
        this.windowAnimations = windowAnimations;
        return this;
    }

    /** Gravity of the title text (gravity). */
    public a_2 b(int titleGravity) {
        this.titleGravity = titleGravity;
        return this;
    }

    /** Cancel text colour (negativeColor). */
    public a_2 c(int cancelColor) {
        this.cancelColor = cancelColor;
        return this;
    }

    /** Space around the panels, in px (padding). */
    public a_2 d(int padding) {
        this.padding = padding;
        return this;
    }

    /** Entry text colour (positiveColor). */
    public a_2 e(int itemColor) {
        this.itemColor = itemColor;
        return this;
    }

    /** Panel and cancel button colour (buttonColor). */
    public a_2 f(int panelColor) {
        this.panelColor = panelColor;
        return this;
    }

    /** Title text colour (titleColor). */
    public a_2 g(int titleColor) {
        this.titleColor = titleColor;
        return this;
    }

    /** Elevation of the panels (elevation). */
    public a_2 d(float elevation) {
        this.elevation = elevation;
        return this;
    }

    /** Width of the sheet as a share of the screen width (widthRatio). */
    public a_2 e(float widthRatio) {
        this.widthRatio = widthRatio;
        return this;
    }

    /** Entry and cancel text size (textSize). */
    public a_2 f(float itemTextSize) {
        this.itemTextSize = itemTextSize;
        return this;
    }

    /** Corner radius of the panels (cornerRadius). */
    public a_2 g(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        return this;
    }

    /** Space above the cancel button (marginTop). */
    public a_2 h(float cancelMargin) {
        this.cancelMargin = cancelMargin;
        return this;
    }

    /** Opacity of the panels, 0 to 1 (alpha). */
    public a_2 i(float alpha) {
        this.alpha = alpha;
        return this;
    }

    /** Dimming behind the sheet, 0 to 1 (dimAmount). */
    public a_2 j(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    private final class Texts extends BaseAdapter {
        private final List<String> texts;

        Texts(List<String> texts) {
            this.texts = texts;
        }

        @Override
        public int getCount() {
            return texts.size();
        }

        @Override
        public Object getItem(int position) {
            return texts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView
                    : text(null, itemColor, itemTextSize);
            view.setText(texts.get(position));
            return view;
        }
    }
}
