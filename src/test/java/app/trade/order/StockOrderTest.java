/*
 * Robolectric tests of the stock order page, opened from the splash screen's 股票交易 entry and run
 * against a replacement server. Most tests first call logIn, which connects the app's stock-trade
 * line to an address from brokers.cfg and logs in once the line answers. openFromHome then starts
 * the splash activity, follows its entry to SubMainActivity and keeps the visible
 * StockOrderFragment's view as form. The helpers find views by their text, tap keypad keys, idle
 * the main looper and poll with waitFor, because server replies come in asynchronously. tearDown
 * destroys every started activity and disconnects the lines before the server stops.
 */
package app.trade.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mszq.sjqqb.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.SplashActivity;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.login.LoginForGPActivity;
import com.sellalia.main.activity.SubMainActivity;
import com.sellalia.stock.activity.ProtectPriceActivity;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.StringUtils;

import core.lib.net.conn.hq.client.HqNet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;
import replacement.TestServer;

/** The stock order page from the home entry, logged in on the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class StockOrderTest {
    /**
     * Controllers of every activity started through start, in start order; after openFromHome,
     * index 0 is the splash and index 1 is the SubMainActivity.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private ReplacementServer server;
    private QlMobileApp app;
    private SubMainActivity page;
    private View form;

    @Before
    public void setUp() throws Exception {
        app = QlMobileApp.getInstance();
        server = TestServer.start();
        // A fresh AccountInfo for each test, so the page reads nothing left over from an earlier
        // test's login.
        app.gpAccountInfo = new AccountInfo();
        app.isPurchase = true;
    }

    @After
    public void tearDown() {
        // The activities are torn down before the lines disconnect and the server stops.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        for (HqNet net : new HqNet[]{app.mHqNet, app.mHqNet1}) {
            if (net != null) net.disconnect();
        }
        if (app.mTradegpNet != null) app.mTradegpNet.disconnect();
        app.mHqNet = app.mHqNet1 = null;
        app.isGpLogin = false;
        server.stop();
    }

    /** Logs in to the stock-trade line as a login screen does: hand-shake, login, then the screen's own settings. */
    private void logIn() {
        // readFile takes brokers.cfg from the app's assets, and load parses it into sections.
        IniFile ini = new IniFile();
        ini.load(ini.readFile(app.getContext(), "brokers.cfg"));
        // The addr1 entry is read from the add value of section addr_list, and only its text
        // before the first '|' is passed on, as the single address.
        String row = StringUtils.getValue(ini.getString("addr_list", "add", ""), "addr1", '=', ',');
        app.initGpTradeNet(Collections.singletonList(row.split("\\|")[0]));
        TradeLoginBean bean = new TradeLoginBean();
        bean.account = "10001234";
        bean.tradePwd = "123456";
        boolean[] done = {false};
        // The login is not sent right after connect but from the handler, on the message with what
        // 100 and arg1 0; the message with arg1 1 ends the wait.
        app.mTradegpNet.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 100 && msg.arg1 == 0) app.mTradegpNet.login(bean, 0);
                if (msg.what == 100 && msg.arg1 == 1) done[0] = true;
            }
        });
        app.mTradegpNet.connect();
        waitFor(() -> done[0]);
        // The login reply fills the account's basic info but not PassWord, so the test sets it
        // here along with isGpLogin.
        app.gpAccountInfo.mBasicInfo.PassWord = "123456";
        app.isGpLogin = true;
    }

    /**
     * setup() takes the activity through create to resume, and the controller is recorded so
     * tearDown can destroy it.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** Home, then its stock order entry; the page's first form is shown. */
    private void openFromHome(boolean buy) {
        // isPurchase is set before the page starts, so the form opens in buy or in sell mode.
        app.isPurchase = buy;
        Activity home = start(SplashActivity.class, null);
        clickText(home.findViewById(R.id.home_entries), "股票交易");
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The home entry must open the page at sub index 4.
        assertEquals(4, intent.getIntExtra("sub_index", 0));
        page = start(SubMainActivity.class, intent);
        form = shownForm().getView();
    }

    /**
     * The page may hold more than one StockOrderFragment; the one that is not hidden is the form
     * in use.
     */
    private Fragment shownForm() {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof StockOrderFragment && !f.isHidden()) return f;
        }
        throw new AssertionError("no form shown");
    }

    /** Types the code on the form's keypad and waits for the quote and the max quantity. */
    private void typeCode(String code) {
        form.findViewById(R.id.tv_contract).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        PopupWindow keypad = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(keypad.isShowing());
        // 清空 clears the field first, so the typed code replaces any code already shown.
        key(keypad, "清空");
        for (char c : code.toCharArray()) key(keypad, String.valueOf(c));
        // The wait ends when the field shows the code followed by a space and a name, and the max
        // line reads 可买 or 可卖 with a share count.
        waitFor(() -> text(R.id.tv_contract).startsWith(code + " ") && text(R.id.tv_tip_num).matches("可[买卖]\\d+股"));
        keypad.dismiss();
    }

    /** A key of the pad (the pad's display may show the same text). */
    private static void key(PopupWindow keypad, String label) {
        ViewGroup rows = (ViewGroup) keypad.getContentView();
        // Row 0 is skipped, so the search starts at the first row of keys.
        for (int i = 1; i < rows.getChildCount(); i++) {
            View hit = find(rows.getChildAt(i), label);
            if (hit != null) {
                hit.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    private String text(int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private void setText(int id, String s) {
        ((EditText) form.findViewById(id)).setText(s);
    }

    private void click(int id) {
        form.findViewById(id).performClick();
        idle();
    }

    /**
     * Unlike key, this fails at once when no view has the label, and it idles the looper after the
     * click.
     */
    private static void clickText(View root, String label) {
        View v = find(root, label);
        if (v == null) throw new AssertionError("no " + label);
        v.performClick();
        idle();
    }

    /**
     * Depth-first search for a TextView whose whole text equals label; the first match in child
     * order wins, and null means none was found.
     */
    private static View find(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), label);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The dialog fragment shown under the tag, once it is there. */
    private DialogFragment dialog(String tag) {
        // The dialog fragment is added by work queued from the tap, so the test polls until it is
        // there.
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) page.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Runs the tasks already due on the main looper without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) {
        // Under Robolectric, SystemClock is the looper's clock, which idleFor advances by 10 ms
        // each turn, so the 15000 ms limit is reached after about 1500 turns.
        long end = SystemClock.uptimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", SystemClock.uptimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                // The real sleep gives the server and the network threads time to answer between
                // turns.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private long stockOrders() {
        // Only orders with market 1 or 2 are counted; the account's other orders are left out.
        return server.data.account("10001234").orders.stream().filter(o -> o.market == 1 || o.market == 2).count();
    }

    @Test
    public void lastStockLoadsThenKeypadCodeLoadsQuoteDepthAndMaxQuantity() {
        // The saved last stock makes the form open on 000001 before any code is typed.
        app.spUtils.putString("hyinfo", "{\"name\":\"平安银行\",\"zqdm\":\"000001\",\"market\":2}");
        logIn();
        openFromHome(true);
        waitFor(() -> text(R.id.tv_tip_num).equals("可买9000股"));
        assertEquals("000001 平安银行", text(R.id.tv_contract));
        assertEquals("深A 0123456789", text(R.id.tv_gdzh));
        typeCode("600000");

        assertEquals("600000 浦发银行", text(R.id.tv_contract));
        assertEquals("涨停：11.08", text(R.id.tv_sub_zt));
        assertEquals("跌停：9.06", text(R.id.tv_sub_dt));
        assertEquals("10.2", text(R.id.tv_sub_ztdtjia));
        assertEquals("沪A A123456789", text(R.id.tv_gdzh));
        ListView depth = form.findViewById(R.id.lst_sub_Buy);
        assertEquals(10, depth.getAdapter().getCount());
        View ask1 = depth.getAdapter().getView(4, null, depth);
        assertEquals("卖1", ((TextView) ask1.findViewById(R.id.tv_item_sub_sell)).getText().toString());
        assertEquals("10.20", ((TextView) ask1.findViewById(R.id.tv_item_sub_num)).getText().toString());
        assertEquals("18800", ((TextView) ask1.findViewById(R.id.tv_item_sub_dj)).getText().toString());
        // 100000 cash at 10.20: 98 lots.
        assertEquals("可买9800股", text(R.id.tv_tip_num));
        assertTrue(((TextView) page.findViewById(R.id.tv_sub_title)).getText().toString().endsWith("600000 浦发银行"));
    }

    @Test
    public void priceTypeAndQuantityFollowTheControls() {
        logIn();
        openFromHome(true);
        typeCode("600000");
        // The plus control steps the price by 0.01, from 10.2 to 10.21.
        click(R.id.ll_sub_jia);
        assertEquals("10.21", text(R.id.tv_sub_ztdtjia));
        // Tapping the limit-up text copies 11.08 into the price, and the max falls: 100000 / 11.08
        // is about 9025, so 90 lots, 9000 shares.
        click(R.id.tv_sub_zt);
        assertEquals("11.08", text(R.id.tv_sub_ztdtjia));
        waitFor(() -> text(R.id.tv_tip_num).equals("可买9000股"));
        ListView depth = form.findViewById(R.id.lst_sub_Buy);
        // Tapping depth row 5 takes its price, 10.19, and the max goes back to 9800 (100000 /
        // 10.19 is about 9813).
        depth.performItemClick(null, 5, 5);
        assertEquals("10.19", text(R.id.tv_sub_ztdtjia));
        waitFor(() -> text(R.id.tv_tip_num).equals("可买9800股"));

        // Starting from an empty field, two adds and a delete leave 100, and a further delete
        // stays at 100, so the quantity never drops below one lot.
        click(R.id.btn_sub_add);
        click(R.id.btn_sub_add);
        click(R.id.btn_sub_delete);
        assertEquals("100", text(R.id.ed_sub_num));
        click(R.id.btn_sub_delete);
        assertEquals("100", text(R.id.ed_sub_num));
        // tv_num3 fills in a third of the 9800 max, rounded down: 9800 / 3 = 3266.67, so 3266.
        click(R.id.tv_num3);
        assertEquals("3266", text(R.id.ed_sub_num));

        // Market type: the price field names it, the max is reckoned at the limit-up price.
        click(R.id.re_price_type);
        // The picker is shown under the tag pickerView, and for 600000 it offers three types.
        AlertDialog types = (AlertDialog) dialog("pickerView").getDialog();
        assertEquals(3, types.getListView().getAdapter().getCount());
        types.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals("市价", text(R.id.tv_price_type));
        assertEquals("最优五档即时成交剩余撤销", text(R.id.tv_sub_ztdtjia));
        assertFalse(form.findViewById(R.id.ll_sub_jia).isEnabled());
        assertEquals(View.GONE, form.findViewById(R.id.line_protectprice).getVisibility());
        waitFor(() -> text(R.id.tv_tip_num).equals("可买9000股"));

        // A STAR board market order needs a protect price: limit-up first, then 2% above the last price.
        typeCode("688981");
        click(R.id.re_price_type);
        types = (AlertDialog) dialog("pickerView").getDialog();
        // For 688981 the picker offers six types; the type at position 2 brings up the
        // protect-price line.
        assertEquals(6, types.getListView().getAdapter().getCount());
        types.getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.line_protectprice).getVisibility());
        assertEquals("58.20", text(R.id.tv_protectprice));
        click(R.id.tv_protect_type);
        // The protect type opens ProtectPriceActivity for a result; the test builds that activity
        // from the recorded intent, picks the item at position 2 and hands its result code 990 and
        // result intent back to the page.
        Intent ask = shadowOf(page).getNextStartedActivityForResult().intent;
        Activity protect = start(ProtectPriceActivity.class, ask);
        ListView choices = (ListView) ((ViewGroup) protect.findViewById(android.R.id.content)).getChildAt(0);
        choices.performItemClick(null, 2, 2);
        assertEquals(990, shadowOf(protect).getResultCode());
        shadowOf(page).receiveResult(ask, 990, shadowOf(protect).getResultIntent());
        assertEquals("50.18", text(R.id.tv_protectprice));

        // The page re-created (e.g. turned) while the picker shows comes back without it.
        click(R.id.re_price_type);
        dialog("pickerView");
        // Recreating the SubMainActivity re-creates the picker fragment too, and
        // PriceTypePicker.onCreate dismisses it because it has no listener.
        page = (SubMainActivity) controllers.get(1).recreate().get();
        idle();
        assertNull(page.getSupportFragmentManager().findFragmentByTag("pickerView"));
    }

    @Test
    public void confirmedBuyIsPlacedAndListed() {
        logIn();
        openFromHome(true);
        typeCode("600000");
        setText(R.id.ed_sub_num, "100");
        // The order button first shows entrustConfirmDialog; nothing reaches the server until its
        // positive button is pressed.
        click(R.id.btn_sub_mr);
        AlertDialog confirm = (AlertDialog) dialog("entrustConfirmDialog").getDialog();
        for (String line : new String[]{"资金账号：10001234", "标的代码：600000(浦发银行)", "买卖类型：买入", "委托价格：10.2",
                "委托数量：100", "股东账号：A123456789"}) {
            assertTrue(line, find(confirm.getWindow().getDecorView(), line) != null);
        }
        assertEquals(0, stockOrders());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait needs both the server's order and the success toast, whose text carries the
        // order number.
        waitFor(() -> stockOrders() == 1 && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("委托成功"));
        ReplacementServer.Order order = server.data.account("10001234").orders.get(0);
        assertEquals("委托成功,委托编号:" + order.number, ShadowToast.getTextOfLatestToast());
        assertEquals(100, order.quantity);
        assertEquals(10.2, order.price, 1e-9);
        // After a success the quantity field is cleared and the max drops: (100000 − 1020) / 10.2
        // is about 9703, so 97 lots, 9700 shares.
        assertEquals("", text(R.id.ed_sub_num));
        waitFor(() -> text(R.id.tv_tip_num).equals("可买9700股"));

        // The 委托 tab lists the day's orders in lv_query_stock, and its one row describes the order
        // just placed.
        clickText(form, "委托");
        ListView list = form.findViewById(R.id.lv_query_stock);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("买入 600000 浦发银行  10.20 × 100", ((TextView) row.findViewById(R.id.tv_query_line1)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.tv_query_line2)).getText().toString().startsWith("委托编号 " + order.number));
    }

    @Test
    public void quantityAboveMaxEmptyPriceOrEmptyCodeIsRefused() {
        logIn();
        openFromHome(true);
        typeCode("600000");
        // 9900 is above the 9800 max, so the buy is refused with a toast and no dialog appears.
        setText(R.id.ed_sub_num, "9900");
        click(R.id.btn_sub_mr);
        assertEquals("最大可买超出范围", ShadowToast.getTextOfLatestToast());
        setText(R.id.ed_sub_num, "100");
        setText(R.id.tv_sub_ztdtjia, "");
        click(R.id.btn_sub_mr);
        assertEquals("请输入委托价格", ShadowToast.getTextOfLatestToast());

        // Clearing the code resets the price to ----; with no code the code check fails first, and
        // with the single digit 6 the ---- price fails next.
        form.findViewById(R.id.tv_contract).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        key(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow(), "清空");
        assertEquals("", text(R.id.tv_contract));
        assertEquals("----", text(R.id.tv_sub_ztdtjia));
        click(R.id.btn_sub_mr);
        assertEquals("请输入正确的券商代码", ShadowToast.getTextOfLatestToast());
        key(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow(), "6");
        click(R.id.btn_sub_mr);
        assertEquals("请输入正确的委托价格", ShadowToast.getTextOfLatestToast());
        assertTrue(page.getSupportFragmentManager().findFragmentByTag("entrustConfirmDialog") == null);
        assertEquals(0, stockOrders());
    }

    @Test
    public void sellOfAHoldingIsPlacedAndSellingMoreIsRefused() {
        logIn();
        // In sell mode the button reads 卖出, and the max for 000001 is the 500-share holding.
        openFromHome(false);
        assertEquals("卖出", text(R.id.btn_sub_mr));
        typeCode("000001");
        assertEquals("可卖500股", text(R.id.tv_tip_num));
        // Since 可卖0股 follows the order, tv_num1 must have put in all 500 shares.
        click(R.id.tv_num1);
        click(R.id.btn_sub_mr);
        AlertDialog confirm = (AlertDialog) dialog("entrustConfirmDialog").getDialog();
        assertTrue(find(confirm.getWindow().getDecorView(), "买卖类型：卖出") != null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> stockOrders() == 1 && text(R.id.tv_tip_num).equals("可卖0股"));
        assertEquals(2, server.data.account("10001234").orders.get(0).mmlb);

        setText(R.id.ed_sub_num, "100");
        click(R.id.btn_sub_mr);
        // The max is now 0, so another 100 is refused and the server still has one order.
        assertEquals("最大可卖超出范围", ShadowToast.getTextOfLatestToast());
        assertEquals(1, stockOrders());
    }

    @Test
    public void riskierStockGoesThroughTheRiskNoticeBeforeTheOrder() {
        logIn();
        // fillAccount put the login rows that carry a function ID into gpFunctionList, and for
        // this account the first one is 768.
        assertEquals(768, app.gpAccountInfo.gpFunctionList.get(0).intFuncID);
        openFromHome(true);
        typeCode("688981");
        setText(R.id.ed_sub_num, "200");
        click(R.id.btn_sub_mr);
        ((AlertDialog) dialog("entrustConfirmDialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After the confirm, the retInfo prompt with the risk-level text appears, and still no
        // order is on the server.
        View prompt = dialog("retInfo").getView();
        assertTrue(find(prompt, "您的风险承受能力(未测评)低于该证券的风险等级(R4),确认继续委托吗?") != null);
        assertEquals(0, stockOrders());
        clickText(prompt, "继续委托");
        // Continuing leads to the sign notice; signing both places the 200-share order and leaves
        // RiskSigned at 0 on the server.
        View notice = dialog("sign").getView();
        assertTrue(findContaining(notice, "您的风险承受能力等级为：未测评。") != null);
        clickText(notice, "签署");
        waitFor(() -> stockOrders() == 1);
        waitFor(() -> "0".equals(server.data.account("10001234").basic.get("RiskSigned")));
        assertEquals(200, server.data.account("10001234").orders.get(0).quantity);
    }

    @Test
    public void loggedOutPageOpensTheLoginAndLoadsOnceLoggedIn() {
        app.spUtils.putString("hyinfo", "{\"name\":\"浦发银行\",\"zqdm\":\"600000\",\"market\":1}");
        // Without logIn, the page starts LoginForGPActivity but still shows the saved stock.
        openFromHome(true);
        Intent login = shadowOf(page).getNextStartedActivity();
        assertEquals(LoginForGPActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("600000 浦发银行", text(R.id.tv_contract));

        logIn();
        // Pausing and resuming the page after the login loads the max and the holder account.
        controllers.get(1).pause().resume();
        waitFor(() -> text(R.id.tv_tip_num).equals("可买9800股"));
        assertEquals("沪A A123456789", text(R.id.tv_gdzh));
    }

    @Test
    public void priceStepRefusesABareDotOrMinusAndTakesAShortDecimal() {
        logIn();
        openFromHome(true);
        typeCode("600000");
        // None of these gives a number the step can use, so the step shows a toast and leaves the
        // text as typed.
        for (String bad : new String[]{".", "-", "1,5"}) {
            setText(R.id.tv_sub_ztdtjia, bad);
            click(R.id.ll_sub_jia);
            assertEquals("请输入委托价格！", ShadowToast.getTextOfLatestToast());
            assertEquals(bad, text(R.id.tv_sub_ztdtjia));
        }
        // A trailing or leading dot still parses: 12. plus 0.01 gives 12.01, and .5 minus 0.01
        // gives 0.49.
        setText(R.id.tv_sub_ztdtjia, "12.");
        click(R.id.ll_sub_jia);
        assertEquals("12.01", text(R.id.tv_sub_ztdtjia));
        setText(R.id.tv_sub_ztdtjia, ".5");
        click(R.id.ll_sub_jian);
        assertEquals("0.49", text(R.id.tv_sub_ztdtjia));
    }

    @Test
    public void priceTypeTappedBeforeAnyQuoteKeepsTheLimitType() {
        // With no login and no quote, the picker is not shown and the type stays 限价.
        openFromHome(true);
        click(R.id.re_price_type);
        assertTrue(page.getSupportFragmentManager().findFragmentByTag("pickerView") == null);
        assertEquals("限价", text(R.id.tv_price_type));
    }

    /**
     * Like find, but it matches a TextView whose text contains part, which suits the long notice
     * text.
     */
    private static View findContaining(View v, String part) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = findContaining(((ViewGroup) v).getChildAt(i), part);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
