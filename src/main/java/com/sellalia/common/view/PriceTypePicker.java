/*
 * A dialog fragment that lists the names of the price types handed to setData and reports the
 * tapped one, with its position, to the listener. Both setters must be called before the picker is
 * shown, because onCreateDialog builds its rows from the types held at that moment and onCreate
 * closes a picker that has no listener.
 */
package com.sellalia.common.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.sellalia.common.bean.StockWTJGType;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one order price type from a list of their names.
 */
public class PriceTypePicker extends DialogFragment {

    public interface OnTypeSelectedListener {
        void onTypeSelected(StockWTJGType type, int index);
    }

    /**
     * Row order in the dialog is this list's order, so a tap on row i maps to types.get(i).
     */
    private final List<StockWTJGType> types = new ArrayList<>();
    private OnTypeSelectedListener listener;

    /**
     * The constructor that re-creates the picker after a restart. Its types and listener were not
     * kept, so it closes at once.
     */
    public PriceTypePicker() {
    }

    public PriceTypePicker(Context context) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A picker the system re-creates has no listener, so a tap could reach no one; it closes
        // instead.
        if (listener == null) {
            dismiss();
        }
    }

    public void setOnTypeSelectedListener(OnTypeSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * The entries are copied into this list, so later changes to the caller's list do not reach
     * the dialog.
     */
    public void setData(List<StockWTJGType> data) {
        types.clear();
        types.addAll(data);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no types the array is empty and the dialog shows only its title.
        String[] names = new String[types.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = types.get(i).name;
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle("委托价格类型")
                .setItems(names, (dialog, which) -> {
                    if (listener != null) {
                        listener.onTypeSelected(types.get(which), which);
                    }
                })
                .create();
    }
}
