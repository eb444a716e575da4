/*
 * Hosts the option-trade page: sets the title and the same layout as the query screen, then places
 * a TradeFragment in its content frame.
 */
package com.sellalia.options.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.mszq.sjqqb.R;

import core.lib.ui.trade.TradeFragment;

/** Holds the option-trade page (QLOptionsSDK PAGE_TRADE_QQ). */
public class TradeOptionsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.option_title_trade);
        setContentView(R.layout.ql_activity_options);
        // A recreated activity already gets its TradeFragment back from the fragment manager, so
        // only a fresh start adds one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_options_content, new TradeFragment())
                    .commit();
        }
    }
}
