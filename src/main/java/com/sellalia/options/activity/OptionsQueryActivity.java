/*
 * Hosts the order query page: sets the title and the shared options layout, then places an
 * OptionQueryFragment opened on its ORDERS list.
 */
package com.sellalia.options.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.mszq.sjqqb.R;

import app.orderquery.ui.OptionQueryFragment;

/** The option account's orders of the day (QLOptionsSDK PAGE_SEARCH). */
public class OptionsQueryActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.option_title_query);
        setContentView(R.layout.ql_activity_options);
        // Only a fresh start adds the fragment; after recreation the fragment manager restores it,
        // so adding it again would show two copies.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_options_content, OptionQueryFragment.newInstance(OptionQueryFragment.ORDERS))
                    .commit();
        }
    }
}
