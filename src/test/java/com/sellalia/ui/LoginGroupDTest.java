package com.sellalia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.reconnect.GpReconnector;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.app.BusEvent;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.SplashActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.RiskInfoDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.RiskCheckData;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.AccountStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;

/**
 * The login screens of group D (pingan, qlmoni, wanlian, wukuang, xibuetf), each opened from the home through
 * its broker, against the replacement server: the server's error text, the screen's own post-login path, and a
 * login that stores the account and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginGroupDTest {
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final List<LoginEvent> loginEvents = new ArrayList<>();
    private final List<Object> busEvents = new ArrayList<>();
    private ReplacementServer server;
    private QlMobileApp app;
    private LoginForGPActivity login;
    private View screen;

    @Subscribe
    public void onLogin(LoginEvent event) {
        loginEvents.add(event);
    }

    @Subscribe
    public void onBus(BusEvent event) {
        busEvents.add(event.getData());
    }

    @Before
    public void setUp() throws Exception {
        app = QlMobileApp.getInstance();
        app.isGpLogin = false;
        app.mBrokersInfo = null;
        app.mTradegpNet = null;
        app.gpAccountInfo = new AccountInfo();
        app.resetConfigurationFile();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        EventBus.getDefault().register(this);
        server = ReplacementServer.start(new File("stubs/server-data.json"), new File("src/main/assets"));
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeStickyEvent(LoginEvent.class);
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        app.isGpLogin = false;
        if (app.mTradegpNet != null) app.mTradegpNet.disconnect();
        GpReconnector.getInstance().release();
        app.isgpReconnect = true;
        if (server != null) server.stop();
    }

    @Test
    public void pinganSendsItsDeviceFieldsSkipsTheRiskNoticeAndItsDroppedLineLogsInAgain() throws Exception {
        openLogin(17, "示例券商pingan", "GpTradeLoginFragment");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        logIn("10002000", "999999");
        login.onRequestPermissionsResult(122, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> "交易密码错误".equals(latestAlert()));
        assertEquals("ERR9402", savedLogin().imei);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((BatteryManager) login.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76);
        logIn("10002000", "222222");
        waitFor(() -> login.isFinishing());
        assertLoggedIn("10002000");
        assertEquals(76, savedLogin().batteryPercentage);

        server.kick("10002000");
        waitFor(() -> busEvents.contains("DisconnectGPSucceed"));
        assertTrue(app.mTradegpNet.isConnected());
    }

    @Test
    public void qlmoniShowsTheRiskTableAndTheDynamicEvaluationWhoseConfirmationLogsIn() throws Exception {
        openLogin(18, "示例券商qlmoni", "GpLoginFragment");
        logIn("10004000", "999999");
        waitFor(() -> "交易密码错误".equals(ShadowToast.getTextOfLatestToast()));

        logIn("10004000", "444444");
        pressRiskButton("riskInfo", "风险等级对照表");
        RiskInfoDialog table = waitDialogTitled("风险等级对照表");
        assertEquals(login.getString(R.string.feng_xian_url), table.getArguments().getString("data_url"));
        findButton(table.getView(), "确认").performClick();
        idle();

        pressRiskButton("riskInfo", "动态测评");
        RiskInfoDialog evaluation = waitDialogTitled("动态测评");
        assertEquals("您的风险承受能力等级为C3(稳健型),可投资R3及以下风险等级的产品",
                evaluation.getArguments().getString("dialog_content"));
        assertFalse(app.isGpLogin);
        findButton(evaluation.getView(), "确认").performClick();
        waitFor(() -> login.isFinishing());
        assertLoggedIn("10004000");
        waitFor(() -> "1".equals(server.data.account("10004000").basic.get("EvaluationConfirmed")));
    }

    @Test
    public void wanlianShowsTheServersErrorAndOpensTheQuestionnaireItFetched() throws Exception {
        openLogin(19, "示例券商wanlian", "LoginGpFragment");
        click(R.id.iv_accType);
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
        idle();
        assertEquals("账户类型(客户号)", ((TextView) screen.findViewById(R.id.tv_type)).getText().toString());
        logIn("10001234", "999999");
        waitFor(() -> "交易密码错误".equals(latestAlert()));
        fetchedQuestionnaireThenLogin();
        assertEquals(7, app.gpAccountInfo.mBasicInfo.accountType);
    }

    @Test
    public void wukuangHandsTheQuestionnaireToRiskCheckAndLogsInOnItsResult() throws Exception {
        openLogin(20, "示例券商wukuang", "GpLoginFragment");
        logIn("10002000", "999999");
        waitFor(() -> "交易密码错误".equals(latestAlert()));

        logIn("10002000", "222222");
        pressRiskButton("riskInfo", "重新评估");
        Intent paper = waitStarted(RiskCheckActivity.class);
        assertEquals("1", paper.getStringExtra("protical_index"));
        assertEquals(2, paper.getIntExtra("from_where", 0));
        assertFalse(app.isGpLogin);

        shadowOf(login).receiveResult(paper, Activity.RESULT_OK, null);
        idle();
        assertLoggedIn("10002000");
    }

    @Test
    public void xibuetfConnectsShowsTheServersErrorFetchesTheQuestionnaireAndClosesTheLineAfterLogin()
            throws Exception {
        openLogin(21, "示例券商xibuetf", "GpLoginFragment");
        logIn("10001234", "999999");
        waitFor(() -> "交易密码错误".equals(latestAlert()));
        fetchedQuestionnaireThenLogin();
        waitFor(() -> !app.mTradegpNet.isConnected());
    }

    // ---- helpers ----

    /**
     * The risk notice's "重新评估" makes the screen fetch questions, answers and paper and open RiskCheckActivity
     * with them, without logging in; a plain account then logs in.
     */
    @SuppressWarnings("unchecked")
    private void fetchedQuestionnaireThenLogin() throws Exception {
        logIn("10002000", "222222");
        pressRiskButton("riskInfo", "重新评估");
        Intent paper = waitStarted(RiskCheckActivity.class);
        assertEquals("个人投资者风险承受能力评估问卷", paper.getStringExtra("paper_title"));
        assertEquals("1", paper.getStringExtra("protical_index"));
        List<RiskCheckData> questions = (List<RiskCheckData>) paper.getSerializableExtra("paper_item");
        assertEquals(3, questions.size());
        assertEquals("1、您的年龄是?", questions.get(0).title);
        assertEquals("B.1-3年", questions.get(1).chooseItem.get(1));
        assertEquals(4, questions.get(2).chooseItem.size());
        assertFalse(app.isGpLogin);

        logIn("10001234", "123456");
        waitFor(() -> login.isFinishing());
        assertLoggedIn("10001234");
    }

    private TradeLoginBean savedLogin() {
        return new Gson().fromJson(app.spUtils.getString("gplogin_info"), TradeLoginBean.class);
    }

    private void assertLoggedIn(String account) {
        assertTrue(login.isFinishing());
        assertTrue(app.isGpLogin);
        assertEquals(account, app.spUtils.getString("account_gp"));
        assertEquals(account, AccountStore.load(new Gson(), app.spUtils, "GP_Account1").accName);
        assertEquals(1, loginEvents.size());
        assertEquals(3, loginEvents.get(0).getCode());
    }

    /** Home, its stock-trade login entry, then the login screen of the broker picked before. */
    private void openLogin(int qsdm, String broker, String screenClass) {
        app.spUtils.putInt("brokers_code", qsdm);
        app.spUtils.putString("brokers_name", broker);
        Activity home = start(SplashActivity.class, null);
        findText(home.getWindow().getDecorView(), home.getString(R.string.ql_gp_trade_login)).performClick();
        login = start(LoginForGPActivity.class, shadowOf(home).getNextStartedActivity());
        idle();
        Fragment f = login.getSupportFragmentManager().findFragmentById(R.id.fl_login_screen);
        assertEquals("com.sellalia.ui." + broker.substring(4) + ".login." + screenClass, f.getClass().getName());
        screen = f.getView();
        assertEquals(broker, ((TextView) screen.findViewById(R.id.tv_qs)).getText().toString());
    }

    private void logIn(String account, String password) {
        ((EditText) screen.findViewById(R.id.et_user)).setText(account);
        ((EditText) screen.findViewById(R.id.et_pwd)).setText(password);
        click(R.id.btn_login_trade);
    }

    private void pressRiskButton(String tag, String label) throws InterruptedException {
        waitFor(() -> {
            Fragment f = login.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null && findText(f.getView(), label) != null;
        });
        findButton(login.getSupportFragmentManager().findFragmentByTag(tag).getView(), label).performClick();
        idle();
    }

    private RiskInfoDialog waitDialogTitled(String title) throws InterruptedException {
        RiskInfoDialog[] found = new RiskInfoDialog[1];
        waitFor(() -> {
            for (Fragment f : login.getSupportFragmentManager().getFragments()) {
                if (f instanceof RiskInfoDialog && f.getView() != null
                        && title.equals(f.getArguments().getString("dialog_title"))) {
                    found[0] = (RiskInfoDialog) f;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The next activity the login screen started that is of the given class (earlier ones are skipped). */
    private Intent waitStarted(Class<?> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(login).getNextStartedActivity()) != null) {
                if (type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    private static TextView findText(View root, String text) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (TextView v : views) if (text.equals(v.getText().toString())) return v;
        return null;
    }

    private static Button findButton(View root, String text) {
        TextView v = findText(root, text);
        assertNotNull(text, v);
        return (Button) v;
    }

    private static <T> T first(View root, Class<T> type) {
        List<T> views = new ArrayList<>();
        collect(root, type, views);
        return views.get(0);
    }

    private static <T> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }
}
