package com.sellalia.stock.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Picks how the protect price of a STAR market order is set: the limit price, or the current price moved by a
 * percentage (up for a buy, down for a sell). Finishes with result 990 and extra "protect_price_type": "-1" for the
 * limit price, else the percentage.
 */
public class ProtectPriceActivity extends Activity {
    private static final String[] PERCENTS = {"1", "2", "3", "5"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isPurchase = getIntent().getBooleanExtra("isPurchase", true);
        setTitle("保护价类型");
        String[] labels = new String[PERCENTS.length + 1];
        labels[0] = isPurchase ? "涨停价" : "跌停价";
        for (int i = 0; i < PERCENTS.length; i++) {
            labels[i + 1] = (isPurchase ? "最新价上浮" : "最新价下浮") + PERCENTS[i] + "%";
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String type = position == 0 ? "-1" : PERCENTS[position - 1];
            setResult(990, new Intent().putExtra("protect_price_type", type));
            finish();
        });
        setContentView(listView);
    }
}
