package com.sellalia.common.basenew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mszq.sjqqb.R;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.utils.PrivacyPolicyDialog;

/**
 * The launcher and the SDK's home page: one button per screen. On first start (qlmobile.cfg
 * [PrivacyProtocol] protocol=1, no consent stored) the privacy consent dialog comes first.
 */
public class SplashActivity extends Activity {

    private LinearLayout entries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        entries = findViewById(R.id.home_entries);
        // The home's entries, one line each: addEntry(title, () -> startActivity(...));
        addEntry(getString(R.string.ql_gp_trade_login), () -> startActivity(new Intent(this, LoginForGPActivity.class)));
        addEntry(getString(R.string.ql_stock_order), () -> startActivity(new Intent(this, SubMainActivity.class).putExtra("sub_index", 4)));
        PrivacyPolicyDialog.create().show(this);
    }

    void addEntry(String title, Runnable open) {
        Button button = new Button(this);
        button.setText(title);
        button.setOnClickListener(v -> open.run());
        entries.addView(button);
    }
}
