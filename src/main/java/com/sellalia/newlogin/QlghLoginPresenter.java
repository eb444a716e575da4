/*
 * Binds a main-thread handler to the quote line and hands every message to the view before
 * checking it for a login result. connect either restores the login at once on a line that is
 * already up, or registers for the bus and starts the message lines, so that the login is restored
 * when event type 4 arrives. Login failures and connect failures (107) both unregister from the
 * bus and are reported to the view.
 */
package com.sellalia.newlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sellalia.common.app.BusEvent;
import com.sellalia.common.app.QlMobileApp;

import core.lib.net.conn.hq.ConnectionState;
import net.alvotec.LoginRestorer;
import net.alvotec.Packet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * Quote login (HqIp): opens the quote lines and, once the main one is up (BusEvent 4), logs it in
 * with the certify passport.
 */
public class QlghLoginPresenter {

    private final HqLoginView view;
    private final QlMobileApp app = QlMobileApp.getInstance();
    private List<String> addresses;
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            view.handlerMsg(msg);
            onMessage(msg);
        }
    };

    public QlghLoginPresenter(HqLoginView view, Activity activity, Context context) {
        this.view = view;
    }

    /** Loads the quote addresses (qlmobile.cfg [HqIp]) and makes new quote lines unless the main one is up. */
    public void init() {
        addresses = CertLoginPresenter.loadAddresses(app, "addr_hq");
        // A line that is up is kept; otherwise the existing connection state is dropped before new
        // lines are made from the addresses.
        if (app.mHqNet == null || !app.mHqNet.isConnected()) {
            ConnectionState.getInstance().disconnect();
            app.initHqNet(addresses);
        }
    }

    public void connect() {
        if (app.mHqNet == null) {
            view.hqLoginFail("无行情连接地址");
            return;
        }
        // The handler is set before either path, so the login reply reaches onMessage in both.
        app.mHqNet.setHandler(handler);
        if (app.mHqNet.isConnected()) {
            LoginRestorer.restore(app.mHqNet);
            return;
        }
        // The check keeps a second connect call from registering again, which EventBus rejects
        // with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        app.initMessageNet(addresses);
    }

    /** ConnectionManager posts it on the main thread. */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(BusEvent event) {
        if (event.getType() == 4) {
            // Unregistering first means a later type 4 event no longer restores the login through
            // this presenter.
            EventBus.getDefault().unregister(this);
            LoginRestorer.restore(app.mHqNet);
        }
    }

    private void onMessage(Message msg) {
        // Only login replies and connect failures matter; for a 107 arg1 is not checked, and a
        // login reply with another code is dropped.
        if (msg.arg1 != Packet.FN_LOGIN && msg.what != 107) {
            return;
        }
        if (msg.what == 100) {
            view.hqLoginSuccess();
        } else if (msg.what == 102 || msg.what == 107) {
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            view.hqLoginFail(String.valueOf(msg.obj));
        }
    }
}
