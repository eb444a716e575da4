/*
 * Drives five broker login screens through helpers inherited from LoginScreens. Each test first
 * logs in with a password the server's login check rejects, and waits for its 交易密码错误 reply; huabao
 * and luzheng show it as an alert, while lianchu and lianxun show it as a toast. huabao, lianchu
 * and luzheng then share one questionnaire-then-login path. huarong covers the account-type picker
 * and the RiskCheckActivity round trip, and lianxun edits the account's BasicInfo on the server to
 * drive the signing letter and then drops the line.
 */
package com.sellalia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.mszq.sjqqb.R;
import com.sellalia.common.view.RiskInfoDialog;
import com.sellalia.sdx.RiskCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * The login screens of group C (huabao, huarong, lianchu, lianxun, luzheng), each opened from the home through
 * its broker, against the replacement server: the server's error text, the screen's own post-login path, and a
 * login that stores the account and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginGroupCTest extends LoginScreens {

    public LoginGroupCTest() {
        super(true);
    }

    @Test
    public void huabaoShowsTheServersErrorAndOpensTheQuestionnaireItFetched() throws Exception {
        openLogin(11, "示例券商huabao");
        logIn("10001234", "999999");
        waitFor(() -> "交易密码错误".equals(latestAlert()));
        fetchedQuestionnaireThenLogin();
    }

    @Test
    public void huarongHandsTheQuestionnaireToRiskCheckAndLogsInOnItsResult() throws Exception {
        openLogin(12, "示例券商huarong");
        click(R.id.iv_accType);
        // Item 1 of the list in the latest dialog picks the customer-number account type, which
        // the type label must then show; the click passes position and id 1 with no view.
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
        idle();
        assertEquals("账户类型(客户号)", ((TextView) screen.findViewById(R.id.tv_type)).getText().toString());
        logIn("10002000", "999999");
        waitFor(() -> "交易密码错误".equals(latestAlert()));

        // The second login gets past the password check; pressing 重新评估 in the risk dialog must
        // then open RiskCheckActivity instead of finishing the login.
        logIn("10002000", "222222");
        pressRiskButton("riskInfo", "重新评估");
        Intent paper = waitStarted(RiskCheckActivity.class);
        // The questionnaire is opened with protocol index 1, from_where 2 and no paper item, and
        // the trade login flag stays false while it is open.
        assertEquals("1", paper.getStringExtra("protical_index"));
        assertEquals(2, paper.getIntExtra("from_where", 0));
        assertNull(paper.getSerializableExtra("paper_item"));
        assertFalse(app.isGpLogin);
        // A cancelled questionnaire must leave the login screen open, so the test logs in and
        // presses the button again to get a fresh intent for the OK case.
        shadowOf(login).receiveResult(paper, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(login.isFinishing());
        logIn("10002000", "222222");
        pressRiskButton("riskInfo", "重新评估");
        paper = waitStarted(RiskCheckActivity.class);

        // Only the OK result completes the login, and the account type stored then is 7.
        shadowOf(login).receiveResult(paper, Activity.RESULT_OK, null);
        idle();
        assertLoggedIn("10002000");
        assertEquals(7, app.gpAccountInfo.mBasicInfo.accountType);
    }

    @Test
    public void lianchuShowsTheServersErrorAndFetchesAnswersThenPaperForTheQuestionnaire() throws Exception {
        openLogin(13, "示例券商lianchu");
        logIn("10001234", "999999");
        waitFor(() -> "交易密码错误".equals(ShadowToast.getTextOfLatestToast()));
        fetchedQuestionnaireThenLogin();
    }

    @Test
    public void lianxunSignsTheLetterAfterLoginAndItsDroppedLineLogsInAgain() throws Exception {
        openLogin(14, "示例券商lianxun");
        logIn("10001234", "999999");
        waitFor(() -> "交易密码错误".equals(ShadowToast.getTextOfLatestToast()));

        // The server copies the account's basic map into the BasicInfo fields of every login
        // reply, so these values reach the app only at the next login; each MutualInfo entry pairs
        // a value with a button label.
        Map<String, String> basic = server.data.account("10001234").basic;
        basic.put("RiskInfo", "请阅读风险揭示书并签署确认函");
        basic.put("MutualInfo", "1,继续登录|5,签署确认函|0,取消");
        basic.put("LetterContentOne", "风险揭示书:");
        basic.put("LetterContentTwo", "本人已知晓交易风险。");
        // The risk mark carries a trailing CR LF, while the signed mark the test waits for below
        // is plain C3.
        basic.put("RiskMark", "C3\r\n");
        logIn("10001234", "123456");
        pressRiskButton("riskInfo", "签署确认函");
        RiskInfoDialog letter = waitDialogTitled(login.getString(R.string.lianxun_txt_confirm_title));
        // The letter's content is LetterContentOne followed directly by LetterContentTwo.
        assertEquals("风险揭示书:本人已知晓交易风险。", letter.getArguments().getString("dialog_content"));
        assertFalse(app.isGpLogin);
        findButton(letter.getView(), "确认").performClick();
        waitFor(() -> login.isFinishing());
        assertLoggedIn("10001234");
        // MutualValue 5 is the value paired with 签署确认函 in MutualInfo; the server stores it in the
        // basic map when the app sends its mutual-value request.
        waitFor(() -> "C3".equals(basic.get("SignedRiskMark")) && "5".equals(basic.get("MutualValue")));
        assertEquals("1", basic.get("ElecSign"));

        // kick closes the socket of every session logged in with this account; the test then
        // expects the disconnect event and a trade connection that is up again.
        server.kick("10001234");
        waitFor(() -> busEvents.contains("DisconnectGPSucceed"));
        assertTrue(app.mTradegpNet.isConnected());
    }

    @Test
    public void luzhengShowsTheServersErrorAndOpensTheQuestionnaireItFetched() throws Exception {
        openLogin(15, "示例券商luzheng");
        logIn("10001234", "999999");
        waitFor(() -> "交易密码错误".equals(latestAlert()));
        fetchedQuestionnaireThenLogin();
    }

    // ---- helpers ----
}
