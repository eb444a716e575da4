/*
 * Shows one of three lists of the stock account, picked by tab, and refreshes it on resume, when
 * shown again and on each tab tap. query sends the tab's function to the stock-trade line. A reply
 * reaches onHqMessage, which keeps it only if its function is the current tab's, rebuilds rows as
 * four-string arrays and refreshes the adapter. The rows list is the adapter's own data, so
 * clearing and refilling it and then calling notifyDataSetChanged is how the list updates.
 * setStockCode colours the rows of the form's stock.
 */
package app.trade.order;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mszq.sjqqb.R;
import com.sellalia.common.adapter.BuySellAdapter;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.TradePosition;
import com.sellalia.common.view.OrderActionListener;

import net.alvotec.HqMessage;
import net.alvotec.Packet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The stock account under the order form: positions, orders of the day and funds (replies 3, 5 and 7 of the
 * stock-trade line). The parent hands the replies that reach its handler to onHqMessage; the same replies also come
 * on EventBus, whichever screen's handler the line has. Tapping a position loads that stock into the form.
 */
public class QueryFragment extends Fragment {
    /**
     * TABS and TAB_IDS are parallel and tab indexes both, so index 0 is positions, 1 is orders and
     * 2 is funds.
     */
    private static final int[] TABS = {Packet.FN_POSITIONS, Packet.FN_ORDERS, Packet.FN_FUNDS};
    private static final int[] TAB_IDS = {R.id.tv_query_position, R.id.tv_query_order, R.id.tv_query_fund};

    private OrderActionListener parent;
    /**
     * Index into TABS; the click listener on a row acts only when it is 0.
     */
    private int tab = 0;
    private String stockCode = "";
    private final List<String[]> rows = new ArrayList<>();
    private BuySellAdapter<String[]> adapter;
    private TextView emptyText;
    private View rootView;

    public static QueryFragment newInstance(OrderActionListener parent, Bundle args, byte market) {
        QueryFragment fragment = new QueryFragment();
        fragment.parent = parent;
        args.putByte("market", market);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from creation to destruction, so replies posted on EventBus arrive even while
        // the view is hidden.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ql_fragment_stock_query, container, false);
        emptyText = rootView.findViewById(R.id.tv_query_empty);
        ListView listView = rootView.findViewById(R.id.lv_query_stock);
        // Each row array holds the first line, the second line, the security code and the market
        // as text; the code is compared with stockCode to colour the first line red, otherwise
        // dark gray.
        adapter = new BuySellAdapter<String[]>(getContext(), R.layout.ql_item_stock_query, rows) {
            @Override
            public void convert(ViewHolder holder, String[] item) {
                holder.setText(R.id.tv_query_line1, item[0]);
                holder.setText(R.id.tv_query_line2, item[1]);
                holder.setTextColor(R.id.tv_query_line1, stockCode.equals(item[2]) ? Color.rgb(0xE0, 0x3C, 0x3C) : Color.rgb(0x33, 0x33, 0x33));
            }
        };
        listView.setAdapter(adapter);
        // Only position rows load the stock into the form; row[3] is the market that onHqMessage
        // stored with String.valueOf.
        listView.setOnItemClickListener((p, view, position, id) -> {
            String[] row = rows.get(position);
            if (tab == 0 && parent != null) parent.onStockChanged(row[2], Byte.parseByte(row[3]));
        });
        for (int i = 0; i < TAB_IDS.length; i++) {
            int index = i;
            // index is a per-iteration copy, so each listener keeps its own tab.
            rootView.findViewById(TAB_IDS[i]).setOnClickListener(v -> {
                tab = index;
                query();
            });
        }
        return rootView;
    }

    /** Asks for the list of the current tab; the parent also calls it after each quote and order. */
    @Override
    public void onResume() {
        super.onResume();
        query();
    }

    private void query() {
        QlMobileApp app = QlMobileApp.getInstance();
        // Returns before the view exists, while the stock account is not logged in or while its
        // net client is absent, so an early call from the parent does nothing.
        if (rootView == null || !app.isGpLogin || app.mTradegpNet == null) return;
        // Recolours the tabs, the current one red and the others gray, before the request goes
        // out.
        for (int i = 0; i < TAB_IDS.length; i++) {
            ((TextView) rootView.findViewById(TAB_IDS[i])).setTextColor(i == tab ? Color.rgb(0xE0, 0x3C, 0x3C) : Color.GRAY);
        }
        TradePosition query = new TradePosition();
        query.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        query.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        app.mTradegpNet.queryPosition(query, TABS[tab]);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment shown again after being hidden asks for fresh data.
        if (!hidden) query();
    }

    /** The stock in the form; its rows are marked. */
    public void setStockCode(String code) {
        // Null becomes "" so that stockCode.equals in convert never runs on null.
        stockCode = code == null ? "" : code;
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        // Takes only type 1, what 100 replies whose arg1 is one of the three tab functions; the
        // function check inside onHqMessage then drops the two that are not on screen.
        if (event.getType() == 1 && event.getWhat() == 100 && event.getObj() instanceof HqMessage
                && (event.getArg1() == 3 || event.getArg1() == 5 || event.getArg1() == 7)) {
            onHqMessage((HqMessage) event.getObj(), event.getArg1());
        }
    }

    public void onHqMessage(HqMessage msg) {
        // Passes the current tab's function, so a reply handed in by the parent is always taken as
        // this tab's list.
        onHqMessage(msg, TABS[tab]);
    }

    private void onHqMessage(HqMessage msg, int function) {
        // adapter is null until onCreateView, so replies that arrive before the view exists are
        // dropped.
        if (function != TABS[tab] || adapter == null) return;
        rows.clear();
        for (int i = 0; i < msg.getCount(); i++) {
            msg.seek(i);
            String code = msg.getString(Packet.F_HYDM), market = String.valueOf(msg.getInt(Packet.F_MARKET));
            String name = msg.getString(Packet.F_HY_NAME);
            if (function == Packet.FN_POSITIONS) {
                rows.add(new String[]{code + " " + name, "持仓 " + msg.getString(Packet.F_HOLD_NUM) + "  可卖 "
                        + msg.getString(Packet.F_HOLD_AVAILABLE) + "  成本 " + msg.getString(Packet.F_COST_PRICE), code, market});
            } else if (function == Packet.FN_ORDERS) {
                rows.add(new String[]{msg.getString(Packet.F_KP) + " " + code + " " + name + "  " + msg.getString(Packet.F_WT_PRICE)
                        + " × " + msg.getString(Packet.F_WT_NUM), "委托编号 " + msg.getString(Packet.F_WTBH) + "  "
                        + msg.getString(Packet.F_WT_TIME) + "  " + msg.getString(Packet.F_WT_STATE), code, market});
            } else {
                // A funds record has no security, so its code is "" and its market "0"; the click
                // listener does not use them because it acts only on tab 0.
                rows.add(new String[]{"可用资金 " + msg.getString(Packet.F_AVAILABLE), "委托冻结 " + msg.getString(Packet.F_FROZEN)
                        + "  合计 " + msg.getString(Packet.F_BALANCE), "", "0"});
            }
        }
        // Rewinds the reply to its first record after reading, leaving it there for whichever code
        // reads the same HqMessage next.
        msg.seek(0);
        emptyText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }
}
