/*
 * Covers five broker screens picked by index, broker name and the simple name of the expected
 * fragment class. Besides the error text and the risk paths, it checks the device fields a login
 * request stores in the gplogin_info preference, read back through savedLogin as a TradeLoginBean.
 * It also checks that a kicked line logs in again, and that xibuetf closes its line after login.
 */
package com.sellalia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.sdx.RiskCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The login screens of group D (pingan, qlmoni, wanlian, wukuang, xibuetf), each opened from the home through
 * its broker, against the replacement server: the server's error text, the screen's own post-login path, and a
 * login that stores the account and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginGroupDTest extends LoginScreens {

    public LoginGroupDTest() {
        super(true);
    }

    @Test
    public void pinganSendsItsDeviceFieldsSkipsTheRiskNoticeAndItsDroppedLineLogsInAgain() throws Exception {
        openLogin(17, "示例券商pingan", "GpTradeLoginFragment");
        // With phone state denied and the denial fed to the request-code-122 callback, the screen
        // still sends the login, with ERR9402 where the device id would go.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        logIn("10002000", "999999");
        login.onRequestPermissionsResult(122, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        waitFor(() -> "交易密码错误".equals(latestAlert()));
        assertEquals("ERR9402", savedLogin().imei);

        // Granting the permission and setting the battery capacity to 76 shows that the next
        // request carries the current battery level.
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
        // qlmoni reports the wrong password in a toast.
        waitFor(() -> "交易密码错误".equals(ShadowToast.getTextOfLatestToast()));

        logIn("10004000", "444444");
        riskTableThenConfirmedEvaluationLogsIn();
    }

    @Test
    public void wanlianShowsTheServersErrorAndOpensTheQuestionnaireItFetched() throws Exception {
        openLogin(19, "示例券商wanlian", "LoginGpFragment");
        // As for huarong, row 1 of the account-type list relabels tv_type and ends with account
        // type 7 after login.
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
        // The hand-off extras: protical_index 1 and from_where 2, with the login still pending.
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
        // After a successful login this screen disconnects its trade line, so the wait is for the
        // line to go down.
        waitFor(() -> !app.mTradegpNet.isConnected());
    }

    // ---- helpers ----

    private TradeLoginBean savedLogin() {
        // Reads back the last login request the screen saved as JSON; Gson returns null when
        // nothing was saved.
        return new Gson().fromJson(app.spUtils.getString("gplogin_info"), TradeLoginBean.class);
    }
}
