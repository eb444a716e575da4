/*
 * Drives the option login through handler messages from the option line: init binds the addresses
 * and the handler, connect opens the line, and each message goes to the view first, then to
 * onMessage. A version reply for page 4 sends the token login, and a login reply for page 4 marks
 * the app logged in, saves account and token, and starts the heartbeat. Connect failures are
 * counted so the view can retry before a failure is reported.
 */
package com.sellalia.newlogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.constant.AccountConfig;
import com.sellalia.utils.CacheStore;

import net.alvotec.Packet;
import net.alvotec.TradeQqNet;

/**
 * Option-trade login with the host app's token (TradeLoginView.getToken): opens the option line
 * (QqIp); once its version is agreed (ConnectionManager sends it, pageId 4) the token logs in.
 * Success sets isTradeLogin and keeps the login under "qqlogin_info" for QqReconnector.
 */
public class QQTradeLoginPresenter {

    /**
     * Messages carrying another page ID on the line are ignored, except connect failures (107).
     */
    private static final int PAGE_ID = 4;
    /** Connect attempts before a failed connect counts as a failed login. */
    private static final int CONNECT_TRIES = 3;

    private final TradeLoginView view;
    private final Context context;
    private final QlMobileApp app = QlMobileApp.getInstance();
    /**
     * Counted over the presenter's whole life and not reset, so with 3 tries the first two 107s
     * call qqTradeConnectFail and the third and any later ones call qqLoginFail.
     */
    private int connectFails;
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            view.handlerMsg(msg);
            onMessage(msg);
        }
    };

    public QQTradeLoginPresenter(TradeLoginView view, Activity activity, Context context) {
        this.view = view;
        // An activity, when given, is preferred as the context later used for the cache store.
        this.context = activity != null ? activity : context;
    }

    /** Loads the option-trade addresses (qlmobile.cfg [QqIp]) and makes the option line. */
    public void init() {
        app.initQqTradeNet(CertLoginPresenter.loadAddresses(app, "addr_trade_qq"));
        // When no line was made, no handler is set and connect reports the failure instead.
        if (app.mTradeqqNet != null) {
            app.mTradeqqNet.setHandler(handler);
        }
    }

    public void connect() {
        if (app.mTradeqqNet == null) {
            view.qqLoginFail("无期权交易连接地址");
            return;
        }
        app.mTradeqqNet.connect();
    }

    private void onMessage(Message msg) {
        TradeQqNet net = app.mTradeqqNet;
        // A message without a pageId reads 0, so it reaches the return below unless it is a 107.
        int pageId = msg.getData().getInt("pageId");
        if (msg.what == 107) {
            if (++connectFails < CONNECT_TRIES) {
                view.qqTradeConnectFail();
            } else {
                view.qqLoginFail(String.valueOf(msg.obj));
            }
        } else if (pageId != PAGE_ID || (msg.arg1 != Packet.FN_VERSION && msg.arg1 != Packet.FN_LOGIN)) {
            return;
        } else if (msg.what == 102) {
            net.disconnect();
            view.qqLoginFail(String.valueOf(msg.obj));
        } else if (msg.what == 100 && msg.arg1 == Packet.FN_VERSION) {
            view.qqTradeConnectSuccess();
            TradeLoginBean bean = new TradeLoginBean();
            bean.token = view.getToken();
            net.login(bean, PAGE_ID);
        } else if (msg.what == 100) {
            app.isTradeLogin = true;
            // This reads app.qqAccountInfo.mBasicInfo, so that object must be filled before the
            // login reply is handled here; a null mBasicInfo throws.
            app.QQZJZH = app.qqAccountInfo.mBasicInfo.ZJZH;
            TradeLoginBean bean = new TradeLoginBean();
            bean.account = app.QQZJZH;
            bean.token = view.getToken();
            // The saved bean holds only the account and the token, as Gson JSON.
            CacheStore.getInstance(context).putString(AccountConfig.QQ_LOGIN_INFO, new Gson().toJson(bean));
            net.startHeartbeat();
            view.qqLoginSuccess();
        }
    }
}
