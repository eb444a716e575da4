/*
 * Drives five broker login screens end to end under Robolectric. Each test opens the screen by
 * broker index and name, logs in with a wrong and then a right password, follows that broker's
 * post-login risk path, and ends with a login that stores the account. Server state in server.data
 * can be edited between logins, as the caifu test does to shorten the first question's answers.
 * Started activities are caught with waitStarted. Where their result matters they are run with
 * start, and their result is handed back to the login activity with receiveResult, followed by
 * idle so it is handled.
 */
package com.sellalia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import com.mszq.sjqqb.R;
import com.sellalia.login.RiskCheckData;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.ui.anxin.sdx.AnXinAgencyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The login screens of group A (anxin, caifu, datong, dongfangcaifuzhengquan, donghai), each opened from the
 * home through its broker, against the replacement server: its own post-login path, then a login that stores
 * the account and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginGroupATest extends LoginScreens {
    /**
     * Title the fetched questionnaire must carry; assertPaper compares the intent's paper_title
     * against it.
     */
    private static final String PAPER = "个人投资者风险承受能力评估问卷";

    public LoginGroupATest() {
        super(true);
    }

    @Test
    public void anxinListsThePendingTasksWhoseRiskTaskOpensTheQuestionnaireThenLogsIn() throws Exception {
        openLogin(1, "示例券商anxin");
        logIn("10002000", "222222");
        // After this login the screen starts the pending-task list instead of closing, and the
        // list's extras name where it came from and its title.
        Intent agency = waitStarted(AnXinAgencyActivity.class);
        assertEquals("from_gp", agency.getStringExtra("from_where"));
        assertEquals("待办事项", agency.getStringExtra("title"));
        // The task list runs as a real activity so its rows load and its result code can be handed
        // back further down.
        Activity tasks = start(AnXinAgencyActivity.class, agency);
        View page = tasks.getWindow().getDecorView();
        waitFor(() -> findText(page, "风险承受能力评估已过期,请重新评估") != null);

        ListView list = first(page, ListView.class);
        // Position 0 is the risk task: clicking it must start RiskCheckActivity with the fetched
        // paper while the login activity stays open.
        list.performItemClick(null, 0, 0);
        assertPaper(waitStarted(RiskCheckActivity.class), 4);
        assertFalse(login.isFinishing());

        findButton(page, "完成,继续登录").performClick();
        // Robolectric does not deliver the finished list's result to its caller, so the result
        // code is passed to the login activity by hand, keyed by the same intent the list was
        // started with.
        shadowOf(login).receiveResult(agency, shadowOf(tasks).getResultCode(), null);
        idle();
        assertLoggedIn("10002000");
    }

    @Test
    public void caifuShowsTheServersErrorAndFetchesTheQuestionnaireWithEachAnswerOnItsQuestion() throws Exception {
        openLogin(2, "示例券商caifu");
        logIn("10001234", "999999");
        waitFor(() -> "交易密码错误".equals(latestAlert()));
        assertFalse(app.isGpLogin);

        // Removing the fourth answer of question 1 on the server shows the screen builds the paper
        // from what it fetched: assertPaper then expects 3 answers instead of the 4 that
        // dongfangcaifu and donghai get.
        server.data.risk.questions.get(0).answers.remove(3);
        logIn("10002000", "222222");
        pressRiskButton("riskInfo", "重新评估");
        Intent paper = waitStarted(RiskCheckActivity.class);
        assertPaper(paper, 3);
        assertFalse(app.isGpLogin);

        // This account and password complete the login without a risk step, so waiting for the
        // activity to finish is enough before checking what was stored.
        logIn("10001234", "123456");
        waitFor(() -> login.isFinishing());
        assertLoggedIn("10001234");
    }

    @Test
    public void datongShowsTheRiskTableAndTheDynamicEvaluationWhoseConfirmationLogsIn() throws Exception {
        openLogin(3, "示例券商datong");
        logIn("10004000", "999999");
        waitFor(() -> "交易密码错误".equals(latestAlert()));

        logIn("10004000", "444444");
        // The wrong and right logins both use account 10004000; the shared helper takes the screen
        // through its risk table and evaluation.
        riskTableThenConfirmedEvaluationLogsIn();
    }

    @Test
    public void dongfangcaifuRiskNoticeOpensTheFetchedQuestionnaireAndAPlainAccountLogsIn() throws Exception {
        openLogin(4, "示例券商dongfangcaifuzhengquan");
        logIn("10002000", "222222");
        pressRiskButton("riskInfo", "重新评估");
        assertPaper(waitStarted(RiskCheckActivity.class), 4);
        assertFalse(app.isGpLogin);

        logIn("10001234", "123456");
        waitFor(() -> login.isFinishing());
        assertLoggedIn("10001234");
    }

    @Test
    public void donghaiWithTheCommandPasswordShowsTheServersErrorTheQuestionnaireAndLogsIn() throws Exception {
        openLogin(5, "示例券商donghai");
        // bt_check opens a dialog of safety types; row 1 switches the screen to the
        // command-password mode that the button's text then shows.
        click(R.id.bt_check);
        Dialog safeTypes = ShadowDialog.getLatestDialog();
        first(safeTypes.getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
        idle();
        assertEquals("认证口令", ((TextView) screen.findViewById(R.id.bt_check)).getText().toString());

        logIn("10001234", "999999");
        waitFor(() -> "交易密码错误".equals(latestAlert()));

        logIn("10002000", "222222");
        pressRiskButton("riskInfo", "重新评估");
        assertPaper(waitStarted(RiskCheckActivity.class), 4);

        logIn("10001234", "123456");
        waitFor(() -> login.isFinishing());
        assertLoggedIn("10001234");
    }

    // ---- helpers ----

    /** The questionnaire the screen fetched: three questions, the first with the given number of answers. */
    @SuppressWarnings("unchecked")
    private static void assertPaper(Intent intent, int firstAnswers) {
        assertEquals(PAPER, intent.getStringExtra("paper_title"));
        // The paper travels as a serialized list, which is why the method suppresses the unchecked
        // warning on this cast.
        List<RiskCheckData> questions = (List<RiskCheckData>) intent.getSerializableExtra("paper_item");
        assertEquals(3, questions.size());
        // Question 1's title and question 2's first answer pin the order the server sent; question
        // 3 keeps 4 answers because these tests trim only question 1.
        assertEquals("1、您的年龄是?", questions.get(0).title);
        assertEquals(firstAnswers, questions.get(0).chooseItem.size());
        assertEquals("A.无经验", questions.get(1).chooseItem.get(0));
        assertEquals(4, questions.get(2).chooseItem.size());
    }
}
