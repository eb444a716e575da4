/*
 * Shares setup, teardown and helpers among the Robolectric login tests. setUp resets the shared
 * QlMobileApp login state, grants the phone-state permission and registers the instance on the
 * default EventBus, and may also start the replacement server; tearDown unregisters, destroys the
 * activities and disconnects. A test calls openLogin first, since the view and waiting helpers all
 * read login or screen. It then submits credentials with logIn and drives the main looper with
 * waitFor, waitStarted, waitDialogTitled or pressRiskButton until the screen reacts. LoginEvent
 * and BusEvent posts are captured into lists so assertions can count them.
 */
package com.sellalia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.app.BusEvent;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.SplashActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.view.RiskInfoDialog;
import app.reconnect.GpReconnector;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.login.RiskCheckData;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.AccountStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;
import replacement.TestServer;

/**
 * Test support for the stock-trade login screens: the app reset, the replacement server, the home → login →
 * broker path through LoginForGPActivity, typing and submitting a login, and waiting for and reading the views,
 * dialogs and activities that a screen shows. The login tests extend it.
 */
public abstract class LoginScreens {
    /**
     * Every controller built by start, in build order; tearDown pauses, stops and destroys each so
     * no activity outlives its test.
     */
    protected final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Filled by onLogin; assertLoggedIn expects exactly one entry, and JUnit's new instance per
     * test starts it empty.
     */
    protected final List<LoginEvent> loginEvents = new ArrayList<>();
    /**
     * Fixed by the subclass constructor; when false a test calls startServer itself, and server
     * stays null until then.
     */
    private final boolean serverAtStart;
    /**
     * Null until startServer runs; tearDown stops it only when set.
     */
    protected ReplacementServer server;
    protected QlMobileApp app;
    /**
     * Set by openLogin; waitStarted, waitDialogTitled and pressRiskButton read its fragment
     * manager or started intents, so openLogin must run first.
     */
    protected LoginForGPActivity login;
    /**
     * The view of the fragment in R.id.fl_login_screen; text, type and click look ids up only
     * inside it, not in the whole activity.
     */
    protected View screen;

    /** @param serverAtStart whether each test starts with the replacement server running */
    protected LoginScreens(boolean serverAtStart) {
        this.serverAtStart = serverAtStart;
    }

    /**
     * Receives events only between setUp's register and tearDown's unregister.
     */
    @Subscribe
    public void onLogin(LoginEvent event) {
        loginEvents.add(event);
    }

    /** The data of each BusEvent (e.g. "DisconnectGPSucceed" after a reconnect). */
    protected final List<Object> busEvents = new ArrayList<>();

    /**
     * Keeps the event's data rather than the event, so assertions compare payloads directly.
     */
    @Subscribe
    public void onBus(BusEvent event) {
        busEvents.add(event.getData());
    }

    @Before
    public void setUp() throws Exception {
        // The app object is shared across tests, so its login flag, broker info, trade connection
        // and account are cleared before each one.
        app = QlMobileApp.getInstance();
        app.isGpLogin = false;
        app.mBrokersInfo = null;
        app.mTradegpNet = null;
        app.gpAccountInfo = new AccountInfo();
        app.resetConfigurationFile();
        // Granted before any activity starts, so screens that check READ_PHONE_STATE find it
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Registered before the server starts or a screen opens, so no event posted during opening
        // is missed.
        EventBus.getDefault().register(this);
        if (serverAtStart) startServer();
    }

    @After
    public void tearDown() throws Exception {
        // Unregisters first and drops any sticky LoginEvent left on the bus so it cannot reach a
        // later test.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().removeStickyEvent(LoginEvent.class);
        // Destroys every activity the test started, in the order they were started.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        app.isGpLogin = false;
        // Disconnects only if a login created a connection, then releases the reconnector and
        // restores isgpReconnect to true for the next test.
        if (app.mTradegpNet != null) app.mTradegpNet.disconnect();
        GpReconnector.getInstance().release();
        app.isgpReconnect = true;
        if (server != null) server.stop();
    }

    protected void startServer() throws Exception {
        server = TestServer.start();
    }

    /** Home, its stock-trade login entry, then the login activity it starts. */
    protected void openLogin() {
        // Starts SplashActivity with no intent, clicks the view whose text equals the trade-login
        // string, and takes the intent that click fired; the assert fails the test if it points
        // elsewhere.
        Activity home = start(SplashActivity.class, null);
        findText(home.getWindow().getDecorView(), home.getString(R.string.ql_gp_trade_login)).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginForGPActivity.class.getName(), intent.getComponent().getClassName());
        // The login activity is built from that same intent, so it gets whatever extras the home
        // screen added.
        login = start(LoginForGPActivity.class, intent);
        // screenView idles first, so the fragment is attached before its view is read.
        screen = screenView();
    }

    /** The login screen of the broker picked before, as QLSelectBrokersActivity stores it. */
    protected void openLogin(int qsdm, String broker) {
        openLogin(qsdm, broker, "GpLoginFragment");
    }

    protected void openLogin(int qsdm, String broker, String screenClass) {
        // Stored before openLogin so the login activity finds this broker when it starts; tv_qs
        // showing the name confirms it was read.
        app.spUtils.putInt("brokers_code", qsdm);
        app.spUtils.putString("brokers_name", broker);
        openLogin();
        Fragment f = login.getSupportFragmentManager().findFragmentById(R.id.fl_login_screen);
        // The expected class uses the broker name minus its first four characters: a name
        // "abcdxyz" with "GpLoginFragment" expects com.sellalia.ui.xyz.login.GpLoginFragment.
        assertEquals("com.sellalia.ui." + broker.substring(4) + ".login." + screenClass, f.getClass().getName());
        assertEquals(broker, text(R.id.tv_qs));
    }

    protected View screenView() {
        // Runs pending main-looper tasks so a fragment committed during start is attached and has
        // a view.
        idle();
        return login.getSupportFragmentManager().findFragmentById(R.id.fl_login_screen).getView();
    }

    /**
     * Sets both fields directly and clicks the login button; click idles only once, so results
     * that depend on the server must be awaited with waitFor.
     */
    protected void logIn(String account, String password) {
        type(R.id.et_user, account);
        type(R.id.et_pwd, password);
        click(R.id.btn_login_trade);
    }

    protected void assertLoggedIn(String account) {
        assertTrue(login.isFinishing());
        assertTrue(app.isGpLogin);
        assertEquals(account, app.spUtils.getString("account_gp"));
        assertEquals(account, AccountStore.load(new Gson(), app.spUtils, "GP_Account1").accName);
        // Checked on the raw stored string, so any accPwd key fails the test whatever its value.
        assertFalse(app.spUtils.getString("GP_Account1").contains("accPwd"));
        assertEquals(1, loginEvents.size());
        assertEquals(3, loginEvents.get(0).getCode());
    }

    /** The questions, answers and paper title that the screen fetched, handed to RiskCheckActivity. */
    @SuppressWarnings("unchecked")
    protected static void assertFetchedPaper(Intent paper) {
        // Samples the fetched paper: its title and index, three questions, the first title, the
        // second question's second choice and the third question's four choices.
        assertEquals("个人投资者风险承受能力评估问卷", paper.getStringExtra("paper_title"));
        assertEquals("1", paper.getStringExtra("protical_index"));
        List<RiskCheckData> questions = (List<RiskCheckData>) paper.getSerializableExtra("paper_item");
        assertEquals(3, questions.size());
        assertEquals("1、您的年龄是?", questions.get(0).title);
        assertEquals("B.1-3年", questions.get(1).chooseItem.get(1));
        assertEquals(4, questions.get(2).chooseItem.size());
    }

    /**
     * The risk notice's "重新评估" makes the screen fetch questions, answers and paper and open RiskCheckActivity
     * with them, without logging in; a plain account then logs in.
     */
    /** Account 10004000 at its risk notice: the risk level table, then the dynamic evaluation whose confirmation logs in. */
    protected void riskTableThenConfirmedEvaluationLogsIn() throws Exception {
        // Both dialogs open from buttons in the fragment tagged riskInfo; the table must carry the
        // app's feng_xian_url string as data_url.
        pressRiskButton("riskInfo", "风险等级对照表");
        RiskInfoDialog table = waitDialogTitled("风险等级对照表");
        assertEquals(login.getString(R.string.feng_xian_url), table.getArguments().getString("data_url"));
        findButton(table.getView(), "确认").performClick();
        // Idles after closing the table so its click work runs before the next button is looked
        // up.
        idle();

        pressRiskButton("riskInfo", "动态测评");
        RiskInfoDialog evaluation = waitDialogTitled("动态测评");
        assertEquals("您的风险承受能力等级为C3(稳健型),可投资R3及以下风险等级的产品",
                evaluation.getArguments().getString("dialog_content"));
        // Showing the evaluation must not log in yet; only its confirmation does.
        assertFalse(app.isGpLogin);
        findButton(evaluation.getView(), "确认").performClick();
        waitFor(() -> login.isFinishing());
        assertLoggedIn("10004000");
        // The server records the confirmation on its own, possibly after the activity finishes, so
        // it is awaited rather than asserted at once.
        waitFor(() -> "1".equals(server.data.account("10004000").basic.get("EvaluationConfirmed")));
    }

    protected void fetchedQuestionnaireThenLogin() throws Exception {
        // This first account's login leads to the risk notice; its re-evaluate button opens
        // RiskCheckActivity with the fetched paper and leaves the app logged out.
        logIn("10002000", "222222");
        pressRiskButton("riskInfo", "重新评估");
        assertFetchedPaper(waitStarted(RiskCheckActivity.class));
        assertFalse(app.isGpLogin);

        // The same screen stays usable afterwards: a second account logs in normally.
        logIn("10001234", "123456");
        waitFor(() -> login.isFinishing());
        assertLoggedIn("10001234");
    }

    protected void pressRiskButton(String tag, String label) throws InterruptedException {
        // Polls until the tagged fragment exists, has a view and shows a view with the label; the
        // fragment is then looked up again for the click.
        waitFor(() -> {
            Fragment f = login.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null && findText(f.getView(), label) != null;
        });
        findButton(login.getSupportFragmentManager().findFragmentByTag(tag).getView(), label).performClick();
        // Idles so the work the click posts runs before the caller looks for its result.
        idle();
    }

    protected RiskInfoDialog waitDialogTitled(String title) throws InterruptedException {
        // A one-slot array lets the lambda hand the match out; waitFor fails the test on timeout,
        // so the slot is filled whenever it returns.
        RiskInfoDialog[] found = new RiskInfoDialog[1];
        waitFor(() -> {
            for (Fragment f : login.getSupportFragmentManager().getFragments()) {
                // A dialog counts only once its view exists, so callers can search getView for its
                // buttons.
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

    /** The next activity started from the login activity of the given class (null: any); earlier ones are skipped. */
    protected Intent waitStarted(Class<?> type) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Each getNextStartedActivity call consumes one intent, so non-matching intents are
            // dropped for good and later calls cannot see them.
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

    protected static String latestAlert() {
        // Returns the message of the most recent AlertDialog Robolectric recorded, or null if none
        // was shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup creates, starts and resumes the activity and makes it visible; the controller is
        // kept so tearDown can destroy it.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    protected String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected void type(int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    protected void click(int id) {
        // Idles so the click's posted work runs before the next step.
        screen.findViewById(id).performClick();
        idle();
    }

    protected static void idle() {
        // Runs every task already queued on the paused main looper; work on other threads is not
        // waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline; each pass idles, checks, then sleeps 20 ms so replies from other
        // threads that post to the main looper run on the next pass. The check comes before the
        // deadline test, so a condition true on the last pass still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first over the tree; the first TextView whose whole text equals the argument wins, and
     * Buttons match too since they are TextViews.
     */
    protected static TextView findText(View root, String text) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (TextView v : views) if (text.equals(v.getText().toString())) return v;
        return null;
    }

    protected static Button findButton(View root, String text) {
        TextView v = findText(root, text);
        // Fails with the label as the message when nothing matched; the cast fails if the match is
        // not a Button.
        assertNotNull(text, v);
        return (Button) v;
    }

    /**
     * First match in depth-first order, parent before children; throws IndexOutOfBoundsException
     * when none match.
     */
    protected static <T> T first(View root, Class<T> type) {
        List<T> views = new ArrayList<>();
        collect(root, type, views);
        return views.get(0);
    }

    protected static <T> void collect(View v, Class<T> type, List<T> out) {
        // Adds the node before its children, so a matching group comes ahead of its descendants.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }
}
