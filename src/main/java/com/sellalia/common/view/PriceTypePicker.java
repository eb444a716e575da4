/*
 * A DialogFragment that shows the name of each StockWTJGType given to setData. A tap reports that
 * type and its position to the listener.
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
     * The dialog is built with this constructor-supplied context rather than the fragment's own.
     */
    private final Context context;
    private final List<StockWTJGType> types = new ArrayList<>();
    private OnTypeSelectedListener listener;

    public PriceTypePicker(Context context) {
        this.context = context;
    }

    public void setOnTypeSelectedListener(OnTypeSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Copies the entries into the picker's own list, so later changes to the caller's list do not
     * alter it. The names are read from this list when the dialog is created.
     */
    public void setData(List<StockWTJGType> data) {
        types.clear();
        types.addAll(data);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[types.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = types.get(i).name;
        }
        return new AlertDialog.Builder(context)
                .setTitle("委托价格类型")
                .setItems(names, (dialog, which) -> {
                    if (listener != null) {
                        // which indexes names, and names was filled from types in the same order,
                        // so it also indexes types.
                        listener.onTypeSelected(types.get(which), which);
                    }
                })
                .create();
    }
}
