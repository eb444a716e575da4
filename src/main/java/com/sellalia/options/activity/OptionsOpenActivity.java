/*
 * Shows the option positions list in a fragment container under a title.
 */
package com.sellalia.options.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.mszq.sjqqb.R;

import app.orderquery.ui.OptionQueryFragment;

/** The option account's holdings (QLOptionsSDK PAGE_POSITION). */
public class OptionsOpenActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.option_title_position);
        setContentView(R.layout.ql_activity_options);
        // Only the first creation adds the fragment; after recreation the fragment manager
        // restores the one added before, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_options_content, OptionQueryFragment.newInstance(OptionQueryFragment.POSITIONS))
                    .commit();
        }
    }
}
