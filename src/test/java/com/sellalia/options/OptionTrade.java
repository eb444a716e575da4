package com.sellalia.options;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.newlogin.QQTradeLoginPresenter;
import com.sellalia.newlogin.TradeLoginView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;

/** Test helper: the replacement server, the option-trade token login, waiting and finding views. */
public class OptionTrade {

    public static final String ACCOUNT = "10001234";
    public static final String TOKEN = "sdk-token-10001234";

    public static ReplacementServer startServer() throws Exception {
        return ReplacementServer.start(new File("stubs/server-data.json"), new File("src/main/assets"));
    }

    /** Logs in to option trading with the host app's token, as QLOptionsSDK.setToken does. */
    public static void login() {
        QlMobileApp app = QlMobileApp.getInstance();
        QQTradeLoginPresenter presenter = new QQTradeLoginPresenter(new TradeLoginView() {
            public void qqLoginSuccess() { }
            public void qqLoginFail(String error) { throw new AssertionError(error); }
            public void qqTradeConnectSuccess() { }
            public void qqTradeConnectFail() { }
            public String getToken() { return TOKEN; }
            public void handlerMsg(Message msg) { }
        }, null, app.getContext());
        presenter.init();
        presenter.connect();
        await(() -> app.isTradeLogin);
    }

    public static void logout(ReplacementServer server) {
        QlMobileApp app = QlMobileApp.getInstance();
        if (app.mTradeqqNet != null) app.mTradeqqNet.disconnect();
        app.isTradeLogin = false;
        if (server != null) server.stop();
    }

    /** Places a 买入开仓 order through the option-trade line and waits until the server holds it. */
    public static void buyOpen(ReplacementServer server, String code, String price, int quantity) {
        QlMobileApp app = QlMobileApp.getInstance();
        int before = server.data.account(ACCOUNT).orders.size();
        OrderBean bean = new OrderBean();
        bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        bean.hydm = code;
        bean.market = 18;
        bean.gdzh = "A123456789";
        bean.mmlb = 1;
        bean.kpcFlag = 1;
        bean.wtPrice = price;
        bean.wtNum = quantity;
        app.mTradeqqNet.sendOrder(bean);
        await(() -> server.data.account(ACCOUNT).orders.size() > before);
    }

    /** Runs the main looper (and its clock) until done. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000; long t0 = System.currentTimeMillis();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        System.out.println("AWAIT " + (System.currentTimeMillis() - t0) + " " + new Throwable().getStackTrace()[1]);
    }

    /** The last shown TextView under root with this text (a dialog's button after its title), or null. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        TextView found = root instanceof TextView && text.contentEquals(((TextView) root).getText()) ? (TextView) root : null;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView last = findText(((ViewGroup) root).getChildAt(i), text);
                if (last != null) found = last;
            }
        }
        return found;
    }
}
