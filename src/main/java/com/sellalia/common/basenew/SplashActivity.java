package com.sellalia.common.basenew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mszq.sjqqb.R;
import com.sellalia.common.app.QLOptionsSDK;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.options.activity.OptionsOpenActivity;
import com.sellalia.options.activity.OptionsQueryActivity;
import com.sellalia.options.activity.TradeOptionsActivity;
import com.sellalia.utils.PrivacyPolicyDialog;

/**
 * The launcher and the SDK's home page: one button per screen. On first start (qlmobile.cfg
 * [PrivacyProtocol] protocol=1, no consent stored) the privacy consent dialog comes first.
 */
public class SplashActivity extends Activity {

    private static boolean sdkStarted;
    private LinearLayout entries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        entries = findViewById(R.id.home_entries);
        // The home's entries, one line each: addEntry(title, () -> startActivity(...));
        addEntry(getString(R.string.ql_gp_trade_login), () -> startActivity(new Intent(this, LoginForGPActivity.class)));
        addEntry(getString(R.string.ql_stock_order), () -> startActivity(new Intent(this, SubMainActivity.class).putExtra("sub_index", 4)));
        addEntry(getString(R.string.ql_home_zx), () -> jumpToPage(QLOptionsSDK.JumpPage.PAGE_OPTIONAL));
        addEntry(getString(R.string.ql_home_qqhq), () -> jumpToPage(QLOptionsSDK.JumpPage.PAGE_QQHQ));
        // The option-trade pages as QLOptionsSDK.jumpTopageImpl opens them: jumpToPage opens them only for
        // qsdm 75 with a host's token, and the app has no option-trade login of its own.
        addEntry(getString(R.string.option_title_trade), () -> startActivity(new Intent(this, TradeOptionsActivity.class)));
        addEntry(getString(R.string.option_title_query), () -> startActivity(new Intent(this, OptionsQueryActivity.class)));
        addEntry(getString(R.string.option_title_position), () -> startActivity(new Intent(this, OptionsOpenActivity.class)));
        PrivacyPolicyDialog.create().show(this);
    }

    void addEntry(String title, Runnable open) {
        Button button = new Button(this);
        button.setText(title);
        button.setOnClickListener(v -> open.run());
        entries.addView(button);
    }

    /**
     * A quote page through the SDK, which logs in to quotes first. The first one gives the SDK the
     * app's context as a host app's start does (initSdkData); the quote login needs it.
     */
    private void jumpToPage(QLOptionsSDK.JumpPage page) {
        if (!sdkStarted) {
            sdkStarted = true;
            QLOptionsSDK.getInstance().initSdkData(getApplicationContext());
        }
        QLOptionsSDK.getInstance().jumpToPage(this, page, null);
    }
}
