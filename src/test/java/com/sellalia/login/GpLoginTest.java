/*
 * Tests of the stock trade login screen against the replacement server: picking a broker, a good
 * login, error messages, the new command password dialog, the risk questionnaire, the saved
 * account, lock minutes and branch, and picking another server after a failed connect. All tests
 * share state through app.spUtils, and chooseBroker must write the broker before openLogin, or the
 * screen shows "请选择券商" as in the first test. Each test that needs a reply calls startServer before
 * it clicks login. The connect-failure test starts the server only after the failure dialog
 * appears, so its first attempt fails.
 */
package com.sellalia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.bean.Account;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.ui.LoginScreens;
import com.sellalia.utils.AccountStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import base.app.account.util.crypto.AccountCrypto;

/** Stock trade login for the minsheng broker, from the home entry, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class GpLoginTest extends LoginScreens {
    /**
     * Must equal element 1 of a broker row in QLSelectBrokersActivity's list and the prefix of
     * every stored trade address.
     */
    private static final String BROKER = "示例券商minsheng";

    public GpLoginTest() {
        super(false);
    }

    @Test
    public void pickedBrokerShowsItsNameIconAndAddresses() {
        // chooseBroker has not run, so no broker is stored yet.
        openLogin();
        assertEquals("请选择券商", text(R.id.tv_qs));
        click(R.id.rl_account);
        Intent pick = shadowOf(login).getNextStartedActivity();
        assertEquals(QLSelectBrokersActivity.class.getName(), pick.getComponent().getClassName());
        Activity brokers = start(QLSelectBrokersActivity.class, pick);
        ListView list = (ListView) ((ViewGroup) brokers.findViewById(android.R.id.content)).getChildAt(0);
        // Scans rows until element 1 of the row's String[] is BROKER; if no row matches, getItem
        // goes past the adapter's end.
        int row = 0;
        while (!BROKER.equals(((String[]) list.getAdapter().getItem(row))[1])) row++;
        list.performItemClick(null, row, row);
        idle();

        // The login screen's view is read again after the pick, before its fields are checked.
        screen = screenView();
        assertEquals(BROKER, text(R.id.tv_qs));
        ImageView icon = screen.findViewById(R.id.iv_qsicon);
        // The icon resource and brokers_code both carry 16: appicon_16 for broker code 16.
        assertEquals(R.mipmap.appicon_16, shadowOf(icon.getDrawable()).getCreatedFromResId());
        List<String> addresses = app.spUtils.getStringList("addr_trade_gp");
        assertEquals(2, addresses.size());
        for (String a : addresses) assertTrue(a, a.startsWith(BROKER) && a.endsWith("127.0.0.1:7714"));
        assertEquals(16, app.spUtils.getInt("brokers_code"));
    }

    @Test
    public void loginStoresTheAccountPostsLoginEventAndCloses() throws Exception {
        startServer();
        chooseBroker();
        // With READ_PHONE_STATE denied, the login click asks for it, and the test answers below.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        openLogin();
        ((Spinner) screen.findViewById(R.id.spinner_yyb)).setSelection(1);
        idle();
        type(R.id.et_user, "10001234");
        type(R.id.et_pwd, "123456");
        click(R.id.btn_login_trade);
        // Robolectric only records the request, so the test passes the denial to
        // onRequestPermissionsResult itself, with the same request code 122.
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        assertEquals(122, asked.requestCode);
        login.onRequestPermissionsResult(122, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        // The login reply arrives asynchronously, so the test waits on the flag, not a fixed
        // delay.
        waitFor(() -> app.isGpLogin);
        assertTrue(login.isFinishing());
        assertEquals("10001234", app.spUtils.getString("account_gp"));
        Account saved = AccountStore.load(new Gson(), app.spUtils, "GP_Account1");
        assertEquals("10001234", saved.accName);
        assertEquals(3, saved.lst.size());
        assertEquals(1, loginEvents.size());
        assertEquals(3, loginEvents.get(0).getCode());
        assertEquals(1, app.spUtils.getInt("Busines_Code"));
        // The denied permission at 377 leads to this IMEI value.
        assertEquals("NoPermissionGetIMEI", app.IMEI);
    }

    @Test
    public void emptyAccountWrongCaptchaAndWrongPasswordShowTheMessageAndDoNotLogIn() throws Exception {
        startServer();
        chooseBroker();
        openLogin();
        // An empty account is refused before any trade line is created, so mTradegpNet stays null.
        click(R.id.btn_login_trade);
        assertEquals("输入账户不能为空！", ShadowToast.getTextOfLatestToast());
        assertNull(app.mTradegpNet);

        type(R.id.et_user, "10001234");
        type(R.id.et_pwd, "123456");
        // Whatever et_authCode holds, the typed value differs from it: "0000" becomes "1111",
        // anything else "0000".
        String captcha = text(R.id.et_authCode);
        type(R.id.et_authCode, captcha.equals("0000") ? "1111" : "0000");
        click(R.id.btn_login_trade);
        assertEquals("验证码不正确!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A wrong captcha also stops before the trade line is created.
        assertNull(app.mTradegpNet);

        type(R.id.et_pwd, "999999");
        click(R.id.btn_login_trade);
        // The wrong password is rejected by the server, so the alert appears only after its reply.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "交易密码错误".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(app.isGpLogin);
        assertFalse(login.isFinishing());
        assertTrue(loginEvents.isEmpty());
    }

    @Test
    public void loginTypeOneAsksForTheNewCommandPasswordThenLogsIn() throws Exception {
        startServer();
        chooseBroker();
        openLogin();
        type(R.id.et_user, "10003000");
        type(R.id.et_pwd, "333333");
        click(R.id.btn_login_trade);
        // Account 10003000 gets a dialog with et_newPwd before the login completes, so isGpLogin
        // is still false.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.et_newPwd) != null);
        assertFalse(app.isGpLogin);

        // Old password 111111, new 654321 entered twice; after "确定" the server must store 654321
        // as the command password (checked at 434).
        Dialog change = ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.et_pwd)).setText("111111");
        ((EditText) change.findViewById(R.id.et_newPwd)).setText("654321");
        ((EditText) change.findViewById(R.id.et_confirmPwd)).setText("654321");
        findButton(change.getWindow().getDecorView(), "确定").performClick();
        waitFor(() -> app.isGpLogin);
        assertEquals("654321", server.data.account("10003000").commandPassword);
        assertTrue(login.isFinishing());
    }

    @Test
    public void riskNoticeOpensTheFetchedQuestionnaireAndItsResultLogsIn() throws Exception {
        startServer();
        chooseBroker();
        openLogin();
        type(R.id.et_user, "10002000");
        type(R.id.et_pwd, "222222");
        click(R.id.btn_login_trade);
        // The notice is the DialogFragment tagged "riskInfo"; its view exists only once it is
        // shown.
        waitFor(() -> riskNotice() != null && riskNotice().getView() != null);
        findButton(riskNotice().getView(), "重新评估").performClick();
        idle();

        // The questionnaire is started for a result, with protical_index "1".
        Intent paper = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(RiskCheckActivity.class.getName(), paper.getComponent().getClassName());
        assertEquals("1", paper.getStringExtra("protical_index"));
        Activity risk = start(RiskCheckActivity.class, paper);
        waitFor(() -> findText(risk.getWindow().getDecorView(), "个人投资者风险承受能力评估问卷") != null);
        View page = risk.getWindow().getDecorView();
        assertNotNull(findText(page, "1、您的年龄是?"));
        List<RadioGroup> groups = new ArrayList<>();
        // collect finds three RadioGroups, one per question; the first option of each is then
        // checked.
        collect(page, RadioGroup.class, groups);
        assertEquals(3, groups.size());
        assertEquals("B.1-3年", ((RadioButton) groups.get(1).getChildAt(1)).getText().toString());
        for (RadioGroup g : groups) ((RadioButton) g.getChildAt(0)).setChecked(true);
        findButton(page, "提交").performClick();
        // Submitting only sets RESULT_OK; the login finishes after the test delivers that result
        // at 466.
        assertEquals(Activity.RESULT_OK, shadowOf(risk).getResultCode());
        assertFalse(app.isGpLogin);

        shadowOf(login).receiveResult(paper, Activity.RESULT_OK, null);
        idle();
        assertTrue(app.isGpLogin);
        assertTrue(login.isFinishing());
    }

    @Test
    public void savedAccountLockMinutesAndBranchKeepTheChoice() {
        // A stored account count of 1 with an account under "GP_Account1" gives the screen a saved
        // account to offer.
        app.spUtils.putInt("GPACCOUNTVELUE", 1);
        Account saved = new Account();
        saved.accName = "10001234";
        AccountStore.save(saved, new Gson(), app.spUtils, "GP_Account1");
        chooseBroker();
        openLogin();

        click(R.id.iv_user);
        Intent manage = shadowOf(login).getNextStartedActivityForResult().intent;
        // The account manager is told which page opened it through this extra, 14 here.
        assertEquals(14, manage.getIntExtra("from_which_page_account", 0));
        Activity accounts = start(AccountManageActivity.class, manage);
        ListView list = (ListView) ((ViewGroup) accounts.findViewById(android.R.id.content)).getChildAt(0);
        // The row masks the middle: 10001234 has eight digits, shown as 100 + ** + 234.
        assertEquals("100**234", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // The manager's result is forwarded to the login screen by hand, as Robolectric does not
        // deliver it.
        shadowOf(login).receiveResult(manage, shadowOf(accounts).getResultCode(), shadowOf(accounts).getResultIntent());
        idle();
        // The field shows the masked account, not the plain digits.
        assertEquals(AccountCrypto.mask("10001234"), text(R.id.et_user));
        assertFalse(login.isFinishing());

        click(R.id.layout_logingp_on);
        PopupWindow minutes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        findText(minutes.getContentView(), "10分钟").performClick();
        assertEquals("10分钟", text(R.id.tv_logingp_minute));
        // The pick is kept twice: in preferences under "ProgressTimeGP_progress" and in
        // app.ProgressTimeGP.
        assertEquals("10", app.spUtils.getString("ProgressTimeGP_progress"));
        assertEquals("10", app.ProgressTimeGP);

        Spinner branches = screen.findViewById(R.id.spinner_yyb);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_yyb_code).getVisibility());
        // Three branches are offered; the one at position 2 sets yybCode "1003".
        assertEquals(3, branches.getAdapter().getCount());
        branches.setSelection(2);
        idle();
        assertEquals("1003", app.yybCode);
    }

    @Test
    public void afterAConnectFailureThePickedServerIsUsed() throws Exception {
        // No server is started yet, so the connect fails and the failure dialog appears.
        chooseBroker();
        openLogin();
        type(R.id.et_user, "10001234");
        type(R.id.et_pwd, "123456");
        click(R.id.btn_login_trade);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "连接交易服务器失败!") != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_yes).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        List<ListView> lists = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), ListView.class, lists);
        ListView servers = lists.get(0);
        // The picker lists the broker's two stored trade addresses.
        assertEquals(2, servers.getAdapter().getCount());

        // The server starts only now, so the retry on the picked address can succeed.
        startServer();
        // Read before the click, to compare with the address the login then uses.
        String picked = app.spUtils.getStringList("addr_trade_gp").get(1);
        servers.performItemClick(null, 1, 1);
        waitFor(() -> app.isGpLogin);
        assertEquals(picked, app.mConnectAddress.gpAddress);
    }

    // ---- helpers ----

    /** The broker chosen earlier, as QLSelectBrokersActivity stores it. */
    private void chooseBroker() {
        // The same keys and values QLSelectBrokersActivity stores, as the first test asserts for
        // code 16.
        app.spUtils.putInt("brokers_code", 16);
        app.spUtils.putString("brokers_name", BROKER);
    }

    private DialogFragment riskNotice() {
        // Null until the login shows the risk notice under this tag.
        return (DialogFragment) ((LoginForGPActivity) login).getSupportFragmentManager().findFragmentByTag("riskInfo");
    }
}
