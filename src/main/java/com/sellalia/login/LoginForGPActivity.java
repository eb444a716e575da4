package com.sellalia.login;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mszq.sjqqb.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.BrokersEvent;
import com.sellalia.policy.activity.QLSelectBrokersActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Stock trade login: shows the login screen that brokers.cfg names for the chosen broker, and
 * hands permission results and its own activity results on to it.
 */
public class LoginForGPActivity extends FragmentActivity {
    private Fragment screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ql_activity_login_for_gp);
        ((TextView) findViewById(R.id.tv_login_title)).setText(R.string.ql_gp_trade_login);
        findViewById(R.id.tv_login_back).setOnClickListener(v -> finish());
        EventBus.getDefault().register(this);
        showScreen();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A picked broker gets a fresh screen (its own class, if brokers.cfg names another), which
     * reads the broker and its addresses that QLSelectBrokersActivity and the old screen stored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        showScreen();
    }

    private void showScreen() {
        String name = screenClass();
        if (name == null) {
            return;
        }
        try {
            screen = (Fragment) Class.forName(name).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_login_screen, screen).commitAllowingStateLoss();
    }

    /**
     * The broker of qlmobile.cfg [login] qsdm, or when that is 0 the one picked last; failing
     * that brokers.cfg's default broker. Brokers whose screen is not in the build are skipped.
     */
    private String screenClass() {
        QlMobileApp app = QlMobileApp.getInstance();
        int qsdm = app.getMIniFile().getInt("login", "qsdm", 0);
        if (qsdm == 0) {
            qsdm = app.spUtils.getInt("brokers_code");
        }
        String fallback = null;
        int defaultQsdm = QLSelectBrokersActivity.defaultBroker(this);
        for (String[] broker : QLSelectBrokersActivity.loadBrokers(this)) {
            int code = Integer.parseInt(broker[0]);
            if (!inBuild(broker[2])) {
                continue;
            }
            if (code == qsdm) {
                return broker[2];
            }
            if (fallback == null || code == defaultQsdm) {
                fallback = broker[2];
            }
        }
        return fallback;
    }

    private static boolean inBuild(String className) {
        try {
            return Fragment.class.isAssignableFrom(Class.forName(className));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (screen != null && (requestCode & 0xffff0000) == 0) {
            screen.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of the screen's own requests reach it through the fragment manager (their codes
        // are above 0xffff); the ones it started through getActivity() are handed on here.
        if (screen != null && (requestCode & 0xffff0000) == 0) {
            screen.onActivityResult(requestCode, resultCode, data);
        }
    }
}
