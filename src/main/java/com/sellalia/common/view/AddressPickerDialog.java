/*
 * Builds its layout in code: a centred title above a single-choice list. The caller sets the
 * title, then calls setItems with the labels, the index to show checked and a listener. A tap
 * closes the dialog before the listener gets the label and its position.
 */
package com.sellalia.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mszq.sjqqb.R;

import java.util.List;

/**
 * Lists server addresses with the current one checked; a tap picks one and closes.
 */
public class AddressPickerDialog extends Dialog {

    public interface AddressPickListener {
        void onPick(String label, int index);
    }

    private final TextView titleView;
    private final ListView list;

    public AddressPickerDialog(Context context) {
        super(context);
        // Must come before setContentView, where Android still allows window features to be
        // requested. The title is shown by titleView instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(context.getResources().getColor(R.color.ql_login_row));
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, 24, 0, 24);
        titleView.setTextColor(context.getResources().getColor(R.color.ql_login_text));
        root.addView(titleView);
        list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        root.addView(list);
        setContentView(root);
    }

    /**
     * Overridden so the title goes into the custom title row, since the window's own title bar is
     * turned off.
     */
    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setItems(final List<String> labels, int current, final AddressPickListener listener) {
        list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, labels));
        // current is a list position: with three labels and current 1, the second row shows
        // checked.
        list.setItemChecked(current, true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The dialog is closed before the listener runs, so the listener already sees it
            // dismissed.
            dismiss();
            listener.onPick(labels.get(position), position);
        });
    }
}
