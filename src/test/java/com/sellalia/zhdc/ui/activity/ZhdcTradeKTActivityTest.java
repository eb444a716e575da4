/*
 * Drives the two-sided combination order screen after starting a replacement server, logging in
 * and opening the screen from the option-trade page through ZhdcScreens. The screen shows three
 * lists: the strike in the centre, put quotes on the left and call quotes on the right. Tests tap
 * the row and the price controls, then check the panel texts, the orders the server recorded or
 * the tables' scroll positions. tearDown closes both activities and logs out.
 */
package com.sellalia.zhdc.ui.activity;

import static com.sellalia.options.OptionTrade.ACCOUNT;
import static com.sellalia.options.OptionTrade.await;
import static com.sellalia.zhdc.ui.activity.ZhdcScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.mszq.sjqqb.R;
import com.sellalia.options.OptionTrade;

import net.alvotec.Packet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import replacement.ReplacementServer;
import replacement.TestServer;

/** The two-sided combination order screen (sell the put, buy the call), from the option-trade page's entry. */
@RunWith(RobolectricTestRunner.class)
public class ZhdcTradeKTActivityTest {

    private ReplacementServer server;
    /**
     * Holds the page and screen controllers between setUp and tearDown.
     */
    private final ZhdcScreens screens = new ZhdcScreens();
    private ZhdcTradeKTActivity screen;

    @Before
    public void setUp() throws Exception {
        // Server before login and login before opening, since open waits for the screen to list
        // its contract line.
        server = TestServer.start();
        OptionTrade.login();
        screen = screens.open(R.id.tv_tab_zhdc_kt, ZhdcTradeKTActivity.class);
    }

    @After
    public void tearDown() {
        // Closes the activities before logout, reversing setUp's order.
        screens.close();
        OptionTrade.logout(server);
    }

    @Test
    public void showsBothSidesAndPickingARowBindsBothPanels() {
        // The left row holds the same kind of cells as the right row in mirrored order, so both
        // sides read outward from the centre.
        assertEquals("[3月2450]", ZhdcScreens.row(screen, R.id.lv_centre_content).toString());
        assertEquals("[22, 0.0390, 15, 0.0386, -7.62%, 0.0388]", ZhdcScreens.row(screen, R.id.lv_left_content).toString());
        assertEquals("[0.0650, 6.21%, 0.0648, 32, 0.0652, 25]", ZhdcScreens.row(screen, R.id.lv_right_content).toString());
        // Tapping the sell box fills both panels: the put at 0.0386, the left row's fourth cell,
        // and the call at 0.0652, the right row's fifth.
        screen.findViewById(R.id.cb_click_sell).performClick();
        assertEquals("50ETF沽3月2450 0.0386", text(screen, R.id.tv_sell_hyName) + " " + text(screen, R.id.tv_sell_price));
        assertEquals("50ETF购3月2450 0.0652", text(screen, R.id.tv_buy_hyName) + " " + text(screen, R.id.tv_buy_price));
    }

    @Test
    public void stepsEachSidesPriceNeverBelowZero() {
        // cb_rg_click_buy picks the row here; sell_plus raises the put from 0.0386 to 0.0387 and
        // buy_reduce lowers the call from 0.0652 to 0.0651, one 0.0001 tick each.
        screen.findViewById(R.id.cb_rg_click_buy).performClick();
        screen.findViewById(R.id.tv_sell_plus).performClick();
        screen.findViewById(R.id.tv_buy_reduce).performClick();
        assertEquals("0.0387 0.0651", text(screen, R.id.tv_sell_price) + " " + text(screen, R.id.tv_buy_price));
        ((TextView) screen.findViewById(R.id.tv_sell_price)).setText("0.0001");
        // From 0.0001 one step down gives the floor 0.0000, while the call steps back up to
        // 0.0652.
        screen.findViewById(R.id.tv_sell_reduce).performClick();
        screen.findViewById(R.id.tv_buy_plus).performClick();
        assertEquals("0.0000 0.0652", text(screen, R.id.tv_sell_price) + " " + text(screen, R.id.tv_buy_price));
    }

    @Test
    public void eachSideHasItsOwnPriceType() {
        // Sell 排队价 gives 0.0390 and buy 最新价 gives 0.0650, both cells of the rows above, so each
        // panel keeps its own price type.
        screen.findViewById(R.id.cb_rg_click_buy).performClick();
        ZhdcScreens.pickPriceType(screen, R.id.tv_sell_price, "排队价");
        ZhdcScreens.pickPriceType(screen, R.id.tv_buy_price, "最新价");
        assertEquals("0.0390 0.0650", text(screen, R.id.tv_sell_price) + " " + text(screen, R.id.tv_buy_price));
    }

    @Test
    public void placingSendsBothLegsAndShowsTheirNumbers() {
        screen.findViewById(R.id.cb_rg_click_buy).performClick();
        // With the put at 市价 the server records it at 0.0001, while the call keeps its ask of
        // 0.0652.
        ZhdcScreens.pickPriceType(screen, R.id.tv_sell_price, "市价");
        screen.findViewById(R.id.btn_click_order).performClick();
        // Waiting for the result dialog lets the replies arrive before the server's order list is
        // read.
        await(() -> ShadowDialog.getLatestDialog() != null);
        List<ReplacementServer.Order> orders = server.data.account(ACCOUNT).orders;
        Dialog sent = ShadowDialog.getLatestDialog();
        // The message lists both order numbers in the order the server stored them, put leg first.
        assertEquals("委托编号:" + orders.get(0).number + "," + orders.get(1).number,
                ((TextView) sent.findViewById(R.id.tv_dialog_message)).getText().toString());
        // The put leg is stored first with mmlb 2 and the call leg second with mmlb 1.
        assertEquals("10006002 2 0.0001", orders.get(0).code + " " + orders.get(0).mmlb + " "
                + String.format("%.4f", orders.get(0).price));
        assertEquals("10006001 1 0.0652", orders.get(1).code + " " + orders.get(1).mmlb + " "
                + String.format("%.4f", orders.get(1).price));
        // cancelListRows closes the screen and resumes the page, so it must be the last step; the
        // two legs show as two rows.
        assertEquals(2, screens.cancelListRows());
    }

    @Test
    public void answersThatComeAfterTheScreenIsLeftShowNothingOnIt() {
        screen.findViewById(R.id.cb_rg_click_buy).performClick();
        ZhdcScreens.pickPriceType(screen, R.id.tv_sell_price, "市价");
        screen.findViewById(R.id.btn_click_order).performClick();
        // The screen is finished and destroyed before any reply, and recorded dialogs are cleared,
        // so any dialog found later was shown after the screen was gone.
        screen.finish();
        screens.screen.pause().stop().destroy();
        ShadowDialog.reset();
        // Counts FN_QQ_ORDER replies until both legs have been answered.
        await(() -> Collections.frequency(OptionTrade.REPLIES.functions, Packet.FN_QQ_ORDER) == 2);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theFourTablesScrollTogetherWithTheLeftSideMirrored() {
        HorizontalScrollView leftLabel = screen.findViewById(R.id.hsv_left_label);
        HorizontalScrollView leftContent = screen.findViewById(R.id.hsv_left_content);
        HorizontalScrollView rightLabel = screen.findViewById(R.id.hsv_right_label);
        HorizontalScrollView rightContent = screen.findViewById(R.id.hsv_right_content);
        // end is the farthest scroll position of the left label row; the left tables start there
        // and the right ones at 0.
        int end = leftLabel.getChildAt(0).getWidth() - leftLabel.getWidth();
        assertTrue(end > 100);
        assertEquals("卖量", ((TextView) ((android.view.ViewGroup) leftLabel.getChildAt(0)).getChildAt(0)).getText());
        assertEquals(end + " " + end + " 0 0", positions(leftLabel, leftContent, rightLabel, rightContent));

        // Scrolling a right table to 60 moves both left ones to end - 60, so each left offset plus
        // each right offset stays equal to end.
        rightContent.scrollTo(60, 0);
        assertEquals((end - 60) + " " + (end - 60) + " 60 60", positions(leftLabel, leftContent, rightLabel, rightContent));
        // A left scroll drives the right side the same way: end - 100 on the left gives 100 on the
        // right.
        leftLabel.scrollTo(end - 100, 0);
        assertEquals((end - 100) + " " + (end - 100) + " 100 100", positions(leftLabel, leftContent, rightLabel, rightContent));
    }

    /**
     * Joins each view's scrollX with single spaces, in argument order.
     */
    private static String positions(HorizontalScrollView... views) {
        StringBuilder b = new StringBuilder();
        for (HorizontalScrollView v : views) b.append(b.length() == 0 ? "" : " ").append(v.getScrollX());
        return b.toString();
    }
}
