/*
 * Drives the stock-trade client of QlMobileApp against a replacement server that is started for
 * each test, the way a login screen does. initGpTradeNet builds the client, and a Handler on the
 * main looper records each message. The handshake reply (code 100, arg1 0) sends the login. Tests
 * pump the looper through TestServer.await until a wanted code arrives, then check the filled
 * account, the error for a wrong password, the report for an unreachable address and the reconnect
 * after a kick. setUp and tearDown reset the app's login flags and release the reconnector.
 */
package net.alvotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static replacement.TestServer.await;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.reconnect.GpReconnector;

import com.google.gson.Gson;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import core.lib.net.conn.hq.ConnectionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.ReplacementServer;
import replacement.TestServer;

/** The stock-trade line against the replacement server, as a login screen drives it. */
@RunWith(RobolectricTestRunner.class)
public class TradeLineTest {

    private ReplacementServer server;
    private QlMobileApp app;
    /**
     * Holds copies of each message the client gave the handler, in arrival order, and tests read
     * codes, args and obj from it.
     */
    private final List<Message> got = new ArrayList<>();
    private TradeLoginBean bean;

    @Before
    public void setUp() throws Exception {
        app = QlMobileApp.getInstance();
        server = TestServer.start();
        app.isGpLogin = false;
        bean = new TradeLoginBean();
        bean.account = "10001234";
        bean.tradePwd = "123456";
    }

    @After
    public void tearDown() {
        GpReconnector.getInstance().release();
        // mTradegpNet stays null when no test connected, so it is checked before disconnecting.
        if (app.mTradegpNet != null) app.mTradegpNet.disconnect();
        app.isGpLogin = false;
        app.isgpReconnect = true;
        server.stop();
    }

    /** The configured stock-trade address (brokers.cfg row of the default broker, text before '|'). */
    private List<String> configuredAddress() {
        IniFile ini = new IniFile();
        ini.load(ini.readFile(app.getContext(), "brokers.cfg"));
        String row = StringUtils.getValue(ini.getString("addr_list", "add", ""), "addr1", '=', ',');
        return Collections.singletonList(row.split("\\|")[0]);
    }

    /** Connects as a login screen does; the hand-shake reply sends the login. */
    private void connect(List<String> addresses) {
        app.initGpTradeNet(addresses);
        app.mTradegpNet.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) keeps a copy, because the looper recycles the handled
                // message once handleMessage returns.
                got.add(Message.obtain(msg));
                // The login reply comes back as code 100 with arg1 1, which is what the awaits
                // below wait for.
                if (msg.what == 100 && msg.arg1 == 0) app.mTradegpNet.login(bean, 0);
            }
        });
        app.mTradegpNet.connect();
    }

    private boolean received(int what) {
        for (Message m : got) if (m.what == what) return true;
        return false;
    }

    @Test
    public void handshakeThenLoginFillsTheAccount() {
        List<String> addresses = configuredAddress();
        connect(addresses);
        // Waits until the latest message is the login reply, so got holds the handshake at index 0
        // and the login at index 1.
        await(() -> received(100) && got.get(got.size() - 1).arg1 == 1);

        assertEquals(0, got.get(0).arg1);
        assertEquals(146, got.get(0).arg2);
        assertEquals(1, got.get(1).arg1);
        assertEquals("10001234", app.gpAccountInfo.mBasicInfo.ZJZH);
        assertEquals("0", app.gpAccountInfo.mBasicInfo.loginType);
        assertEquals(3, app.gpAccountInfo.gdzhList.size());
        assertEquals("A123456789", app.gpAccountInfo.gdzhList.get(0).gdzh);
        assertEquals(2, app.gpAccountInfo.gdzhList.get(1).market);
        assertEquals(addresses.get(0), app.mConnectAddress.gpAddress);
    }

    @Test
    public void wrongPasswordAndDeadAddressAreReported() {
        bean.tradePwd = "000000";
        connect(configuredAddress());
        // A refused login is reported as code 102, with the server's error text in obj.
        await(() -> received(102));
        assertEquals("交易密码错误", got.get(got.size() - 1).obj);

        app.mTradegpNet.disconnect();
        got.clear();
        // Nothing listens at this address, so the connect fails and the client reports code 107
        // with arg1 1.
        connect(Collections.singletonList("nobody 127.0.0.1:1"));
        await(() -> received(107));
        assertEquals(1, got.get(0).arg1);
    }

    @Test
    public void droppedLineLogsInAgainAndSendsWhatWasQueued() {
        List<String> addresses = configuredAddress();
        // The address list and the login bean are saved as JSON under these keys before
        // connecting, for the reconnect after the kick below.
        app.spUtils.putList(addresses, "addr_trade_gp");
        app.spUtils.putString("gplogin_info", new Gson().toJson(bean));
        connect(addresses);
        await(() -> received(100) && got.get(got.size() - 1).arg1 == 1);
        // Marks the app as logged in, as a login screen would after a successful reply.
        app.isGpLogin = true;
        TradeNetClient first = app.mTradegpNet;

        // The server drops this account's session, and the await waits until the old client sees
        // its line closed.
        server.kick("10001234");
        await(() -> !first.isConnected());
        ModfiyPwdBean change = new ModfiyPwdBean();
        change.zjzh = "10001234";
        change.tradePwd = "123456";
        change.pwd = "123456";
        change.newPwd = "654321";
        // Sent through the dead client, and the server's stored password only changes to 654321
        // once a new line carries it.
        first.modifyPassword(change);

        await(() -> "654321".equals(server.data.account("10001234").password));
        // The channel kept under 5 is no longer the first client, so a new client took over the
        // line.
        assertNotSame(first, ConnectionState.getInstance().channel(5));
        assertTrue(app.mTradegpNet.isConnected());
    }
}
