package com.sellalia.utils;

import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import b.a.a.a.e.f;
import c.g.a.a_2;
import c.g.a.b_2;
import com.mszq.sjqqb.R;
import com.sellalia.common.bean.TipInfor;

/**
 * One row per tip. Ticking the checkbox updates the tip and the confirm button, and tapping the
 * name opens that tip's detail.
 */
class TipAdapter extends a_2<TipInfor> {

    final PrivacyPolicyDialog dialog;

    final Button confirmButton;

    TipAdapter(PrivacyPolicyDialog dialog, Context context, int[] mLayoutIds, Button confirmButton) {
        super(context, mLayoutIds);
        this.dialog = dialog;
        this.confirmButton = confirmButton;
    }

    @Override
    protected void a(final b_2 holder, final TipInfor i) {
        if (i == null) {
            return;
        }
        RelativeLayout real_item = (RelativeLayout) holder.a(R.id.real_item);
        final CheckBox cb = (CheckBox) holder.a(R.id.item_check);
        final TextView item_name = (TextView) holder.a(R.id.item_name);
        item_name.setText(f.a(i.title) ? "" : i.title);


        // Listeners are created again on every bind, so a recycled row always acts on the tip it
        // currently shows; the box then shows that tip's tick.
        cb.setOnCheckedChangeListener(new TipCheckListener(this, i));
        cb.setChecked(i.isChecked);


        item_name.setOnClickListener(new TipClickListener(this, i));


    }
}
