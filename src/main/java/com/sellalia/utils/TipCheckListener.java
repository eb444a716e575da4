/*
 * Keeps the privacy dialog's confirm button in step with the checkboxes. Each change records the
 * entry's state and disables confirm with the gray color, then re-enables it with the blue color
 * only when every tip in the dialog is checked.
 */
package com.sellalia.utils;

import android.widget.CompoundButton;

import com.mszq.sjqqb.R;
import com.sellalia.common.bean.TipInfor;

class TipCheckListener implements CompoundButton.OnCheckedChangeListener {

    final TipInfor tipInfor;
    final TipAdapter adapter;

    TipCheckListener(TipAdapter adapter, TipInfor tipInfor) {
        this.adapter = adapter;
        this.tipInfor = tipInfor;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        tipInfor.isChecked = isChecked;
        adapter.confirmButton.setEnabled(false);
        adapter.confirmButton.setBackgroundColor(adapter.a.getResources().getColor(R.color.ql_yinsi_gray));
        if (isChecked) {
            int count = 0;

            // Example: with three tips, checking the third after the other two gives count 3 and
            // enables confirm, while unchecking any one leaves it disabled.
            for (int i = 0; i < adapter.dialog.tips.size(); i++) {
                if (adapter.dialog.adapter.a(i).isChecked) {
                    count++;
                }
            }
            // 全部勾选后才允许确认
            if (count == adapter.dialog.tips.size()) {
                adapter.confirmButton.setEnabled(true);
                adapter.confirmButton.setBackgroundColor(adapter.a.getResources().getColor(R.color.ql_yinsi_blue));
            }
        }
    }
}
