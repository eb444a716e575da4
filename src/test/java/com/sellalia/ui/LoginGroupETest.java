/*
 * Covers five broker screens picked by index, broker name and fragment class, plus extra cases for
 * zhongxinjiantou and zhongyuang. Besides the shared error and questionnaire steps, it checks an
 * account hint that depends on the app config and the runtime permission flow with its settings
 * shortcut. It also checks device fingerprint fields in the saved login request, results that must
 * not log in, and the branch code sent after the branch drop-down is used. assertHandedOver and
 * riskDialogWith check the hand-off to RiskCheckActivity and a tagged risk dialog by its
 * dialog_content argument.
 */
package com.sellalia.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.app.QlmobileConfig;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.sdx.RiskCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The login screens of group E (xinan, zhongshan, zhongtai, zhongxinjiantou, zhongyuang), each opened from the
 * home through its broker, against the replacement server: the server's error text, the screen's own post-login
 * path, and a login that stores the account and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginGroupETest extends LoginScreens {
    public LoginGroupETest() {
        super(true);
    }

    @Test
    public void xinanShowsTheAccountHintOnlyWhenTheConfigSaysSoThenFetchesTheQuestionnaire() throws Exception {
        openLogin(22, "示例券商xinan", "GpTradeLoginFragment");
        logIn("10002000", "999999");
        waitFor(() -> "交易密码错误".equals(latestAlert()));

        // Setting AccountHint on the server makes the next login show it in a dialog tagged
        // accounthint ahead of the risk notice.
        server.data.account("10002000").basic.put("AccountHint", "请妥善保管您的交易密码");
        logIn("10002000", "222222");
        waitFor(() -> riskDialogWith("accounthint", "请妥善保管您的交易密码"));
        // The hint must be dismissed with 确定 before the riskInfo notice can be pressed.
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
        // No riskInfo fragment shows that the risk notice is skipped as well, not just the hint.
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

        // The risk path uses the second account, while the error and the final login use 10001234.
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
        // Opening the screen at once asks for phone-state and network-state permissions, in that
        // order, with request code 1.
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE};
        assertArrayEquals(permissions, asked.requestedPermissions);

        // Denying only phone state gives a toast and an alert offering the settings page, whose
        // positive button starts the app-details settings action.
        login.onRequestPermissionsResult(1, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("请求权限被拒绝", ShadowToast.getTextOfLatestToast());
        assertEquals("手机READ_PHONE_STATE权限，是否去设置？", latestAlert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, waitStarted(null).getAction());
        // A second callback granting both permissions gives the 已授权 toast.
        login.onRequestPermissionsResult(1, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("已授权", ShadowToast.getTextOfLatestToast());

        logIn("10002000", "999999");
        waitFor(() -> "交易密码错误".equals(latestAlert()));

        // The stored phone number must reappear in app_sys_info as a phone=…; entry.
        app.spUtils.putString("phone", "13800001111");
        logIn("10002000", "222222");
        pressRiskButton("riskInfo", "重新评估");
        Intent paper = waitStarted(RiskCheckActivity.class);
        assertHandedOver(paper);
        // The saved request carries the device fingerprint: app_sys_info with phone and package,
        // tfi_1_pid equal to this process id, and a thread id.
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

    @Test
    public void zhongxinjiantouLogsInNeitherOnThePhoneCheckNorClosesWhenTheAccountListIsLeft() throws Exception {
        openLogin(25, "示例券商zhongxinjiantou", "GpTradeLoginFragment");
        // A phone-check result on request 1 with from_which_page 10 must not count as a login.
        Intent phoneCheck = new Intent(login, AuthCodeActivity.class).putExtra("from_which_page", 10);
        login.startActivityForResult(phoneCheck, 1);
        shadowOf(login).receiveResult(phoneCheck, Activity.RESULT_OK, null);
        idle();
        assertFalse(app.isGpLogin);
        assertFalse(login.isFinishing());

        click(R.id.iv_user);
        // Cancelling the account list leaves the screen open and posts no login event.
        shadowOf(login).receiveResult(waitStarted(AccountManageActivity.class), Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(login.isFinishing());
        assertTrue(loginEvents.isEmpty());

        click(R.id.iv_user);
        // RESULT_ACCOUNT with account_gp_zjzh fills in that account, so only the password is typed
        // before logging in.
        shadowOf(login).receiveResult(waitStarted(AccountManageActivity.class), AccountManageActivity.RESULT_ACCOUNT,
                new Intent().putExtra("account_gp_zjzh", "10001234"));
        idle();
        type(R.id.et_pwd, "123456");
        click(R.id.btn_login_trade);
        waitFor(() -> login.isFinishing());
        assertLoggedIn("10001234");
    }

    @Test
    public void zhongyuangSendsTheBranchShownAfterItsDropDownDrewEveryRow() throws Exception {
        // Busines_Code is seeded as 2, which shows as yybCode 1003 on opening; choosing position 1
        // below sends 1002 as code_yyb and stores 1 back.
        app.spUtils.putInt("Busines_Code", 2);
        openLogin(26, "示例券商zhongyuang", "GpLoginFragment");
        assertEquals("1003", app.yybCode);

        Spinner branches = (Spinner) screen.findViewById(R.id.spinner_yyb);
        branches.setSelection(1);
        idle();
        // Every drop-down row is drawn after the selection, and the request must still carry the
        // selected branch rather than the last row drawn.
        for (int i = 0; i < branches.getCount(); i++) {
            branches.getAdapter().getDropDownView(i, null, branches);
        }
        logIn("10001234", "123456");
        waitFor(() -> login.isFinishing());
        assertEquals("1002", new Gson().fromJson(app.spUtils.getString("gplogin_info"), TradeLoginBean.class).code_yyb);
        assertEquals(1, app.spUtils.getInt("Busines_Code"));
    }

    // ---- helpers ----

    /** RiskCheckActivity asked to fetch the questionnaire itself, with the screen waiting for its result. */
    private void assertHandedOver(Intent paper) {
        assertEquals("1", paper.getStringExtra("protical_index"));
        assertEquals(2, paper.getIntExtra("from_where", 0));
        assertNull(paper.getSerializableExtra("paper_item"));
        assertFalse(app.isGpLogin);
        assertFalse(login.isFinishing());
    }

    private boolean riskDialogWith(String tag, String content) {
        Fragment f = login.getSupportFragmentManager().findFragmentByTag(tag);
        // False while the fragment is absent or has no view yet, so waitFor keeps polling; the
        // content is compared with the dialog_content argument, not with the shown text.
        return f != null && f.getView() != null && content.equals(f.getArguments().getString("dialog_content"));
    }
}
