package com.sellalia.newlogin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import com.sellalia.common.app.LibInitializer;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.service.TmenuService;

import core.lib.net.conn.hq.ConnectionState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SdkScratchTest implements CertLoginView, HqLoginView, TradeLoginView {
    ReplacementServer server;
    List<String> events = new ArrayList<>();
    String token = "sdk-token-10001234";

    @Before
    public void setUp() throws Exception {
        server = ReplacementServer.start(new File("stubs/server-data.json"), new File("src/main/assets"));
    }

    @After
    public void tearDown() { server.stop(); }

    private static void await(BooleanSupplier done) {
        long end = SystemClock.uptimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    @Test
    public void flow() {
        Application app = RuntimeEnvironment.getApplication();
        LibInitializer.init(app);
        QlMobileApp q = QlMobileApp.getInstance();
        CertLoginPresenter c = new CertLoginPresenter(this, null);
        c.init(); c.connect();
        await(() -> events.contains("hq ok") || events.stream().anyMatch(e -> e.startsWith("fail")));
        System.out.println("EVENTS " + events + " passport=" + q.passport);
        assertNotNull(ConnectionState.getInstance().channel(2));
        Robolectric.buildService(TmenuService.class).create().startCommand(0, 1);
        await(() -> q.mTMenu.menuList.size() == 2);
        System.out.println("MENU " + q.spUtils.getString("txbj_menu"));
        QQTradeLoginPresenter t = new QQTradeLoginPresenter(this, null, app);
        t.init(); t.connect();
        await(() -> events.contains("qq ok") || events.stream().anyMatch(e -> e.startsWith("qqfail")));
        System.out.println("EVENTS " + events + " zjzh=" + q.qqAccountInfo.mBasicInfo.ZJZH + " " + q.spUtils.getString("qqlogin_info"));
        token = "bad";
        q.mTradeqqNet.disconnect();
        t = new QQTradeLoginPresenter(this, null, app);
        t.init(); t.connect();
        await(() -> events.stream().anyMatch(e -> e.startsWith("qqfail")));
        System.out.println("EVENTS " + events);
        server.data.apps.clear();
        c.init(); c.connect();
        await(() -> events.stream().anyMatch(e -> e.startsWith("fail")));
        System.out.println("EVENTS " + events);
    }

    public void certSuccess() { events.add("cert ok"); new QlghLoginPresenter(this, null, null) {{ init(); connect(); }}; }
    public void certFail(String e) { events.add("fail " + e); }
    public void showErrorMessage(String m) {}
    public void handlerMsg(Message m) {}
    public void hqLoginSuccess() { events.add("hq ok"); }
    public void hqLoginFail(String e) { events.add("fail hq " + e); }
    public void qqLoginSuccess() { events.add("qq ok"); }
    public void qqLoginFail(String e) { events.add("qqfail " + e); }
    public void qqTradeConnectSuccess() { events.add("qq conn"); }
    public void qqTradeConnectFail() { events.add("qq connfail"); }
    public String getToken() { return token; }
}
