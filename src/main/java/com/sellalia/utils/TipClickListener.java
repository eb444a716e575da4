/*
 * Opens an entry's detail when its title is tapped. Asset-file entries go to the dialog's
 * showDetail, and URL entries go to WebViewUtils.openWebPage with the detail page title.
 */
package com.sellalia.utils;

import android.view.View;

import com.sellalia.common.bean.TipInfor;

class TipClickListener implements View.OnClickListener {

    final TipInfor tipInfor;
    final TipAdapter adapter;

    TipClickListener(TipAdapter adapter, TipInfor tipInfor) {
        this.adapter = adapter;
        this.tipInfor = tipInfor;

    }

    @Override
    public void onClick(View view) {
        if (tipInfor == null) return;
        if (!tipInfor.isUrl) {
            adapter.dialog.showDetail(tipInfor.urlOrFileName);
        } else {
            WebViewUtils.openWebPage(adapter.a,
                    tipInfor.detailPageTitle,
                    tipInfor.urlOrFileName, false);
        }
    }
}
