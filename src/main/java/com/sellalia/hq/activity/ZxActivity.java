/*
 * Builds one text row per watchlist entry and keeps the entry list itself, so a tapped row's
 * position picks the same entry. The Intent carries no extras: the choice is passed on only as
 * Gson JSON in the app's shared store, written before the chart screen starts.
 */
package com.sellalia.hq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.ZxStockInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The watchlist (QlMobileApp.mZxStockInfos). A tap makes the contract the current one ("hyinfo")
 * and opens its chart.
 */
public class ZxActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zx);
        final QlMobileApp app = QlMobileApp.getInstance();
        // The list is read once, so the rows are a snapshot; entries added or removed later only
        // show once the screen is created again.
        final List<ZxStockInfo> list = app.mZxStockInfos;
        List<String> rows = new ArrayList<>();
        for (ZxStockInfo info : list) {
            // Two spaces separate name and code, e.g. a name X with code 600000 gives the row "X
            // 600000".
            rows.add(info.name + "  " + info.zqdm);
        }
        ListView listView = findViewById(R.id.lv_zx);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes list directly because rows were built from list in the same
                // order.
                app.spUtils.putString("hyinfo", new Gson().toJson(list.get(position)));
                startActivity(new Intent(ZxActivity.this, QQBDActivity.class));
            }
        });
    }
}
