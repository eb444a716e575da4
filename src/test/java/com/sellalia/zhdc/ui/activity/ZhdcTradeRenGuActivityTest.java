/*
 * Drives the buy-only combination order screen after starting a replacement server, logging in and
 * opening the screen from the option-trade page through ZhdcScreens. Tests pick the single
 * contract row, then check the buy panel's name and price, the one-tick steps and their floor, and
 * the price-type menu. They also check what an order sends to the server and why a bad one is
 * refused. tearDown closes both activities and logs out.
 */
package com.sellalia.zhdc.ui.activity;

import static com.sellalia.options.OptionTrade.ACCOUNT;
import static com.sellalia.options.OptionTrade.await;
import static com.sellalia.zhdc.ui.activity.ZhdcScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.mszq.sjqqb.R;
import com.sellalia.options.OptionTrade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.ReplacementServer;
import replacement.TestServer;

/** The buy-only combination order screen, from the option-trade page's entry. */
@RunWith(RobolectricTestRunner.class)
public class ZhdcTradeRenGuActivityTest {

    private ReplacementServer server;
    private final ZhdcScreens screens = new ZhdcScreens();
    private ZhdcTradeRenGuActivity screen;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        OptionTrade.login();
        screen = screens.open(R.id.tv_tab_zhdc_rengu, ZhdcTradeRenGuActivity.class);
    }

    @After
    public void tearDown() {
        screens.close();
        OptionTrade.logout(server);
    }

    /**
     * Every test but the first taps this box before using the panel, which stays empty until a row
     * is picked.
     */
    private void pick() {
        screen.findViewById(R.id.cb_rg_click_buy).performClick();
    }

    @Test
    public void showsTheContractLinesAndTheCallQuotes() {
        assertEquals("[3月2450]", ZhdcScreens.row(screen, R.id.lv_left_content).toString());
        assertEquals("[0.0650, 6.21%, 0.0648, 32, 0.0652, 25]", ZhdcScreens.row(screen, R.id.lv_right_content).toString());
        // Before any pick the contract name is blank.
        assertEquals("", text(screen, R.id.tv_hyName));
    }

    @Test
    public void pickingARowBindsTheBuyPanelAtTheAsk() {
        pick();
        // The panel takes the row's call at its ask, 0.0652, the row's fifth cell.
        assertEquals("50ETF购3月2450", text(screen, R.id.tv_hyName));
        assertEquals("0.0652", text(screen, R.id.tv_buy_price));
    }

    @Test
    public void stepsThePriceByOneTickNeverBelowZero() {
        pick();
        // One tick is 0.0001: 0.0652 goes to 0.0653.
        screen.findViewById(R.id.tv_plus).performClick();
        assertEquals("0.0653", text(screen, R.id.tv_buy_price));
        ((TextView) screen.findViewById(R.id.tv_buy_price)).setText("0.0001");
        // From 0.0001 one step gives 0.0000, and a second step stays at 0.0000.
        screen.findViewById(R.id.tv_reduce).performClick();
        assertEquals("0.0000", text(screen, R.id.tv_buy_price));
        screen.findViewById(R.id.tv_reduce).performClick();
        assertEquals("0.0000", text(screen, R.id.tv_buy_price));
    }

    @Test
    public void thePriceTypeSetsThePriceAndMarketStopsTheSteps() {
        pick();
        ZhdcScreens.pickPriceType(screen, R.id.tv_buy_price, "排队价");
        // 排队价 takes 0.0648, the row's third cell.
        assertEquals("0.0648", text(screen, R.id.tv_buy_price));
        ZhdcScreens.pickPriceType(screen, R.id.tv_buy_price, "市价");
        // Under 市价 the step buttons change nothing and the field keeps the type's label.
        screen.findViewById(R.id.tv_plus).performClick();
        assertEquals("市价", text(screen, R.id.tv_buy_price));
    }

    @Test
    public void placingTheOrderShowsItsNumberAndTheCancelListHasIt() {
        pick();
        ((TextView) screen.findViewById(R.id.tv_zhangshu)).setText("3");
        screen.findViewById(R.id.btn_click_order).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        ReplacementServer.Order order = server.data.account(ACCOUNT).orders.get(0);
        Dialog sent = ShadowDialog.getLatestDialog();
        assertEquals("委托编号:" + order.number, ((TextView) sent.findViewById(R.id.tv_dialog_message)).getText().toString());
        // The server stores code 10006001, mmlb 1, kpc 1, quantity 3 and price 0.0652, the ask set
        // by pick.
        assertEquals("10006001 1 1 3 0.0652", order.code + " " + order.mmlb + " " + order.kpc + " " + order.quantity
                + " " + String.format("%.4f", order.price));
        // Last step, since cancelListRows closes the screen; the one order shows as one row.
        assertEquals(1, screens.cancelListRows());
    }

    @Test
    public void aBadQuantityIsNotSentAndARejectedOrderShowsTheReason() {
        pick();
        TextView quantity = screen.findViewById(R.id.tv_zhangshu);
        quantity.setText("0");
        // A zero quantity is refused with a toast before anything is sent.
        screen.findViewById(R.id.btn_click_order).performClick();
        assertEquals("请输入委托张数", ShadowToast.getTextOfLatestToast());
        quantity.setText("999999");
        // A quantity too large for the funds reaches the server, which rejects it; the dialog
        // shows the failure title and the server's reason.
        screen.findViewById(R.id.btn_click_order).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals("委托失败 可用资金不足", ((TextView) failed.findViewById(R.id.tv_dialog_title)).getText() + " "
                + ((TextView) failed.findViewById(R.id.tv_dialog_message)).getText());
        // The empty list shows that neither the zero nor the rejected quantity became an order.
        assertTrue(server.data.account(ACCOUNT).orders.isEmpty());
    }
}
