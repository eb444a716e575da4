/*
 * Robolectric tests of the option account's query tables, reached the way a host app reaches them.
 * jump asks QLOptionsSDK to jump from a plain activity, builds the activity named in the intent
 * that call started, and waits for a given reply function and row count. Orders are put on a
 * replacement server with buyOpen and order before each jump, and the tables are then checked cell
 * by cell against the server's records. The class config instruments com.sellalia.utils and
 * installs OptionTrade.TokenBroker as a shadow.
 */
package app.orderquery.ui;

import static com.sellalia.options.OptionTrade.ACCOUNT;
import static com.sellalia.options.OptionTrade.REPLIES;
import static com.sellalia.options.OptionTrade.await;
import static com.sellalia.options.OptionTrade.buyOpen;
import static com.sellalia.options.OptionTrade.cells;
import static com.sellalia.options.OptionTrade.order;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.mszq.sjqqb.R;
import com.sellalia.common.app.QLOptionsSDK;
import com.sellalia.options.OptionTrade;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;


import replacement.ReplacementServer;
import replacement.TestServer;

/** The option account's query tables, opened through QLOptionsSDK.jumpToPage. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sellalia.utils", shadows = OptionTrade.TokenBroker.class)
public class OptionQueryFragmentTest {

    private ReplacementServer server;
    private ActivityController<? extends Activity> controller;
    private Activity page;
    private ListView list;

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
     * function is the reply number the page's load must have produced, and rows is the exact list
     * count; clearing REPLIES.functions first keeps the replies of an earlier jump from counting.
     */
    private void jump(QLOptionsSDK.JumpPage target, int function, int rows) throws Exception {
        REPLIES.functions.clear();
        Activity hostApp = Robolectric.buildActivity(Activity.class).setup().get();
        QLOptionsSDK.getInstance().jumpToPage(hostApp, target, null);
        // Robolectric records a started activity but does not run it, so the test builds the class
        // named in the recorded intent itself, passing the same intent.
        Intent started = shadowOf(hostApp).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> host = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        // The controller is kept so that the scroll test can pause and resume the page to reload
        // it.
        controller = Robolectric.buildActivity(host, started).setup();
        page = controller.get();
        list = page.findViewById(R.id.lv_query);
        await(() -> REPLIES.functions.contains(function) && list.getChildCount() == rows);
    }

    private String header() {
        // The header row is the parent of the tv_name view, and its cells give the column titles.
        return cells((View) page.findViewById(R.id.tv_name).getParent()).toString();
    }

    @Test
    public void listsTheOrdersAndTheHoldingsWithTheirValues() throws Exception {
        buyOpen(server, "10006002", "0.0388", 3);
        // This second order is orders.get(1) on the server and appears as the 卖出平仓 row.
        order(server, "10006001", "0.0700", 4, 2, 2);
        jump(QLOptionsSDK.JumpPage.PAGE_SEARCH, 223, 2);
        assertEquals("[合约名称, 业务类型, 委托价格, 委托数量, 成交数量, 委托状态, 委托时间, 委托编号]", header());
        ReplacementServer.Order sell = server.data.account(ACCOUNT).orders.get(1);
        assertEquals("[50ETF沽3月2450, 买入开仓, 0.0388, 3, 0, 未成交]", cells(list.getChildAt(0)).subList(0, 6).toString());
        // This table has an eighth column, the order number, after the time.
        assertEquals("[50ETF购3月2450, 卖出平仓, 0.0700, 4, 0, 未成交, " + sell.time + ", " + sell.number + "]",
                cells(list.getChildAt(1)).toString());

        jump(QLOptionsSDK.JumpPage.PAGE_POSITION, 224, 1);
        assertEquals("[合约名称, 合约代码, 持仓类别, 持仓数量, 可用数量, 成本价]", header());
        // The holding's quantities and cost are not set by the test, so they come from the
        // server's account data.
        assertEquals("[50ETF购3月2450, 10006001, 权利, 10, 6, 0.0612]", cells(list.getChildAt(0)).toString());
    }

    @Test
    public void scrollingTheHeaderScrollsTheRowsAndTheOtherWayRound() throws Exception {
        buyOpen(server, "10006001", "0.0650", 1);
        buyOpen(server, "10006002", "0.0388", 2);
        jump(QLOptionsSDK.JumpPage.PAGE_SEARCH, 223, 2);
        HorizontalScrollView header = page.findViewById(R.id.lhsv);
        HorizontalScrollView row0 = list.getChildAt(0).findViewById(R.id.lhsv);
        HorizontalScrollView row1 = list.getChildAt(1).findViewById(R.id.lhsv);

        // Scrolling the header moves every row to the same x, and scrolling one row moves the
        // header and the other rows.
        header.scrollTo(120, 0);
        await(() -> row0.getScrollX() == 120 && row1.getScrollX() == 120);

        row1.scrollTo(40, 0);
        await(() -> header.getScrollX() == 40 && row0.getScrollX() == 40);

        // Rows bound again after the list reloads: a new one starts at the table's offset, and each joins once.
        buyOpen(server, "10006002", "0.0400", 1);
        // Pausing and resuming reloads the list, which now includes the third order.
        controller.pause().resume();
        await(() -> list.getChildCount() == 3);
        HorizontalScrollView row2 = list.getChildAt(2).findViewById(R.id.lhsv);
        // The new row must start at the offset set last, 40, not at zero.
        await(() -> row2.getScrollX() == 40);
        OptionQueryFragment table = (OptionQueryFragment) ((FragmentActivity) page).getSupportFragmentManager().getFragments().get(0);
        // 4 is the header plus the three rows.
        assertEquals(4, table.scrollViews.size());
    }

    @Test
    public void showsTheEmptyTableWithoutRows() throws Exception {
        jump(QLOptionsSDK.JumpPage.PAGE_SEARCH, 223, 0);
        // With no rows the empty-result text shows and the progress bar is hidden.
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_result).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.pb).getVisibility());
    }
}
