/*
 * Robolectric tests of the option-trade page's open-order list, run against a replacement server.
 * Each test places orders on the server with buyOpen and then opens the page with open(rows),
 * which waits until the list holds exactly that many rows. It then works the rows, dialogs and
 * buttons. The checks compare the list with the server's own order records, read through
 * openOrders and number.
 */
package app.order.cancel;

import static com.sellalia.options.OptionTrade.ACCOUNT;
import static com.sellalia.options.OptionTrade.REPLIES;
import static com.sellalia.options.OptionTrade.await;
import static com.sellalia.options.OptionTrade.buyOpen;
import static com.sellalia.options.OptionTrade.cells;
import static com.sellalia.options.OptionTrade.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mszq.sjqqb.R;
import com.sellalia.options.OptionTrade;
import com.sellalia.options.activity.TradeOptionsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import replacement.ReplacementServer;
import replacement.TestServer;

/** The option-trade page's order list: show, cancel one, cancel all, batch cancel, change price. */
@RunWith(RobolectricTestRunner.class)
public class OrderCancelFragmentTest {

    private ReplacementServer server;
    private TradeOptionsActivity page;
    private ListView list;

    /**
     * Each test gets a freshly started server and a logged-in option account; tearDown logs out
     * and hands the server to logout.
     */
    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        OptionTrade.login();
    }

    @After
    public void tearDown() {
        OptionTrade.logout(server);
    }

    /**
     * REPLIES.functions is cleared first, so a 222 left over from an earlier load cannot end the
     * wait early.
     */
    private void open(int rows) {
        REPLIES.functions.clear();
        page = Robolectric.buildActivity(TradeOptionsActivity.class).setup().get();
        list = page.findViewById(R.id.lv_cancel);
        // All three conditions must hold together, since a reply alone can arrive before the
        // loading bar hides and the adapter fills the list.
        await(() -> REPLIES.functions.contains(222) && page.findViewById(R.id.pb_loading).getVisibility() == View.GONE
                && list.getChildCount() == rows);
    }

    private View row(int i) {
        return list.getChildAt(i);
    }

    /** The numbers of the account's orders that are still open on the server. */
    private List<String> openOrders() {
        List<String> open = new ArrayList<>();
        // An order counts as open only while its cancelled quantity is zero, so a partly cancelled
        // order is left out too.
        for (ReplacementServer.Order o : server.data.account(ACCOUNT).orders) if (o.cancelled == 0) open.add(o.number);
        return open;
    }

    /**
     * Index i follows the order in which the test placed the orders on the server, not the list's
     * row order.
     */
    private String number(int i) {
        return server.data.account(ACCOUNT).orders.get(i).number;
    }

    @Test
    public void showsTheOpenOrdersInTheConfiguredColumns() {
        // With no orders the empty-result text shows; after one order and a reload it is hidden
        // again.
        open(0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_result).getVisibility());

        buyOpen(server, "10006001", "0.0650", 2);
        open(1);
        List<String> titles = cells(((View) page.findViewById(R.id.tv_name).getParent()));
        assertEquals("[合约名称, 业务类型, 委托价格, 委托数量, 成交数量, 委托状态, 委托时间]", titles.toString());
        List<String> cells = cells(row(0));
        // The seventh cell, the order time, is checked separately against the time the server
        // stored.
        assertEquals("[50ETF购3月2450, 买入开仓, 0.0650, 2, 0, 未成交]", cells.subList(0, 6).toString());
        assertEquals(server.data.account(ACCOUNT).orders.get(0).time, cells.get(6));
        assertEquals(View.GONE, page.findViewById(R.id.tv_result).getVisibility());
    }

    @Test
    public void cancelsOneOrderWithTheRowButtonsOrTheConfirm() {
        buyOpen(server, "10006001", "0.0650", 2);
        buyOpen(server, "10006002", "0.0388", 3);
        open(2);

        // Tapping the name opens the row's action bar; its revoke button asks for a confirmation,
        // and the 撤单 button there sends the cancel.
        row(0).findViewById(R.id.tv_name).performClick();
        await(() -> row(0).findViewById(R.id.ll_action).isShown());
        row(0).findViewById(R.id.action_revoke).performClick();
        Dialog revoke = ShadowDialog.getLatestDialog();
        findText(revoke.getWindow().getDecorView(), "撤单").performClick();
        // Cancelling the first order leaves the second, so the one open order left is number(1)
        // and the only row shows its contract.
        await(() -> openOrders().size() == 1 && list.getChildCount() == 1);
        assertEquals(number(1), openOrders().get(0));
        assertEquals("50ETF沽3月2450", cells(row(0)).get(0));

        // The row's right-hand icon is the second way to cancel: it opens an AlertDialog whose
        // positive button confirms.
        row(0).findViewById(R.id.iv_right).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With no orders left, the empty-result text returns.
        await(() -> openOrders().isEmpty() && list.getChildCount() == 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_result).getVisibility());
    }

    @Test
    public void cancelsAllOrders() {
        buyOpen(server, "10006001", "0.0650", 2);
        buyOpen(server, "10006002", "0.0388", 3);
        open(2);

        // Cancel-all goes through the page's own confirm dialog; its yes button cancels every open
        // order and also closes the dialog.
        page.findViewById(R.id.btn_all_chedan).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_dialog_yes).performClick();
        await(() -> openOrders().isEmpty() && list.getChildCount() == 0);
        assertFalse(confirm.isShowing());
    }

    @Test
    public void cancelsTheTickedOrdersInBatchMode() {
        buyOpen(server, "10006001", "0.0650", 1);
        buyOpen(server, "10006001", "0.0660", 2);
        buyOpen(server, "10006002", "0.0388", 3);
        open(3);

        // One button toggles batch mode: the first click shows the check boxes and relabels it
        // 确定撤单, and the second cancels the ticked rows and sets it back to 批量撤单.
        TextView batch = page.findViewById(R.id.btn_confirm_chedan);
        batch.performClick();
        await(() -> row(0).findViewById(R.id.checkbox).isShown());
        assertEquals("确定撤单", batch.getText().toString());
        // Rows 0 and 2 are ticked, so only the order placed second, number(1), stays open.
        row(0).findViewById(R.id.checkbox).performClick();
        row(2).findViewById(R.id.checkbox).performClick();
        batch.performClick();

        await(() -> openOrders().size() == 1 && list.getChildCount() == 1);
        assertEquals(number(1), openOrders().get(0));
        assertEquals("批量撤单", batch.getText().toString());
        assertFalse(row(0).findViewById(R.id.checkbox).isShown());
    }

    @Test
    public void changesThePriceByCancellingAndOrderingTheCancelledQuantityAgain() {
        // An order cancelled before: the re-order takes the quantity of the order whose price changes.
        buyOpen(server, "10006002", "0.0388", 2);
        // A nonzero cancelled quantity takes this order out of openOrders, so the page lists only
        // the later order of 4.
        server.data.account(ACCOUNT).orders.get(0).cancelled = 2;
        buyOpen(server, "10006001", "0.0650", 4);
        open(1);

        row(0).findViewById(R.id.tv_name).performClick();
        await(() -> row(0).findViewById(R.id.ll_action).isShown());
        // The alter action cancels the order first: by the time the price dialog shows, the server
        // has no open order.
        row(0).findViewById(R.id.action_alter).performClick();
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_price) != null);
        Dialog alter = ShadowDialog.getLatestDialog();
        assertTrue(openOrders().isEmpty());
        EditText price = alter.findViewById(R.id.tv_price);
        assertEquals("0.0650", price.getText().toString());
        // The add button steps the price by 0.0001, from 0.0650 to 0.0651, before a typed price
        // replaces it.
        alter.findViewById(R.id.ll_price_add).performClick();
        assertEquals("0.0651", price.getText().toString());
        price.setText("0.0700");
        findText(alter.getWindow().getDecorView(), "改价").performClick();

        // Done once the single row shows the new price; the re-order is the third order on the
        // server, at index 2, and carries the 4 of the changed order, not the 2 of the order
        // cancelled earlier.
        await(() -> openOrders().size() == 1 && list.getChildCount() == 1
                && "0.0700".equals(cells(row(0)).get(2)));
        ReplacementServer.Order fresh = server.data.account(ACCOUNT).orders.get(2);
        assertEquals(4, fresh.quantity);
        assertEquals(0.07, fresh.price, 1e-9);
        // The last dialog shown reports the new order's number.
        Dialog sent = ShadowDialog.getLatestDialog();
        assertEquals("委托编号:" + fresh.number, ((TextView) sent.findViewById(R.id.tv_dialog_message)).getText().toString());
        assertEquals("4", cells(row(0)).get(3));
    }
}
