/*
 * Builds an AlertDialog from its arguments: order_name becomes the title and each string of
 * order_content becomes a text row. When gp is true, a row starting with the holder prefix is
 * remembered and made clickable. A tap lists the gdzh of each account in the app's gpAccountInfo,
 * and the chosen account goes to the EntrustListener. The listener can then call setHolderAccount
 * to rewrite that row. The two callbacks are plain fields set by the caller, and each is
 * null-checked before use.
 */
package com.sellalia.common.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.AccountInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Order confirmation: the title "order_name" and the lines "order_content". With "gp" the line "股东账号：…" can be
 * tapped to pick another shareholder account of the stock account. 确定 calls the submit callback; 取消 forgets a
 * picked account.
 */
public class EntrustConfirmDialog extends DialogFragment {
    /**
     * The same prefix is matched against each order_content line and reused when setHolderAccount
     * rewrites the row, so the two always agree.
     */
    private static final String HOLDER_LINE = "股东账号：";

    public interface EntrustSubmitCallback {
        void onConfirm();
    }

    public interface EntrustListener {
        void onHolderSelected(AccountInfo.StockHolderInfo stockHolderInfo);

        void onHolderReset();
    }

    private EntrustSubmitCallback submitCallback;
    private EntrustListener holderListener;
    private TextView holderLine;

    public static EntrustConfirmDialog newInstance(Bundle args) {
        EntrustConfirmDialog dialog = new EntrustConfirmDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setSubmitCallback(EntrustSubmitCallback callback) {
        this.submitCallback = callback;
    }

    public void setHolderListener(EntrustListener listener) {
        this.holderListener = listener;
    }

    public void setHolderAccount(String gdzh) {
        // Does nothing until onCreateDialog has found the holder row. With gdzh A123 the row then
        // reads 股东账号：A123.
        if (holderLine != null) holderLine.setText(HOLDER_LINE + gdzh);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing argument Bundle is treated as empty: no title, no lines, and gp false.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        boolean gp = args.getBoolean("gp");
        LinearLayout body = new LinearLayout(requireContext());
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(48, 24, 48, 0);
        List<String> lines = args.getStringArrayList("order_content");
        // A missing order_content list gives a dialog with no body lines.
        for (String line : lines == null ? new ArrayList<String>() : lines) {
            TextView text = new TextView(requireContext());
            text.setText(line);
            text.setPadding(0, 6, 0, 6);
            body.addView(text);
            // If several lines match, each one opens the picker, but only the last becomes the row
            // that setHolderAccount updates.
            if (gp && line.startsWith(HOLDER_LINE)) {
                holderLine = text;
                text.setOnClickListener(v -> pickHolder());
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(args.getString("order_name"))
                .setView(body)
                .setPositiveButton("确定", (dialog, which) -> {
                    if (submitCallback != null) submitCallback.onConfirm();
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    // Cancel tells the listener to drop any picked account. Closing the dialog by
                    // the back key or an outside touch does not run this handler.
                    if (holderListener != null) holderListener.onHolderReset();
                })
                .create();
    }

    private void pickHolder() {
        // The account list is read at tap time, so it reflects the app's state then. The chosen
        // entry is found by the same index as its name.
        List<AccountInfo.StockHolderInfo> holders = QlMobileApp.getInstance().gpAccountInfo.gdzhList;
        String[] names = new String[holders.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = holders.get(i).gdzh;
        }
        new AlertDialog.Builder(requireContext()).setItems(names, (DialogInterface dialog, int which) -> {
            // Choosing a name does not touch the row itself. The row changes only if the listener
            // calls setHolderAccount.
            if (holderListener != null) holderListener.onHolderSelected(holders.get(which));
        }).show();
    }
}
