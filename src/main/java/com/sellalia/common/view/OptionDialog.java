/*
 * Builds a bottom-aligned dialog in code around a vertical root, with the title row hidden until
 * setTitle is called. setItems adds a single-choice list; a tap closes the dialog and reports the
 * label and its position. setCustomView adds the caller's view plus Cancel and OK buttons; OK
 * closes the dialog and reports null and -1. Each call appends to the root, so calling both
 * methods, or one of them twice, stacks the parts in call order.
 */
package com.sellalia.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mszq.sjqqb.R;

/**
 * Bottom dialog with a title and either a list of options (a tap picks one and closes) or a
 * custom body with OK and Cancel buttons.
 */
public class OptionDialog extends Dialog {

    public interface OnOptionSelectListener {
        void onSelect(String label, int index);
    }

    private final LinearLayout root;
    private final TextView titleView;

    public OptionDialog(Context context) {
        super(context);
        // Must come before setContentView. The custom title row takes the place of the window
        // title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(context.getResources().getColor(R.color.ql_login_row));
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, 24, 0, 24);
        titleView.setTextColor(context.getResources().getColor(R.color.ql_login_text));
        titleView.setVisibility(View.GONE);
        root.addView(titleView);
        setContentView(root);
        // Anchors the dialog's window to the bottom of the screen instead of the centre.
        getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Overridden so the title lands in the custom row, which becomes visible only from this call
     * on.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setItems(final String[] labels, int checked, final OnOptionSelectListener listener) {
        ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, labels));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // checked is the row shown selected when the list opens; for example, 0 marks the first
        // label.
        list.setItemChecked(checked, true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            listener.onSelect(labels[position], position);
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setCustomView(View body, final OnOptionSelectListener listener) {
        root.addView(body);
        LinearLayout buttons = new LinearLayout(getContext());
        Button cancel = new Button(getContext());
        cancel.setText(R.string.ql_login_cancel);
        cancel.setOnClickListener(v -> dismiss());
        Button ok = new Button(getContext());
        ok.setText(R.string.ql_ok);
        ok.setOnClickListener(v -> {
            dismiss();
            // OK carries no choice: the label is null and the index -1. A listener shared with
            // setItems can tell the two apart by the negative index.
            listener.onSelect(null, -1);
        });
        // Zero width with weight 1 splits the row equally between the two buttons. OK gets its own
        // copy of the params rather than sharing one object.
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        buttons.addView(cancel, half);
        buttons.addView(ok, new LinearLayout.LayoutParams(half));
        root.addView(buttons);
    }
}
