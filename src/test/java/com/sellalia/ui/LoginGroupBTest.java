/*
 * Runs five broker login screens whose broker is picked by name from the broker list, and checks
 * which fragment class each broker puts in the login activity. Unlike the other groups, setUp and
 * tearDown here also reset app-wide login flags and the reconnector singleton. tearDown shuts the
 * network lines and the server before draining the main looper. The shared steps form a chain:
 * openLogin, then wrongPasswordShowsTheServerText, then questionnaireThenContinue, which ends in
 * awaitLoggedIn. guangzhou and guojin replace the last step with their own result-driven or
 * dialog-driven paths.
 */
package com.sellalia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.app.QLOptionsSDK;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.SplashActivity;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.RiskCheckData;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.AccountStore;

import net.alvotec.NetChannel;
import net.alvotec.TradeNetClient;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.reconnect.GpReconnector;

/** Login screens of group B (dongxing, fangzheng, guangzhou, guojin, huaan), each picked from the home. */
@RunWith(RobolectricTestRunner.class)
public class LoginGroupBTest extends LoginScreens {
    public LoginGroupBTest() {
        super(true);
    }

    @Override
    @Before
    public void setUp() throws Exception {
        // Reset before the base setUp runs, because the app is reached through a shared instance
        // and the huaan test turns this flag on through the options SDK.
        QlMobileApp.getInstance().isTradeLogin = false;
        GpReconnector.getInstance().release();
        super.setUp();
    }

    /** Lines and server first, then the main looper drained, so that no EventBus MAIN post is left in flight. */
    @Override
    @After
    public void tearDown() throws Exception {
        app.isGpLogin = false;
        app.isTradeLogin = false;
        GpReconnector.getInstance().release();
        // Every line the app may have opened is disconnected if present; a null entry is a line
        // this test never created.
        for (NetChannel line : new NetChannel[]{app.mTradegpNet, app.mCertifyNet, app.mHqNet, app.mHqNet1, app.mTradeqqNet}) {
            if (line != null) line.disconnect();
        }
        server.stop();
        // The pause lets the network threads post their last events, and idle then runs them on
        // the main looper, in the order the method comment asks for.
        Thread.sleep(200);
        idle();
        // Every activity the test started is taken down in lifecycle order so none outlives it.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        // Dropping this subscription and all sticky events keeps this test's events from reaching
        // the next one.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void dongxingQuestionnaireThenLoginThatTheReconnectRepeats() throws Exception {
        openLogin("示例券商dongxing", "com.sellalia.ui.dongxing.login.GpLoginFragment");
        wrongPasswordShowsTheServerText(true);
        questionnaireThenContinue();

        // The current line object is kept so the wait below can tell a new connection from the old
        // one.
        TradeNetClient line = app.mTradegpNet;
        // Clearing the stored account id makes the second wait condition true only once a fresh
        // login fills it back in.
        app.gpAccountInfo.mBasicInfo.ZJZH = "";
        // The server drops this account's connection; the app must open a new trade line and log
        // in again by itself.
        server.kick("10002000");
        waitFor(() -> app.mTradegpNet != line && "10002000".equals(app.gpAccountInfo.mBasicInfo.ZJZH));
        assertTrue(app.mTradegpNet.isConnected());
    }

    @Test
    public void fangzhengConnectsThenQuestionnaireThenLogin() throws Exception {
        openLogin("示例券商fangzheng", "com.sellalia.ui.fangzheng.login.GpLoginFragment");
        wrongPasswordShowsTheServerText(true);
        questionnaireThenContinue();
    }

    @Test
    public void guangzhouFinishesOnlyOnTheResultOfItsQuestionnaire() throws Exception {
        openLogin("示例券商guangzhou", "com.sellalia.ui.guangzhou.login.GpTradeLoginFragment");
        wrongPasswordShowsTheServerText(true);

        // A result for another request, the phone check with from_which_page 10, must neither log
        // in nor close the screen; only the questionnaire's result does.
        Intent other = new Intent(login, AuthCodeActivity.class).putExtra("from_which_page", 10);
        login.startActivityForResult(other, 1);
        shadowOf(login).receiveResult(other, Activity.RESULT_OK, null);
        idle();
        assertFalse(app.isGpLogin);
        assertFalse(login.isFinishing());

        logIn("10002000", "222222");
        waitFor(() -> dialogWith("重新评估") != null);
        click(dialogWith("重新评估"), "重新评估");
        // Taken with getNextStartedActivityForResult because the result handed back below has to
        // match this request.
        Intent paper = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(RiskCheckActivity.class.getName(), paper.getComponent().getClassName());
        assertEquals("1", paper.getStringExtra("protical_index"));
        Activity risk = start(RiskCheckActivity.class, paper);
        waitFor(() -> findText(risk.getWindow().getDecorView(), "个人投资者风险承受能力评估问卷") != null);
        // The questionnaire runs for real: the first button of each radio group is checked and the
        // form submitted, yet the user stays logged out until its result reaches the login
        // activity.
        List<RadioGroup> groups = new ArrayList<>();
        collect(risk.getWindow().getDecorView(), RadioGroup.class, groups);
        for (RadioGroup g : groups) ((RadioButton) g.getChildAt(0)).setChecked(true);
        click(risk.getWindow().getDecorView(), "提交");
        assertFalse(app.isGpLogin);

        shadowOf(login).receiveResult(paper, shadowOf(risk).getResultCode(), null);
        idle();
        awaitLoggedIn("10002000");
    }

    @Test
    public void guojinRiskTableAndDynamicEvaluationThenLogin() throws Exception {
        openLogin("示例券商guojin", "com.sellalia.ui.guojin.login.GpLoginFragment");
        // guojin reports the wrong password in a toast, not a dialog.
        wrongPasswordShowsTheServerText(false);

        logIn("10004000", "444444");
        waitFor(() -> dialogWith("风险等级对照表") != null);
        click(dialogWith("风险等级对照表"), "风险等级对照表");
        View table = dialogWith("确认");
        List<WebView> pages = new ArrayList<>();
        collect(table, WebView.class, pages);
        // The risk table's web view must load the URL held in the feng_xian_url string resource.
        assertEquals(login.getString(R.string.feng_xian_url), shadowOf(pages.get(0)).getLastLoadedUrl());
        click(table, "确认");

        click(dialogWith("动态测评"), "动态测评");
        waitFor(() -> dialogWith("您的风险承受能力等级为C3(稳健型),可投资R3及以下风险等级的产品") != null);
        assertFalse(app.isGpLogin);
        click(dialogWith("您的风险承受能力等级为C3(稳健型),可投资R3及以下风险等级的产品"), "确认");
        awaitLoggedIn("10004000");
        // Confirming the evaluation also reaches the server, which records EvaluationConfirmed as
        // 1 for this account.
        waitFor(() -> "1".equals(server.data.account("10004000").basic.get("EvaluationConfirmed")));
    }

    @Test
    public void huaanNeedsTheOptionLoginThenFetchesTheQuestionnaire() throws Exception {
        openLogin("示例券商huaan", "com.sellalia.ui.huaan.login.GpLoginFragment");
        logIn("10002000", "222222");
        // Without an options login first, the screen refuses with this alert and opens no trade
        // line.
        assertEquals("请先登录期权，然后才可以登录股票。", latestAlert());
        assertNull(app.mTradegpNet);

        // Initialising the options SDK and then setting the same token is what turns isTradeLogin
        // on, and only after that does the stock login reach the server.
        QLOptionsSDK.getInstance().initSdkData(login, () -> "sdk-token-10001234");
        QLOptionsSDK.getInstance().setToken("sdk-token-10001234");
        waitFor(() -> app.isTradeLogin);
        wrongPasswordShowsTheServerText(true);
        questionnaireThenContinue();
    }

    // ---- the shared steps ----

    /** Home, its stock-trade login entry, then the broker picked from the list, whose own screen replaces the first. */
    private void openLogin(String broker, String screenClass) {
        Activity home = start(SplashActivity.class, null);
        findText(home.getWindow().getDecorView(), home.getString(R.string.ql_gp_trade_login)).performClick();
        // Each screen is started from the intent the previous one issued, so its extras arrive as
        // the app builds them.
        login = start(LoginForGPActivity.class, shadowOf(home).getNextStartedActivity());
        screen = screenView();
        screen.findViewById(R.id.rl_account).performClick();
        Activity brokers = start(QLSelectBrokersActivity.class, shadowOf(login).getNextStartedActivity());
        // The broker list is the content root's first child; each adapter item is a String array
        // whose index 1 holds the broker name compared below.
        ListView list = (ListView) ((ViewGroup) brokers.findViewById(android.R.id.content)).getChildAt(0);
        int row = 0;
        while (!broker.equals(((String[]) list.getAdapter().getItem(row))[1])) row++;
        list.performItemClick(null, row, row);
        // screenView is read again because picking a broker swaps in that broker's fragment and
        // with it a new view.
        screen = screenView();
        Fragment shown = login.getSupportFragmentManager().findFragmentById(R.id.fl_login_screen);
        assertEquals(screenClass, shown.getClass().getName());
        assertEquals(broker, ((TextView) screen.findViewById(R.id.tv_qs)).getText().toString());
    }

    /**
     * inADialog chooses where the server's wrong-password text is expected: in the latest alert
     * when true, in the latest toast when false.
     */
    private void wrongPasswordShowsTheServerText(boolean inADialog) throws Exception {
        logIn("10002000", "999999");
        if (inADialog) {
            waitFor(() -> "交易密码错误".equals(latestAlert()));
        } else {
            waitFor(() -> "交易密码错误".equals(ShadowToast.getTextOfLatestToast()));
        }
        assertFalse(app.isGpLogin);
        assertFalse(login.isFinishing());
    }

    /**
     * The risk notice's "重新评估" opens the questionnaire that the screen fetched; back on the screen, the
     * next login's "继续登录" logs in.
     */
    @SuppressWarnings("unchecked")
    private void questionnaireThenContinue() throws Exception {
        logIn("10002000", "222222");
        waitFor(() -> dialogWith("重新评估") != null);
        click(dialogWith("重新评估"), "重新评估");
        // The start happens from the dialog click's follow-up work, so it is polled for rather
        // than read at once.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent paper = shadowOf(login).getNextStartedActivity();
        assertEquals(RiskCheckActivity.class.getName(), paper.getComponent().getClassName());
        assertEquals("个人投资者风险承受能力评估问卷", paper.getStringExtra("paper_title"));
        List<RiskCheckData> questions = (List<RiskCheckData>) paper.getSerializableExtra("paper_item");
        assertEquals(3, questions.size());
        // Question 2's second answer checks that each answer sits on its own question.
        assertEquals("B.1-3年", questions.get(1).chooseItem.get(1));
        assertFalse(app.isGpLogin);

        // A second login with the same account shows a dialog with 继续登录, and clicking it completes
        // the login.
        logIn("10002000", "222222");
        waitFor(() -> dialogWith("继续登录") != null);
        click(dialogWith("继续登录"), "继续登录");
        awaitLoggedIn("10002000");
    }

    private void awaitLoggedIn(String account) throws Exception {
        // Both the app's login flag and the closing screen are required before the stored account
        // is checked.
        waitFor(() -> app.isGpLogin && login.isFinishing());
        assertEquals(account, app.spUtils.getString("account_gp"));
        assertEquals(account, AccountStore.load(new Gson(), app.spUtils, "GP_Account1").accName);
        // Exactly one login event must have been posted, and it must carry code 3.
        assertEquals(1, loginEvents.size());
        assertEquals(3, loginEvents.get(0).getCode());
    }

    // ---- helpers ----

    /** The view of the shown dialog fragment that holds the text. */
    private View dialogWith(String text) {
        for (Fragment f : login.getSupportFragmentManager().getFragments()) {
            // Only dialog fragments that already have a view are searched, and the first one
            // holding the text wins; the null result is what waitFor callers keep polling on.
            if (f instanceof DialogFragment && f.getView() != null && findText(f.getView(), text) != null) return f.getView();
        }
        return null;
    }

    private static void click(View root, String text) {
        // The root is asserted first so that a missing dialog fails with the text as its message
        // rather than with a null dereference.
        assertNotNull(text, root);
        findText(root, text).performClick();
        // idle runs the click's main-looper work so the next step sees its effect.
        idle();
    }
}
