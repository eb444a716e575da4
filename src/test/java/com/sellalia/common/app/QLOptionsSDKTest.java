/*
 * Drives the SDK facade the way a host activity would, against a replacement server started for
 * each test: init with a token supplier, then setToken and jumpToPage. Each test checks
 * certification, quote and trade logins, stored preferences, toasts, dialogs and which screen each
 * jump starts. A shadow of the asset reader rewrites the broker code in the bundled config, so a
 * test can run as a different broker. The app and the connection state are shared instances, so
 * tearDown closes every channel, clears the trade-login flag and idles the main looper before
 * stopping the server.
 */
package com.sellalia.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static replacement.TestServer.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mszq.sjqqb.R;
import com.sellalia.common.service.TmenuService;
import com.sellalia.utils.AssetUtils;

import core.lib.net.conn.hq.ConnectionState;
import net.alvotec.NetChannel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;
import replacement.TestServer;

/** The SDK facade as a host app drives it, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sellalia.utils", shadows = QLOptionsSDKTest.HostConfig.class)
public class QLOptionsSDKTest {

    /** The host broker's qlmobile.cfg: the app's own, with the test's [login] qsdm. */
    @Implements(value = AssetUtils.class, isInAndroidSdk = false)
    public static class HostConfig {
        /**
         * Static, so setUp puts it back to "0" before each test; a test that needs another broker
         * sets it before calling init.
         */
        static String qsdm = "0";

        @Implementation
        protected static String readAsset(Context ctx, String name) {
            try {
                // The path is relative to the working directory, so the tests must be run from the
                // module root to find the assets.
                String text = new String(Files.readAllBytes(Paths.get("src/main/assets", name)), StandardCharsets.UTF_8);
                // Only the exact text "qsdm=0" is replaced; with the default "0" the config comes
                // back unchanged.
                return "qlmobile.cfg".equals(name) ? text.replace("qsdm=0", "qsdm=" + qsdm) : text;
            } catch (IOException e) {
                // A missing or unreadable asset yields an empty string instead of an exception.
                return "";
            }
        }
    }

    private ReplacementServer server;
    private Activity host;
    /**
     * Not final: the supplier passed to init reads this field at call time, so assigning a new
     * value changes what the SDK gets next.
     */
    private String token = "sdk-token-10001234";
    private final QLOptionsSDK sdk = QLOptionsSDK.getInstance();
    /**
     * Collects the messages that jumpToPage hands to its failure callback.
     */
    private final List<String> fails = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        HostConfig.qsdm = "0";
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        QlMobileApp app = QlMobileApp.getInstance();
        for (NetChannel line : new NetChannel[]{app.mCertifyNet, app.mHqNet, app.mHqNet1, app.mTradeqqNet}) {
            if (line != null) line.disconnect();
        }
        // Cleared so the next test on the shared app starts out logged out of trading.
        app.isTradeLogin = false;
        // Runs the main-thread work queued during the test before the server stops.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    private void init() {
        // A supplier is passed instead of the value, so later changes to token take effect.
        sdk.initSdkData(host, () -> token);
    }

    private static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    private static boolean logged(String text) {
        // Exact match on the message, looked up under the SDK's log tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QLOptionsSDK")) if (text.equals(item.msg)) return true;
        return false;
    }

    /** Jumps and returns the screen that opens, opened as the system would. */
    private Activity jump(QLOptionsSDK.JumpPage page) {
        // Failures are recorded in fails instead of throwing, so a test can assert on them.
        sdk.jumpToPage(host, page, fails::add);
        // The screen may start only after a login finishes, so the test polls instead of checking
        // once.
        await(() -> shadowOf(application()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(application()).getNextStartedActivity();
        try {
            // The screen class is resolved from the intent by name, so the test does not have to
            // refer to each screen class.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // An unknown class name turns into a failed assertion.
            throw new AssertionError(e);
        }
    }

    @Test
    public void initCertifiesLogsInToQuotesAndFetchesTheTradeMenu() {
        init();
        await(() -> shadowOf(application()).peekNextStartedService() != null);
        Intent service = shadowOf(application()).getNextStartedService();
        assertEquals(TmenuService.class.getName(), service.getComponent().getClassName());
        // Index 2 is the connection these tests treat as the quote login.
        assertTrue(ConnectionState.getInstance().channel(2).isConnected());

        // The captured intent is run by hand, because Robolectric does not start the service
        // itself.
        Robolectric.buildService(TmenuService.class, service).create().startCommand(0, 1);
        QlMobileApp app = QlMobileApp.getInstance();
        // Waits until the menu fetched from the server has its two entries.
        await(() -> app.mTMenu.menuList.size() == 2);
        assertEquals("50ETF购3月2450", app.mTMenu.menuList.get(0).name);
        // The menu is also stored in preferences under "txbj_menu".
        assertTrue(app.spUtils.getString("txbj_menu").contains("10006002"));
    }

    @Test
    public void refusedCertifyGivesCertFail() {
        // With an empty app list the server refuses certification, so a failure toast is expected
        // and no quote connection is made.
        server.data.apps.clear();
        init();
        await(() -> "认证失败".equals(ShadowToast.getTextOfLatestToast()));
        // Null rather than disconnected: the quote channel was never created.
        assertNull(ConnectionState.getInstance().channel(2));
    }

    @Test
    public void tokenLogsInToOptionTradeAndANewTokenReplacesTheLogin() {
        init();
        // Setting the token is what starts the option-trade login.
        sdk.setToken(token);
        QlMobileApp app = QlMobileApp.getInstance();
        await(() -> app.isTradeLogin);
        assertTrue(logged("登录期权交易成功"));
        // The account number 10001234 is the digits at the end of the token.
        assertEquals("10001234", app.qqAccountInfo.mBasicInfo.ZJZH);
        assertTrue(app.spUtils.getString("qqlogin_info").contains(token));

        token = "expired-token";
        // A new token clears the login flag and the stored login info at once, before the new
        // login attempt completes.
        sdk.setToken(token);
        assertFalse(app.isTradeLogin);
        assertEquals("", app.spUtils.getString("qqlogin_info"));
        // The login with the expired token then fails and is logged as such.
        await(() -> logged("登录期权交易失败:token无效或已过期"));
        assertFalse(app.isTradeLogin);
    }

    @Test
    public void quotePagesOpenAfterTheQuoteLoginAndTheHomeOpens() {
        init();
        await(() -> shadowOf(application()).getNextStartedService() != null);
        // Dropping the quote connection forces the quote jump to log in again, which is what the
        // dialog and channel checks below exercise.
        QlMobileApp.getInstance().mHqNet.disconnect();

        Activity board = jump(QLOptionsSDK.JumpPage.PAGE_QQHQ);
        assertEquals("QQBDActivity", board.getClass().getSimpleName());
        // Once the login is done, the progress dialog is either absent or closed.
        assertFalse(QLOptionsSDK.prodialogUtils != null && QLOptionsSDK.prodialogUtils.isShowing());
        assertTrue(ConnectionState.getInstance().channel(2).isConnected());
        assertEquals("ZxActivity", jump(QLOptionsSDK.JumpPage.PAGE_OPTIONAL).getClass().getSimpleName());
        assertEquals("SplashActivity", jump(QLOptionsSDK.JumpPage.PAGE_HOMEPAGE).getClass().getSimpleName());
        // None of the three jumps reported a failure.
        assertTrue(fails.isEmpty());
    }

    @Test
    public void aRefusedCertifyClosesTheQuoteJumpsProgressDialog() {
        init();
        await(() -> shadowOf(application()).getNextStartedService() != null);
        QlMobileApp.getInstance().mHqNet.disconnect();
        // Makes the certify that the jump triggers get refused.
        server.data.apps.clear();
        // Clears earlier toasts, so an old failure toast cannot satisfy the wait.
        ShadowToast.reset();
        sdk.jumpToPage(host, QLOptionsSDK.JumpPage.PAGE_QQHQ, fails::add);
        // The progress dialog is already showing when jumpToPage returns.
        assertTrue(QLOptionsSDK.prodialogUtils.isShowing());
        await(() -> "认证失败".equals(ShadowToast.getTextOfLatestToast()));
        // On refusal the dialog field is set to null, not merely dismissed.
        assertNull(QLOptionsSDK.prodialogUtils);
    }

    @Test
    public void tradePagesLogInWithTheTokenFirstAndTheHomeIsRefused() {
        // Runs as broker 75 with no token, so trade pages must log in with the token first.
        HostConfig.qsdm = "75";
        token = "";
        init();
        // With an empty token, the trade jump shows a dialog message instead of opening a screen.
        sdk.jumpToPage(host, QLOptionsSDK.JumpPage.PAGE_SEARCH, fails::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("登录期权交易失败:无token值", ((TextView) dialog.findViewById(R.id.tv_dialog_message)).getText().toString());

        token = "sdk-token-10001234";
        // With the token restored, the first trade jump logs in before the screen opens.
        assertEquals("TradeOptionsActivity", jump(QLOptionsSDK.JumpPage.PAGE_TRADE_QQ).getClass().getSimpleName());
        assertTrue(QlMobileApp.getInstance().isTradeLogin);
        assertEquals("OptionsOpenActivity", jump(QLOptionsSDK.JumpPage.PAGE_POSITION).getClass().getSimpleName());
        assertEquals("OptionsQueryActivity", jump(QLOptionsSDK.JumpPage.PAGE_SEARCH).getClass().getSimpleName());
        Activity order = jump(QLOptionsSDK.JumpPage.PAGE_ORDER);
        assertEquals("SubMainActivity", order.getClass().getSimpleName());
        // The order page opens a tab screen at index 4; the default of 0 would fail if the extra
        // were missing.
        assertEquals(4, order.getIntent().getIntExtra("sub_index", 0));
        // The contract info stored along the way carries market 18.
        assertTrue(QlMobileApp.getInstance().spUtils.getString("hyinfo").contains("\"market\":18"));

        // Drains the activity starts made by the opened screens, so the null check below sees only
        // what the home jump starts.
        while (shadowOf(application()).getNextStartedActivity() != null) {
            // what the opened screens started themselves
        }
        sdk.jumpToPage(host, QLOptionsSDK.JumpPage.PAGE_HOMEPAGE, fails::add);
        // For this broker the home jump is refused with exactly one failure message and starts
        // nothing.
        assertEquals("[不支持的跳转方式]", fails.toString());
        assertNull(shadowOf(application()).getNextStartedActivity());
    }
}
