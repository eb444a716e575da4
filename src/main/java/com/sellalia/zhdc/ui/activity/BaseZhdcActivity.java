package com.sellalia.zhdc.ui.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import base.app.account.util.crypto.AccountCrypto;

import com.mszq.sjqqb.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.TradePosition;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.PriceFormatter;
import com.sellalia.zhdc.ui.layout.ZhdcListView;

import core.trade.zhdc.adapter.list.ContractListAdapter;
import core.trade.zhdc.adapter.list.QuoteListAdapter;

import net.alvotec.HqMessage;
import net.alvotec.Packet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the combination order screens. Over the option-trade line it loads the contract lines
 * (Packet.FN_QQ_CONTRACTS): buyStockList holds the call of each line, sellStockList its put, at
 * the index of the line in contractList. A row pick binds buyOrder / sellOrder, whose price the
 * screen steps or sets by price type, and placeOrder sends each bound side as an opening option
 * order (213), so that the option-trade page lists it.
 * <p>
 * Order of the hooks: initContentView, initViews, bindClickListeners; once the contracts arrive,
 * syncLabelBar and refreshTradeViews.
 */
public abstract class BaseZhdcActivity extends BaseActivity {

    /** Price types of showPriceOptions, in the order of R.array.zhdc_price_types. */
    private static final int PRICE_COUNTER = 0, PRICE_QUEUE = 1, PRICE_LAST = 2, PRICE_MARKET = 3;

    protected final String TAG = getClass().getSimpleName();
    protected final QlMobileApp app = QlMobileApp.getInstance();
    /** Hands each click to click(v). */
    protected View.OnClickListener clickListener;
    /** The picked contract line, -1 for none. */
    protected int selectedPosition = -1;
    protected ContractListAdapter contractAdapter;
    protected final List<String> contractList = new ArrayList<>();
    protected final List<StockInfo> buyStockList = new ArrayList<>();
    protected final List<StockInfo> sellStockList = new ArrayList<>();
    protected QuoteListAdapter buyAdapter, sellAdapter;
    /** Column order of the buy table and of the sell table, which is its mirror. */
    protected int[] buyExtra = {QuoteListAdapter.COL_NOW, QuoteListAdapter.COL_CHANGE, QuoteListAdapter.COL_BID,
            QuoteListAdapter.COL_BID_VOLUME, QuoteListAdapter.COL_ASK, QuoteListAdapter.COL_ASK_VOLUME};
    protected int[] sellExtra = reversed(buyExtra);
    /** The column titles, in buyExtra's order. */
    protected String[] labelBar;
    protected final OrderBean buyOrder = new OrderBean();
    protected final OrderBean sellOrder = new OrderBean();
    protected TextView buyPriceView, sellPriceView, buyNameView, sellNameView, buyQuantityView, sellQuantityView;
    protected LinearLayout buyLayout, sellLayout;

    private final Handler netHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onNetMessage(msg);
        }
    };
    /** Orders sent whose answer has not come yet, and the answers so far. */
    private int pendingOrders;
    private final List<String> orderNumbers = new ArrayList<>();
    private final StringBuilder orderErrors = new StringBuilder();

    public abstract void syncLabelBar();

    public abstract void refreshTradeViews();

    protected abstract void initContentView(Bundle savedInstanceState);

    public abstract void click(View v);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buyOrder.mmlb = 1;
        sellOrder.mmlb = 2;
        labelBar = getResources().getStringArray(R.array.zhdc_labels);
        initContentView(savedInstanceState);
        initViews();
        bindClickListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (app.mTradeqqNet == null || !app.isTradeLogin) {
            Toast.makeText(this, R.string.zhdc_login_first, Toast.LENGTH_SHORT).show();
            return;
        }
        app.mTradeqqNet.setHandler(netHandler);
        if (contractList.isEmpty()) {
            app.mTradeqqNet.queryPosition(tradeAccount(), Packet.FN_QQ_CONTRACTS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing() || isChangingConfigurations()) {
            if (app.mTradeqqNet != null) app.mTradeqqNet.setHandler(null);
            netHandler.removeCallbacksAndMessages(null);
        }
    }

    protected void initViews() {
        clickListener = v -> click(v);
        buyAdapter = new QuoteListAdapter(this);
        sellAdapter = new QuoteListAdapter(this);
    }

    /** The screens bind their own views; the contract rows reach click() through contractAdapter. */
    protected void bindClickListeners() {
    }

    /** Binds an order side to a contract: its name, and the counter price of the quote. */
    public void bindStock(OrderBean order, StockInfo stock, TextView priceView, TextView nameView) {
        order.hydm = stock.zqdm;
        order.market = stock.market;
        order.jglb = 0;
        nameView.setText(stock.zqmc);
        priceView.setText(price(stock, order, PRICE_COUNTER));
    }

    /** Shows the empty hint instead of the list while there are no contract lines. */
    public void updateListView(ZhdcListView listView, List<String> rows) {
        listView.setVisibility(rows.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.tv_zhdc_empty).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Highlights the picked line in the quote tables. */
    public void updateSelection() {
        buyAdapter.setSelection(selectedPosition);
        sellAdapter.setSelection(selectedPosition);
    }

    /** The price types under the order side's panel; a pick sets the price text (市价: a market order). */
    public void showPriceOptions(StockInfo stock, TextView priceView, LinearLayout layout, OrderBean order) {
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.zhdc_price_types)));
        PopupWindow popup = new PopupWindow(list, layout.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.zhdc_popup_bg)));
        list.setOnItemClickListener((parent, view, position, id) -> {
            popup.dismiss();
            order.jglb = position == PRICE_MARKET ? 1 : 0;
            priceView.setText(position == PRICE_MARKET ? getString(R.string.zhdc_market_price)
                    : price(stock, order, position));
        });
        popup.showAsDropDown(layout);
    }

    /** Sends an opening order for each bound side (sell first), at its price and quantity. */
    public void placeOrder() {
        if (selectedPosition == -1 || pendingOrders > 0) {
            if (selectedPosition == -1) Toast.makeText(this, R.string.zhdc_pick_contract, Toast.LENGTH_SHORT).show();
            return;
        }
        List<OrderBean> orders = new ArrayList<>();
        if (!prepare(sellOrder, sellStockList, sellPriceView, sellQuantityView, orders)
                || !prepare(buyOrder, buyStockList, buyPriceView, buyQuantityView, orders)) {
            return;
        }
        pendingOrders = orders.size();
        orderNumbers.clear();
        orderErrors.setLength(0);
        for (OrderBean order : orders) {
            app.mTradeqqNet.sendOrder(order);
        }
    }

    /** Fills a bound side's order from its views; false (with a hint) when its price or quantity is not valid. */
    private boolean prepare(OrderBean order, List<StockInfo> stocks, TextView priceView, TextView quantityView,
                            List<OrderBean> orders) {
        if (priceView == null || TextUtils.isEmpty(order.hydm)) return true;
        String quantity = quantityView.getText().toString().trim();
        String price = priceView.getText().toString().trim();
        if (!quantity.matches("\\d{1,6}") || Integer.parseInt(quantity) == 0) {
            Toast.makeText(this, R.string.zhdc_bad_quantity, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (order.jglb == 0 && !AccountCrypto.isNumber(price)) {
            Toast.makeText(this, R.string.zhdc_bad_price, Toast.LENGTH_SHORT).show();
            return false;
        }
        StockInfo stock = stocks.get(selectedPosition);
        TradePosition account = tradeAccount();
        order.zjzh = account.zjzh;
        order.tradePwd = account.tradePwd;
        order.gdzh = app.qqAccountInfo.getMainAccount((byte) 18);
        order.kpcFlag = 1;
        order.bdFlag = 0;
        order.wtNum = Integer.parseInt(quantity);
        // A market order is sent at the limit price of its side.
        order.wtPrice = order.jglb == 1 ? format(order.mmlb == 1 ? stock.upprice : stock.downprice, stock) : price;
        orders.add(order);
        return true;
    }

    private void onNetMessage(Message msg) {
        if (msg.what == 100 && msg.arg1 == Packet.FN_QQ_CONTRACTS && msg.obj instanceof HqMessage) {
            loadContracts((HqMessage) msg.obj);
        } else if (msg.what == 100 && msg.arg1 == Packet.FN_QQ_ORDER && pendingOrders > 0) {
            orderNumbers.add(String.valueOf(msg.obj));
            orderAnswered();
        } else if (msg.what == 102) {
            if (pendingOrders > 0 && msg.arg1 == Packet.FN_QQ_ORDER) {
                orderErrors.append(orderErrors.length() == 0 ? "" : "\n").append(msg.obj);
                orderAnswered();
            } else {
                new DialogUtils(this, String.valueOf(msg.obj), getString(R.string.zhdc_tip), null, false).show();
            }
        }
    }

    private void orderAnswered() {
        if (--pendingOrders > 0) return;
        String message = orderNumbers.isEmpty() ? orderErrors.toString()
                : getString(R.string.zhdc_order_numbers, TextUtils.join(",", orderNumbers))
                + (orderErrors.length() == 0 ? "" : "\n" + orderErrors);
        new DialogUtils(this, message, getString(orderNumbers.isEmpty() ? R.string.zhdc_order_failed
                : R.string.zhdc_order_sent), null, false).show();
    }

    /** Pairs the call and the put of each contract line; lines without both are left out. */
    private void loadContracts(HqMessage reply) {
        Map<String, StockInfo[]> lines = new LinkedHashMap<>();
        for (int i = 0; i < reply.getCount(); i++) {
            reply.seek(i);
            StockInfo[] pair = lines.get(reply.getString(Packet.F_LINE));
            if (pair == null) {
                pair = new StockInfo[2];
                lines.put(reply.getString(Packet.F_LINE), pair);
            }
            pair["C".equals(reply.getString(Packet.F_CP)) ? 0 : 1] = toStockInfo(reply);
        }
        contractList.clear();
        buyStockList.clear();
        sellStockList.clear();
        for (Map.Entry<String, StockInfo[]> line : lines.entrySet()) {
            if (line.getValue()[0] == null || line.getValue()[1] == null) continue;
            contractList.add(line.getKey());
            buyStockList.add(line.getValue()[0]);
            sellStockList.add(line.getValue()[1]);
        }
        if (selectedPosition >= contractList.size()) selectedPosition = -1;
        syncLabelBar();
        refreshTradeViews();
    }

    private static StockInfo toStockInfo(HqMessage row) {
        StockInfo stock = new StockInfo();
        stock.zqdm = row.getString(Packet.F_ZQDM);
        stock.zqmc = row.getString(Packet.F_HY_NAME);
        stock.zqmc_qq = stock.zqmc;
        stock.market = row.getField(Packet.F_MARKET);
        stock.priceTimes = row.getField(Packet.F_PRICE_TIMES);
        stock.now = row.getInt(Packet.F_NOW);
        stock.yesterday = row.getInt(Packet.F_YESTERDAY);
        stock.upprice = row.getInt(Packet.F_UP_PRICE);
        stock.downprice = row.getInt(Packet.F_DOWN_PRICE);
        String[][] depth = {split(row, Packet.F_BUY_PRICES), split(row, Packet.F_BUY_VOLUMES),
                split(row, Packet.F_SELL_PRICES), split(row, Packet.F_SELL_VOLUMES)};
        for (int i = 0; i < 5; i++) {
            stock.buyprice[i] = (int) level(depth[0], i);
            stock.buyvolume[i] = level(depth[1], i);
            stock.sellprice[i] = (int) level(depth[2], i);
            stock.sellvolume[i] = level(depth[3], i);
        }
        return stock;
    }

    private static String[] split(HqMessage row, int field) {
        return row.getString(field).isEmpty() ? new String[0] : row.getString(field).split(",");
    }

    private static long level(String[] values, int i) {
        return i < values.length ? Long.parseLong(values[i].trim()) : 0;
    }

    /** The price of a type for the order's side: counter (a buy takes the ask), queue (own side), last. */
    private static String price(StockInfo stock, OrderBean order, int type) {
        boolean buy = order.mmlb == 1;
        int raw = type == PRICE_COUNTER ? (buy ? stock.sellprice[0] : stock.buyprice[0])
                : type == PRICE_QUEUE ? (buy ? stock.buyprice[0] : stock.sellprice[0]) : stock.now;
        return format(raw == 0 ? stock.now : raw, stock);
    }

    private static String format(int raw, StockInfo stock) {
        return PriceFormatter.formatPrice(raw, stock.priceTimes, 4);
    }

    private TradePosition tradeAccount() {
        TradePosition account = new TradePosition();
        account.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        account.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        return account;
    }

    private static int[] reversed(int[] columns) {
        int[] mirror = new int[columns.length];
        for (int i = 0; i < columns.length; i++) mirror[i] = columns[columns.length - 1 - i];
        return mirror;
    }
}
