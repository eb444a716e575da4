package com.sellalia.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.app.QlmobileConfig;
import com.sellalia.common.basenew.SplashActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.TradeLoginBean;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;

/**
 * The login screens of group E (xinan, zhongshan, zhongtai, zhongxinjiantou, zhongyuang), each opened from the
 * home through its broker, against the replacement server: the server's error text, the screen's own post-login
 * path, and a login that stores the account and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginGroupETest {
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final List<LoginEvent> loginEvents = new ArrayList<>();
    private ReplacementServer server;
    private QlMobileApp app;
    private LoginForGPActivity login;
    private View screen;

    @Subscribe
    public void onLogin(LoginEvent event) {
        loginEvents.add(event);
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
        if (server != null) server.stop();
    }

    @Test
    public void xinanShowsTheAccountHintOnlyWhenTheConfigSaysSoThenFetchesTheQuestionnaire() throws Exception {
        openLogin(22, "示例券商xinan", "GpTradeLoginFragment");
        logIn("10002000", "999999");
        waitFor(() -> "交易密码错误".equals(latestAlert()));

        server.data.account("10002000").basic.put("AccountHint", "请妥善保管您的交易密码");
        logIn("10002000", "222222");
        waitFor(() -> riskDialogWith("accounthint", "请妥善保管您的交易密码"));
        pressRiskButton("accounthint", "确定");
        pressRiskButton("riskInfo", "重新评估");
        assertFetchedPaper(waitStarted(RiskCheckActivity.class));
        assertFalse(app.isGpLogin);

        // With the hint switched off in qlmobile.cfg the screen neither hints nor warns: it logs in.
        app.mConfigInfo = new QlmobileConfig(app) {
            @Override
            public boolean isAccountHintEnabled() {
                return false;
            }
        };
        logIn("10002000", "222222");
        waitFor(() -> login.isFinishing());
        assertLoggedIn("10002000");
        assertNull(login.getSupportFragmentManager().findFragmentByTag("riskInfo"));
    }

    @Test
    public void zhongshanHandsTheQuestionnaireToRiskCheckAndLogsInOnItsResult() throws Exception {
        openLogin(23, "示例券商zhongshan", "LoginGpFragment");
        logIn("10002000", "999999");
        waitFor(() -> "交易密码错误".equals(latestAlert()));

        logIn("10002000", "222222");
        pressRiskButton("riskInfo", "重新评估");
        Intent paper = waitStarted(RiskCheckActivity.class);
        assertHandedOver(paper);

        shadowOf(login).receiveResult(paper, Activity.RESULT_OK, null);
        idle();
        assertLoggedIn("10002000");
    }

    @Test
    public void zhongtaiShowsTheServersErrorAndOpensTheQuestionnaireItFetched() throws Exception {
        openLogin(24, "示例券商zhongtai", "GpTradeLoginFragment");
        logIn("10001234", "999999");
        waitFor(() -> "交易密码错误".equals(latestAlert()));

        logIn("10002000", "222222");
        pressRiskButton("riskInfo", "重新评估");
        assertFetchedPaper(waitStarted(RiskCheckActivity.class));
        assertFalse(app.isGpLogin);

        logIn("10001234", "123456");
        waitFor(() -> login.isFinishing());
        assertLoggedIn("10001234");
    }

    @Test
    public void zhongxinjiantouAsksForItsPermissionsSendsTheDeviceFingerprintAndLogsInAfterRiskCheck() throws Exception {
        openLogin(25, "示例券商zhongxinjiantou", "GpTradeLoginFragment");
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE};
        assertArrayEquals(permissions, asked.requestedPermissions);

        login.onRequestPermissionsResult(1, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("请求权限被拒绝", ShadowToast.getTextOfLatestToast());
        assertEquals("手机READ_PHONE_STATE权限，是否去设置？", latestAlert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, waitStarted(null).getAction());
        login.onRequestPermissionsResult(1, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("已授权", ShadowToast.getTextOfLatestToast());

        logIn("10002000", "999999");
        waitFor(() -> "交易密码错误".equals(latestAlert()));

        app.spUtils.putString("phone", "13800001111");
        logIn("10002000", "222222");
        pressRiskButton("riskInfo", "重新评估");
        Intent paper = waitStarted(RiskCheckActivity.class);
        assertHandedOver(paper);
        TradeLoginBean sent = new Gson().fromJson(app.spUtils.getString("gplogin_info"), TradeLoginBean.class);
        assertTrue(sent.app_sys_info, sent.app_sys_info.contains("phone=13800001111;"));
        assertTrue(sent.app_sys_info, sent.app_sys_info.contains("package=" + login.getPackageName()));
        assertEquals(String.valueOf(Process.myPid()), sent.tfi_1_pid);
        assertNotNull(sent.tfi_1_thread_id);

        shadowOf(login).receiveResult(paper, Activity.RESULT_OK, null);
        idle();
        assertLoggedIn("10002000");
    }

    @Test
    public void zhongyuangShowsTheServersErrorAndOpensTheQuestionnaireItFetched() throws Exception {
        openLogin(26, "示例券商zhongyuang", "GpLoginFragment");
        assertEquals("账户类型(资金账号)", ((TextView) screen.findViewById(R.id.tv_type)).getText().toString());
        logIn("10001234", "999999");
        waitFor(() -> "交易密码错误".equals(ShadowToast.getTextOfLatestToast()));

        logIn("10002000", "222222");
        pressRiskButton("riskInfo", "重新评估");
        assertFetchedPaper(waitStarted(RiskCheckActivity.class));
        assertFalse(app.isGpLogin);

        logIn("10001234", "123456");
        waitFor(() -> login.isFinishing());
        assertLoggedIn("10001234");
    }

    // ---- helpers ----

    /** The questions, answers and paper title that the screen fetched, handed to RiskCheckActivity. */
    @SuppressWarnings("unchecked")
    private static void assertFetchedPaper(Intent paper) {
        assertEquals("个人投资者风险承受能力评估问卷", paper.getStringExtra("paper_title"));
        assertEquals("1", paper.getStringExtra("protical_index"));
        List<RiskCheckData> questions = (List<RiskCheckData>) paper.getSerializableExtra("paper_item");
        assertEquals(3, questions.size());
        assertEquals("1、您的年龄是?", questions.get(0).title);
        assertEquals("B.1-3年", questions.get(1).chooseItem.get(1));
        assertEquals(4, questions.get(2).chooseItem.size());
    }

    /** RiskCheckActivity asked to fetch the questionnaire itself, with the screen waiting for its result. */
    private void assertHandedOver(Intent paper) {
        assertEquals("1", paper.getStringExtra("protical_index"));
        assertEquals(2, paper.getIntExtra("from_where", 0));
        assertNull(paper.getSerializableExtra("paper_item"));
        assertFalse(app.isGpLogin);
        assertFalse(login.isFinishing());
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
        screen.findViewById(R.id.btn_login_trade).performClick();
        idle();
    }

    private boolean riskDialogWith(String tag, String content) {
        Fragment f = login.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.getView() != null && content.equals(f.getArguments().getString("dialog_content"));
    }

    private void pressRiskButton(String tag, String label) throws InterruptedException {
        waitFor(() -> {
            Fragment f = login.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null && findText(f.getView(), label) != null;
        });
        findButton(login.getSupportFragmentManager().findFragmentByTag(tag).getView(), label).performClick();
        idle();
    }

    /** The next activity started from the login activity of the given class (null: any); earlier ones are skipped. */
    private Intent waitStarted(Class<?> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(login).getNextStartedActivity()) != null) {
                if (type == null || type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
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
        collect(root, views);
        for (TextView v : views) if (text.equals(v.getText().toString())) return v;
        return null;
    }

    private static Button findButton(View root, String text) {
        TextView v = findText(root, text);
        assertNotNull(text, v);
        return (Button) v;
    }

    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
