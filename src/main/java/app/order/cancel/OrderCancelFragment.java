/*
 * Shows the open option orders of the logged-in account, and lets the user cancel them one at a
 * time, in bulk or all at once, or change an order's price. queryOrders sends a query, and the
 * reply comes back through netHandler or the event bus into handleMessage. handleMessage passes it
 * to loadOrdersFromResult or loadOptionOrders, which build `orders` from the configured columns;
 * when businessType is 31 and singleCancelMode is off, rows are merged by contract, price and
 * business type. Cancels go through sendCancelRequest, and delayRefresh re-queries afterwards. A
 * price change cancels the order first, queries the cancelled quantity, shows the price dialog and
 * then resubmits a new order.
 */
package app.order.cancel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.skin.SkinResources;
import base.app.account.util.crypto.AccountCrypto;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.adapter.ViewHolder;
import com.sellalia.common.app.BusEvent;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.base.BaseTradeFragment;
import com.sellalia.common.base.MessageEvent;
import com.sellalia.common.bean.DisEntrustBean;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.OrderQueryInfo;
import com.sellalia.common.bean.TMenu;
import com.sellalia.common.bean.TradePosition;
import com.sellalia.common.bean.TypeTmenu;
import com.sellalia.common.view.EntrustConfirmDialog;
import com.sellalia.common.view.LinkageHScrollView;
import com.sellalia.utils.Logger;
import com.sellalia.utils.PriceFormatter;
import com.sellalia.utils.StringUtils;
import com.sellalia.utils.ToastUtils;
import com.ql.widgetmodle.dialog.TradeDialog.TradeDialogBuilder;
import com.ql.widgetmodle.util.DensityUtils;

import net.alvotec.HqMessage;
import net.alvotec.Packet;
import net.alvotec.TradeMarkSender;
import net.alvotec.TradeResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 用于撤单、改价.
 */
public class OrderCancelFragment extends BaseTradeFragment {

    /**
     * Inflated fresh on each press of a row's change-price button and added to the change-price
     * dialog; priceEdit lives inside it.
     */
    private LinearLayout alterPriceLayout;//改价布局
    private EditText priceEdit;
    /**
     * Contract menu used to fill in an empty name from the security code, taken in initMenu from
     * the app or from the persisted JSON.
     */
    private TMenu tradeMenu = null;
    /**
     * Request type and parameter parsed from the func1 config entry in initColumns; queryOrders
     * only sends a request when queryType is Packet.GROUP or 16.
     */
    private int queryType = 0;
    private int queryParam = 0;
    /**
     * Row whose action buttons are expanded, or -1 for none; reset to -1 on each reload.
     */
    private int selectedPosition = -1;
    /**
     * While true, each cancel reply skips its own refresh, so a batch gets only the single refresh
     * scheduled by delayRefresh, which clears this flag after running.
     */
    private boolean isBatchCancelling = false;
    /**
     * Taken from the first configured column; it is read into hyName and drives the fixed name
     * column, not the scrolling cells.
     */
    private int hyNameFieldId;//合约字段
    // 为 true 时不合并相同合约、价格和业务类型的委托
    public boolean singleCancelMode = false;
    /**
     * Rows ticked in batch mode, created on first tick; each row is expanded through
     * ordersBehindRow when the batch is sent.
     */
    private List<OrderQueryInfo> checkedOrders;
    private OrderQueryInfo alterOrder = null; // 选中的要修改价格的委托
    private String alterPrice = ""; //修改的价格


    /**
     * Built by filterSameHydmItems as contract code, then price, then business type, mapping to
     * the orders merged into one row. LinkedHashMap keeps rows in the order each group was first
     * met, and the map is cleared and rebuilt on each load.
     */
    private Map<String, Map<String, Map<String, List<OrderQueryInfo>>>> groupedOrders = new LinkedHashMap<>();
    /**
     * Row last opened in the confirm dialog by CheckClickListener; onConfirm acts on it.
     */
    private OrderQueryInfo selectedOrder;
    // 撤单确认.
    private EntrustConfirmDialog.EntrustSubmitCallback confirmCallback = new EntrustConfirmDialog.EntrustSubmitCallback() {
        @Override
        public void onConfirm() {
            // In merged mode the confirmed row is a group, so every order in its hydm/wtPrice/kp
            // bucket is cancelled. If any key is empty or missing, no request is sent; any
            // exception during the lookup is logged and a toast is shown.
            if (null == selectedOrder) {
                return;
            }
            if (businessType == 31) {
                if (singleCancelMode) {
                    cancelOrder(selectedOrder);
                } else {
                    try {
                        String hydm = selectedOrder.hydm;
                        String wtPrice = selectedOrder.wtPrice;
                        String kp = selectedOrder.kp;
                        if (!TextUtils.isEmpty(hydm)) {
                            Map<String, Map<String, List<OrderQueryInfo>>> priceMap = groupedOrders.get(hydm);
                            if (!TextUtils.isEmpty(wtPrice) && priceMap.containsKey(wtPrice)) {
                                Map<String, List<OrderQueryInfo>> kpMap = priceMap.get(wtPrice);
                                if (!TextUtils.isEmpty(kp) && kpMap.containsKey(kp)) {
                                    List<OrderQueryInfo> cancelOds = kpMap.get(kp);
                                    // Set before the loop so that each cancel reply leaves the
                                    // refresh to the one delayRefresh call below.
                                    isBatchCancelling = true;
                                    for (OrderQueryInfo order : cancelOds) {
                                        cancelOrder(order);
                                    }
                                    delayRefresh();
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.debug("OrderCancelFragment", "orderConfirm: 撤单出现空指针异常" + e.getLocalizedMessage());
                        Toast.makeText(getActivity(), "撤单出现问题", Toast.LENGTH_SHORT).show();
                    }

                }
            } else {
                cancelOrder(selectedOrder);
            }
        }
    };

    /**
     * Maps the business-type text to a direction code: text containing 买入 gives 1, 卖出 gives 2,
     * anything else gives -1. For example, 卖出平仓 gives 2.
     */
    private int parseDirection(String kp) {
        if (kp.contains("买入")) return 1;
        if (kp.contains("卖出")) return 2;
        return -1;
    }

    /**
     * Same scheme for open or close: 开仓 gives 1, 平仓 gives 2, otherwise -1; 买入开仓 gives 1.
     */
    private int parseOpenClose(String kp) {
        if (kp.contains("开仓")) return 1;
        if (kp.contains("平仓")) return 2;
        return -1;
    }

    /**
     * Compares the covered-call label with AccountCrypto.equals: 备兑 gives 1, 非备兑 gives 0, and any
     * other text gives 2.
     */
    private int parseBdFlag(String bdname) {
        if (AccountCrypto.equals(bdname, "备兑")) return 1;
        if (AccountCrypto.equals(bdname, "非备兑")) return 0;
        return 2; // 其他
    }

    /**
     * Returns the orders a row stands for: its merged group when rows are merged, else the row.
     */
    private List<OrderQueryInfo> ordersBehindRow(OrderQueryInfo row) {
        // Only merged mode has groups; a row whose keys are absent from groupedOrders falls back
        // to a one-element list. That way cancel loops always send at least the row's own order.
        if (businessType == 31 && !singleCancelMode) {
            Map<String, Map<String, List<OrderQueryInfo>>> priceMap = groupedOrders.get(row.hydm);
            if (priceMap != null && priceMap.get(row.wtPrice) != null) {
                // The returned list is the live bucket, and its first element is the row object
                // whose wtNum holds the group total.
                List<OrderQueryInfo> group = priceMap.get(row.wtPrice).get(row.kp);
                if (group != null) return group;
            }
        }
        List<OrderQueryInfo> single = new ArrayList<>();
        single.add(row);
        return single;
    }

    /**
     * Resubmits alterOrder as a new order at the price typed in the dialog, after its cancel has
     * gone through. The reply is routed to netHandler and arrives in handleMessage as FN_QQ_ORDER.
     */
    private void sendAlterPrice() {
        app.mTradeqqNet.setHandler(netHandler);

        OrderBean orderBean = new OrderBean();
        orderBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        orderBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        orderBean.gdzh = alterOrder.gdzh;
        orderBean.hydm = alterOrder.hydm;
        orderBean.market = alterOrder.market;
        // Direction, open/close and covered flags are derived back from the display texts kp and
        // bdname, so those texts must keep the words that the parse methods look for.
        orderBean.mmlb = parseDirection(alterOrder.kp);
        orderBean.kpcFlag = parseOpenClose(alterOrder.kp);
        orderBean.bdFlag = parseBdFlag(alterOrder.bdname);
        orderBean.wtPrice = alterPrice;
        // cancelableNum is a decimal string, either set in loadOrdersFromResult or overwritten by
        // the cancelled-quantity query; for example, 6.0 becomes 6, and any fraction is truncated.
        orderBean.wtNum = Double.valueOf(alterOrder.cancelableNum).intValue();
        // Fixed values for type, price kind and fill-or-kill, sent unchanged on every price
        // change.
        orderBean.zqType = 0;
        orderBean.jglb = 1;
        orderBean.fokFlag = 0;

        Log.i("OrderCancelFragment", "send_146_213: alterPrice = " + alterPrice);
        app.mTradeqqNet.sendOrder(orderBean);
    }


    /**
     * Shown only after the cancel and the cancelled-quantity query succeed, so the quantity line
     * shows the amount being resubmitted. It reuses the alterPriceLayout inflated by the row's
     * change-price button.
     */
    private void showAlterPriceDialog() {
        TradeDialogBuilder builder;
        builder = new TradeDialogBuilder(requireActivity(), "改价");
        builder.setTitleColor(getResources().getColor(R.color.bg_red));
        builder.addLine("合约名称：" + alterOrder.hyName);
        builder.addLine("业务类型：" + alterOrder.kp);
        builder.addLine("委托数量：" + alterOrder.cancelableNum);

        builder.addView(alterPriceLayout);
        builder.setNegativeText(R.string.ql_cancel);
        builder.setNegativeColor(getResources().getColor(R.color.alter_price_dialog_btn));
        builder.setPositiveText(R.string.alter_price);
        builder.setPositiveColor(getResources().getColor(R.color.alter_price_dialog_btn));
        // Reads the edit box at confirm time, so a typed price wins over the last value the +/-
        // buttons stored in alterPrice.
        builder.setPositiveAction(() -> {
            alterPrice = priceEdit.getText().toString();
            sendAlterPrice();
        });
        builder.show();
    }


    /**
     * Second step of a price change: asks for the cancelled quantity of the order just cancelled.
     * Its reply is handled under FN_QQ_CANCELLED; it returns without sending if the network object
     * is missing or wtbh is empty.
     */
    private void queryOrderByNo(String wtbh) {
        if (app.mTradeqqNet == null || TextUtils.isEmpty(wtbh)) return;
        app.mTradeqqNet.setHandler(netHandler);
        TradePosition position = new TradePosition();
        position.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        position.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        position.wtbh = wtbh;
        app.mTradeqqNet.queryPosition(position, Packet.FN_QQ_CANCELLED);
    }

    /**
     * Merges the loaded rows that share contract code, price and business type into one row whose
     * quantity is the sum. For example, rows A (X, 0.1, 买入开仓, 2), B (X, 0.1, 买入开仓, 3) and C (X,
     * 0.2, 买入开仓, 1) become A with wtNum 5, followed by C with 1. Any exception is only logged.
     */
    private void filterSameHydmItems() {
        try {
            // groupedOrders is rebuilt from scratch, so groups from an earlier load never leak
            // into the new one.
            groupedOrders.clear();
            if (orders.size() >= 1) {
                for (OrderQueryInfo info : orders) {
                    String hydm = info.hydm;// 合约代码
                    if (groupedOrders.containsKey(hydm)) {// 判断是否存在此合约代码的key，
                        // 存在
                        Map<String, Map<String, List<OrderQueryInfo>>> price = groupedOrders.get(hydm);// 获取key对应的委托价格
                        String wtPrice = info.wtPrice;
                        String kp = info.kp;
                        if (price.containsKey(wtPrice)) {// 判断是否存在此委托价格的key
                            // 存在
                            Map<String, List<OrderQueryInfo>> kpMap = price.get(wtPrice);// 获取key对应的业务类型
                            if (kpMap.containsKey(kp)) {// 判断是否存在此业务类型key
                                // 存在
                                kpMap.get(kp).add(info);
                            } else {// 此业务类型的key不存在
                                List<OrderQueryInfo> kpAos = new ArrayList<>();
                                kpAos.add(info);
                                kpMap.put(kp, kpAos);
                            }
                        } else {// 判断是否存在此委托价格的key不存在
                            Map<String, List<OrderQueryInfo>> kpMap = new LinkedHashMap<>();
                            List<OrderQueryInfo> kpAos = new ArrayList<>();
                            kpAos.add(info);
                            kpMap.put(kp, kpAos);
                            price.put(wtPrice, kpMap);
                        }
                    } else {// 判断是否存在此key不存在
                        // 不存在
                        Map<String, Map<String, List<OrderQueryInfo>>> price = new LinkedHashMap<>();
                        Map<String, List<OrderQueryInfo>> kpMap = new LinkedHashMap<>();
                        List<OrderQueryInfo> kpAos = new ArrayList<>();
                        kpAos.add(info);
                        kpMap.put(info.kp, kpAos);
                        price.put(info.wtPrice, kpMap);
                        groupedOrders.put(hydm, price);
                    }
                }
                // orders is refilled from the groups, so after this each row is the first order of
                // its bucket.
                orders.clear();
                for (Map.Entry<String, Map<String, Map<String, List<OrderQueryInfo>>>> entry : groupedOrders
                        .entrySet()) {
                    Map<String, Map<String, List<OrderQueryInfo>>> value = entry.getValue();
                    Set<Map.Entry<String, Map<String, List<OrderQueryInfo>>>> entrys = value.entrySet();
                    Iterator<Map.Entry<String, Map<String, List<OrderQueryInfo>>>> it = entrys.iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Map<String, List<OrderQueryInfo>>> entry2 = it.next();
                        Map<String, List<OrderQueryInfo>> value2 = entry2.getValue();
                        Set<Map.Entry<String, List<OrderQueryInfo>>> entrys2 = value2.entrySet();
                        Iterator<Map.Entry<String, List<OrderQueryInfo>>> it2 = entrys2.iterator();
                        while (it2.hasNext()) {
                            Map.Entry<String, List<OrderQueryInfo>> entry3 = it2.next();
                            List<OrderQueryInfo> value3 = entry3.getValue();
                            int num = 0;
                            for (OrderQueryInfo item : value3) {
                                // Parsed with Integer.valueOf, so every wtNum in a group must be a
                                // whole-number string.
                                int bwtNum = Integer.valueOf(item.wtNum);
                                num += bwtNum;
                            }
                            // The first order of each bucket stands for the group; its other
                            // fields, such as wtbh, stay those of that one order.
                            OrderQueryInfo begin = value3.get(0);
                            // The key is the column the quantity was loaded from (38, or 360 for
                            // query type 16), so the shown cell must change along with wtNum.
                            begin.FiledList.put(queryType == 16 ? 360 : Packet.F_WT_NUM, String.valueOf(num));
                            // Must match the cell updated above, since the cancel dialog shows
                            // wtNum while the list shows FiledList.
                            begin.wtNum = String.valueOf(num);
                            orders.add(begin);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("OrderCancelFragment", "filterSameHydmItem: 过滤相同和合约和相同的价格失败" + e.getLocalizedMessage());
        }
    }

    /**
     * Reads the cancel-list layout from the trade config: cn gives the column count, func1 gives
     * the query type and parameter, and each cN entry gives a title in comma field 1 and a field
     * key before the first ':' in comma field 3. Column 1 becomes the fixed name header and
     * hyNameFieldId. Each later column adds a header cell and a key to columnKeys, which is
     * appended to on every call.
     */
    private void initColumns() {
        tradeConfig = app.getTradeCfg();
        int count = tradeConfig.getInt("opt_期权撤单信息", "cn", 0);
        String func = tradeConfig.getString("opt_期权撤单信息", "func1", "");
        // func1 is split on commas: its first field is the query type and its second the query
        // parameter.
        queryType = StringUtils.getIntField(func, 1, ',');
        queryParam = StringUtils.getIntField(func, 2, ',');
        for (int i = 0; i < count; i++) {
            String columnName = "c" + (i + 1);
            String column = tradeConfig.getString("opt_期权撤单信息", columnName, "");
            String columnTitle = StringUtils.getField(column, 1, ',');
            String str = StringUtils.getField(column, 3, ',');
            int fieldKey = StringUtils.getIntField(str, 1, ':');
            Logger.debug("OrderCancelFragment", "filedKey:" + fieldKey);
            if (i == 0) {
                hyNameFieldId = fieldKey;
                headerTitle.setText(columnTitle);
            } else {
                TextView headerText = new TextView(context);
                // Each scrolling column is one fifth of the screen wide, matching the row cells
                // built in onBindItem.
                LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT);
                headerText.setLayoutParams(headerLp);
                headerText.setGravity(Gravity.CENTER);
                headerText.setText(columnTitle);
                headerText.setTextColor(isLarge ? getResources().getColor(R.color.horizontal_scroll_title) : getResources().getColor(R.color.text_gray));
                headerText.setTextSize(isLarge ? 15 : 14);
                headerLayout.addView(headerText);
                columnKeys.add(fieldKey);
            }
        }

    }

    /**
     * Re-queries the list 500 ms after cancels have been sent, then ends batch mode. The Handler
     * is created on the calling thread, which here is the UI thread, so the runnable runs there.
     */
    private void delayRefresh() {
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryOrders();
                    // Cleared only after the refresh is sent, so cancel replies that arrive within
                    // the delay do not start their own refreshes.
                    isBatchCancelling = false;
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The batch button switches state by comparing its label, so the two texts set here must stay
     * equal to those compared. The first press shows the check boxes and relabels the button; the
     * second press hides them, cancels every order behind each ticked row, and schedules one
     * refresh.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_all_chedan:
                cancelAll();
                break;
            case R.id.btn_confirm_chedan:
                String buttonText = cancelButton.getText().toString();
                List<OrderQueryInfo> allSelectedItems = adapter.getSelectedItems();
                // Affects only the rows the adapter reports as selected.
                if (buttonText.equals("批量撤单")) {
                    // 显示选择框
                    if (allSelectedItems.size() > 0) {
                        for (OrderQueryInfo item : allSelectedItems) {
                            item.isShowBtn = true;
                            item.isCheckBox = false;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    cancelButton.setText("确定撤单");
                } else if (buttonText.equals("确定撤单")) {
                    // 发送撤单请求

                    // 撤单
                    if (allSelectedItems.size() > 0) {
                        for (OrderQueryInfo item : allSelectedItems) {
                            item.isShowBtn = false;
                            item.isCheckBox = false;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    cancelButton.setText("批量撤单");
                    // Leaving confirm mode resets the label even if nothing was ticked; in that
                    // case no request is sent.
                    if (null == checkedOrders || checkedOrders.size() <= 0) {
                        return;
                    }
                    isBatchCancelling = true;
                    for (OrderQueryInfo order : checkedOrders) {
                        for (OrderQueryInfo member : ordersBehindRow(order)) {
                            cancelOrder(member);
                        }
                    }
                    delayRefresh();
                    checkedOrders.clear();
                }
                break;
        }
    }

    /**
     * Turns bus events into a Message and forwards only open-orders replies of either protocol
     * (GROUP with FN_QQ_OPEN_ORDERS, or 16 with 11) to handleMessage. That method still needs what
     * to be 100 before it loads anything.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        int type = event.getType();
        int arg1 = event.getArg1();
        int arg2 = event.getArg2();
        Object arg3 = event.getObj();
        Message message = new Message();
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = arg3;
        message.what = event.getWhat();
        Logger.debug("OrderCancelFragment", "onEvent--->type:" + type + "--->[" + message.what + "," + message.arg1 + "]");
        if (type == 1) {
            if ((arg2 == Packet.GROUP && arg1 == Packet.FN_QQ_OPEN_ORDERS) || (arg2 == 16 && arg1 == 11)) {
                handleMessage(message);
            }
        }
    }


    /**
     * Each time the fragment is shown while logged in, the list is re-queried, the query callback
     * is registered again, and batch state is reset to the first label. While hidden, queued
     * messages are dropped.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (app.isTradeLogin && !isHidden()) {
            queryOrders();
            registerCallback(queryCallback);
            if (batchMode != -1) {
                if (checkedOrders != null) {
                    checkedOrders.clear();
                }
                cancelButton.setText("批量撤单");
            }
        } else {
            pendingMessages.clear();
        }
    }


    /**
     * Re-queries on resume only when logged in and visible; a hidden fragment waits for
     * onHiddenChanged.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (app.isTradeLogin && !isHidden()) {
            queryOrders();
        }
    }


    /**
     * Falls back to the menu saved as JSON under txbj_menu when the app menu is empty. initColumns
     * runs afterwards, so the column setup comes after the base class has set up its menu.
     */
    @Override
    public void initMenu() {
        super.initMenu();

        if (app.mTMenu.menuList.size() <= 0) {
            tradeMenu = new Gson().fromJson(app.spUtils.getString("txbj_menu"), TMenu.class);
        } else {
            tradeMenu = app.mTMenu;
        }
        initColumns();

    }

    public void cancelAll() {
        if (orders == null || orders.size() == 0) {
            showToast("无单可撤!");
            return;
        }
        // After confirmation, every order behind each row in orders gets its own cancel request,
        // followed by one delayed refresh.
        showDialog("提示", "您确定撤销所有?", false);
        // Each order is cancelled at the moment of confirmation, over `orders` as it stands when
        // OK is pressed.
        confirmDialog.setonClick(new IClickCallBack() {

            @Override
            public void onClickOk() {
                confirmDialog.dismiss();
                isBatchCancelling = true;
                for (OrderQueryInfo order : orders) {
                    for (OrderQueryInfo member : ordersBehindRow(order)) {
                        cancelOrder(member);
                    }
                }
                delayRefresh();
            }

            @Override
            public void onClickCancel() {
                confirmDialog.dismiss();
            }
        });
    }

    // 查询委托
    public void queryOrders() {
        // Shows the loading view until a reply or an error arrives in handleMessage.
        loadingView.setVisibility(View.VISIBLE);
        resultView.setVisibility(View.GONE);
        app.mTradeqqNet.setHandler(netHandler);
        TradePosition query = new TradePosition();
        query.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        query.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        // Any query type other than GROUP or 16 sends no request, and the loading view stays
        // visible.
        if (queryType == Packet.GROUP) {
            app.mTradeqqNet.queryPosition(query, queryParam);
        } else if (queryType == 16) {
            TradeMarkSender.send(app.mTradeqqNet, query, queryType, queryParam);
        }
    }

    /**
     * Builds one row per record of the GROUP protocol reply, fills each configured column into
     * FiledList, then merges the rows when merged mode applies. It ends by handing `orders` to the
     * adapter.
     */
    private void loadOrdersFromResult(HqMessage result) {
        orders.clear();
        selectedPosition = -1;
        int rows = result.getCount();
        Logger.debug("OrderCancelFragment", "期权撤单 num:" + rows);
        for (int i = 0; i < rows; i++) {
            result.seek(i);
            OrderQueryInfo order = new OrderQueryInfo();
            order.hyName = result.getString(hyNameFieldId);
            // An empty name is filled from the contract menu by matching F_ZQDM; the loop does not
            // stop at the first match, so the last matching entry wins.
            if (TextUtils.isEmpty(order.hyName) || TextUtils.isEmpty(order.hyName.trim())) {
                //本地保存的字段对应
                if (tradeMenu != null && tradeMenu.menuList.size() > 0) {
                    for (TypeTmenu e : tradeMenu.menuList) {
                        String code = result.getString(Packet.F_ZQDM);
                        if (code.equals(e.code)) {
                            String name = e.name;
                            order.hyName = name;
                            order.FiledList.put(hyNameFieldId, name);
                        }
                    }
                }
            }
            for (int key : columnKeys) {
                String value = result.getString(key).trim();
                // kp is assigned only when the F_KP column is configured, and it gets the
                // completed business-type text.
                if (key == Packet.F_KP) {
                    if (!value.contains("开仓") && !value.contains("平仓")) {
                        // When the text lacks open/close wording, field 33 is appended; if field
                        // 33 is empty, F_KP_FLAG picks the word. For example, 买入 with flag 1
                        // becomes 买入开仓, while flag G replaces the whole text with 合约持仓调整.
                        String openCloseFlag = result.getString(33); //开平标志
                        String postValue = openCloseFlag;
                        if (AccountCrypto.isEmpty(openCloseFlag)) {
                            String flag = result.getString(Packet.F_KP_FLAG);
                            if ("1".equals(flag)) {
                                postValue = "开仓";
                            } else if ("2".equals(flag)) {
                                postValue = "平仓";
                            } else if ("G".equals(flag)) {//备兑标
                                postValue = "合约持仓调整";
                                value = "";
                            }
                        }
                        value = value + postValue;
                    }
                    order.kp = value;
                }
                // A blank name column is filled from the menu in the same way as hyName above.
                if (key == Packet.F_HY_NAME && (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim()))) {
                    if (tradeMenu != null && tradeMenu.menuList.size() > 0) {
                        for (TypeTmenu e : tradeMenu.menuList) {
                            String code = result.getString(Packet.F_ZQDM);
                            if (e.code.equals(code)) {
                                String name = e.name;
                                value = name;
                                order.hyName = value;
                            }
                        }
                    }
                }
                order.FiledList.put(key, value);
            }
            order.wtPrice = result.getString(Packet.F_WT_PRICE);
            order.wtNum = result.getString(Packet.F_WT_NUM);
            order.market = result.getField(Packet.F_MARKET);
            order.wtbh = result.getString(Packet.F_WTBH);
            order.wtDate = result.getString(Packet.F_WT_DATE);
            order.wtTime = result.getString(Packet.F_WT_TIME);
            order.ycd = result.getString(Packet.F_CANCELLED);
            order.bdname = result.getString(Packet.F_BD_NAME);//备兑的字段
            order.xwh = result.getString(Packet.F_XWH);
            order.OrderXwh = result.getString(Packet.F_ORDER_XWH);
            order.gdzh = result.getString(Packet.F_GDZH);
            order.zqdm = result.getString(Packet.F_ZQDM);
            order.wtztname = result.getString(Packet.F_WT_STATE);
            order.hydm = result.getString(Packet.F_HYDM);
            String s_cjsl = result.getString(Packet.F_CJ_NUM);
            // An empty quantity counts as 0, so the subtraction below still works.
            double cjsl = TextUtils.isEmpty(s_cjsl) ? 0 : Double.parseDouble(s_cjsl);
            double wtsl = TextUtils.isEmpty(order.wtNum) ? 0 : Double.parseDouble(order.wtNum);
            // Cancellable quantity is the ordered amount minus the filled amount, kept as a double
            // string; for example, 10 ordered and 4 filled gives 6.0.
            order.cancelableNum = String.valueOf(wtsl - cjsl);  //可撤数量
            orders.add(order);
        }
        // Merging needs both businessType 31 and singleCancelMode off, the same test
        // ordersBehindRow uses to look up groups.
        if (businessType == 31 && !singleCancelMode) {
            filterSameHydmItems();
        }
        adapter.setData(orders);
    }

    // 发送报单撤单
    private void sendCancelRequest(OrderQueryInfo order) {
        // Each cancel routes its reply to netHandler, where FN_QQ_CANCEL decides whether to
        // refresh or continue a price change.
        app.mTradeqqNet.setHandler(netHandler);
        DisEntrustBean cancel = new DisEntrustBean();
        cancel.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
        cancel.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
        cancel.tradeMarket = order.market;
        cancel.wtbh = order.wtbh;
        cancel.wtDate = order.wtDate;
        cancel.xwh = order.xwh;
        cancel.OrderXwh = order.OrderXwh;
        cancel.gdzh = order.gdzh;
        Logger.info("bean.gdzh" + cancel.gdzh);
        app.mTradeqqNet.sendDisEntrust(cancel, Packet.FN_QQ_CANCEL);
    }

    /**
     * Plain cancel: clearing manualCancel makes its reply show a sent toast instead of starting
     * the price-change query.
     */
    private void cancelOrder(OrderQueryInfo bwts) {
        manualCancel = false;
        sendCancelRequest(bwts);
    }

    // 改价前先撤单，撤单成功后再查询可改数量
    private void cancelOrderWithLoading(OrderQueryInfo order) {
        // First step of a price change: setting manualCancel makes the cancel reply call
        // queryOrderByNo, which leads to the price dialog.
        manualCancel = true;
        showProgress("撤单中,请稍后...");
        sendCancelRequest(order);
    }

    /**
     * what 100 carries replies and 102 carries errors; arg2 selects the protocol (GROUP or 16) and
     * arg1 the function. Open-order replies reload the list, and cancel replies refresh it or
     * continue a price change. FN_QQ_ORDER replies confirm the resubmitted order, and
     * FN_QQ_CANCELLED replies open the price dialog.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Logger.debug("OrderCancelFragment", "what:" + msg.what + " arg1:" + msg.arg1);
        switch (msg.what) {
            case 100: {
                if (msg.arg2 == Packet.GROUP) {
                    if (msg.arg1 == Packet.FN_QQ_OPEN_ORDERS && msg.obj instanceof HqMessage) {
                        loadingView.setVisibility(View.GONE);
                        resultView.setVisibility(View.VISIBLE);
                        HqMessage response = (HqMessage) msg.obj;
                        loadOrdersFromResult(response);
                    } else if (msg.arg1 == Packet.FN_QQ_CANCEL && msg.obj instanceof HqMessage) {

                        HqMessage message = (HqMessage) msg.obj;
                        String wtbh = message.getString(Packet.F_WTBH);
                        // Outside a batch, each cancel reply schedules its own refresh; in a
                        // batch, the caller's single delayRefresh covers it.
                        if (!isBatchCancelling) {
                            delayRefresh();
                        }
                        // manualCancel is cleared here so that only this one reply continues into
                        // the cancelled-quantity query.
                        if (manualCancel) {
                            manualCancel = false;
                            queryOrderByNo(wtbh);
                        } else {
                            showToast("委托已发送成功");
                        }
                    } else if (msg.arg1 == Packet.FN_QQ_ORDER && msg.obj instanceof String) {
                        String result = (String) msg.obj;

                        showDialog("委托已发送", String.format("委托编号:%s", result), true);
                        delayRefresh();
                    } else if (msg.arg1 == Packet.FN_QQ_CANCELLED && msg.obj instanceof HqMessage) {
                        HqMessage message = (HqMessage) msg.obj;
                        if (message.getCount() > 0) {
                            message.seek(0);
                            // The cancelled quantity replaces cancelableNum, so the price dialog
                            // and sendAlterPrice use the amount actually withdrawn.
                            alterOrder.cancelableNum = message.getString(Packet.F_CANCELLED);
                            String wtbh = message.getString(Packet.F_WTBH);
                            ToastUtils.show(context, String.format("撤单成功,委托编号:%s", wtbh));
                            // 查询出撤单后的数量
                            showAlterPriceDialog();
                        } else {
                            showToast("改价出错");
                        }
                    }
                } else if (msg.arg2 == 16) {
                    // Open-order reply of protocol 16, read by loadOptionOrders.
                    if (msg.arg1 == 11 && msg.obj instanceof TradeResponse) {
                        loadingView.setVisibility(View.GONE);
                        resultView.setVisibility(View.VISIBLE);
                        TradeResponse response = (TradeResponse) msg.obj;
                        loadOptionOrders(response);
                    }
                }
            }
            break;
            // On error the loading view is hidden; only the no-records message empties the list,
            // and other errors leave the previous rows.
            case 102:
                resultView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                if (msg.obj instanceof String) {
                    String error = (String) msg.obj;
                    if (error.contains("结果集没有记录") && adapter != null) {
                        orders.clear();
                        adapter.setData(orders);
                    }
                }
                break;
            default:
                break;
        }
    }

    // 期权委托
    private void loadOptionOrders(TradeResponse result) {
        // Same row building as loadOrdersFromResult for the protocol 16 reply, using that
        // protocol's numeric field keys. It does not compute cancelableNum.
        orders.clear();
        selectedPosition = -1;
        int rows = result.getRowCount();
        Logger.debug("OrderCancelFragment", "期权撤单 num:" + rows);
        for (int i = 0; i < rows; i++) {
            result.moveTo(i);
            OrderQueryInfo order = new OrderQueryInfo();
            order.hyName = result.getString(hyNameFieldId);
            if (TextUtils.isEmpty(order.hyName) || TextUtils.isEmpty(order.hyName.trim())) {
                //本地保存的字段对应
                if (tradeMenu != null && tradeMenu.menuList.size() > 0) {
                    for (TypeTmenu e : tradeMenu.menuList) {
                        // Field 183 is also stored as zqdm below; here it matches the menu code
                        // when the name is empty.
                        String code = result.getString(183);
                        if (code.equals(e.code)) {
                            String name = e.name;
                            order.hyName = name;
                            order.FiledList.put(hyNameFieldId, name);
                        }
                    }
                }
            }

            for (int key : columnKeys) {
                String value = result.getString(key).trim();
                order.FiledList.put(key, value);
                // Field 220 is this protocol's business-type column; it is completed the same way,
                // from field 1998 or else from the flag in field 1750.
                if (key == 220) {
                    if (!value.contains("开仓") && !value.contains("平仓")) {
                        String openCloseFlag = result.getString(1998); //开平标志
                        String postValue = openCloseFlag;
                        if (AccountCrypto.isEmpty(openCloseFlag)) {
                            String flag = result.getString(1750);
                            if ("1".equals(flag)) {
                                postValue = "开仓";
                            } else if ("2".equals(flag)) {
                                postValue = "平仓";
                            } else if ("G".equals(flag)) {//备兑标
                                postValue = "合约持仓调整";
                                value = "";
                            }
                        }
                        // The raw value is stored first and then overwritten here, so FiledList
                        // holds the completed text for the kp assignment below.
                        order.FiledList.put(key, value + postValue);
                    }
                }
            }
            // Here kp is the completed text of field 220 when that column is configured, else the raw field.
            order.kp = order.FiledList.containsKey(220) ? order.FiledList.get(220) : result.getString(220);
            // Field 360 is the quantity source, the same key filterSameHydmItems updates for query
            // type 16.
            order.wtPrice = result.getString(185);
            order.wtNum = result.getString(360);
            order.market = result.getField(22);
            order.wtbh = result.getString(193);
            order.wtDate = result.getString(237);
            order.wtTime = result.getString(238);
            order.ycd = result.getString(757);
            order.xwh = result.getString(296);
            order.OrderXwh = result.getString(1766);
            order.gdzh = result.getString(190);
            order.zqdm = result.getString(183);
            order.wtztname = result.getString(242);
            order.hydm = result.getString(736);

            orders.add(order);
        }
        // Merges under the same condition as the GROUP loader, so ordersBehindRow finds the groups
        // for rows from either protocol.
        if (businessType == 31 && !singleCancelMode) {
            filterSameHydmItems();
        }
        adapter.setData(orders);
    }

    /**
     * Re-queries after a reconnect notice, but only when logged in, visible and ready.
     */
    @Override
    public void onEvent(BusEvent event) {
        super.onEvent(event);
        if (event.getType() == 3) {
            // Matches the exact text DisconnectQQSucceed carried as a String payload of a type 3
            // event.
            if (event.getData() instanceof String && TextUtils.equals("DisconnectQQSucceed", (String) event.getData())) {
                if (app.isTradeLogin && !isHidden() && isReady) {
                    queryOrders();
                }
            }
        }

    }


    /**
     * Builds each row's scrolling cells from columnKeys, then wires click handling according to
     * batch mode, the cancel dialog, and the change-price button. Row views are reused, so all
     * cells are rebuilt and every listener is set again on each bind.
     */
    @Override
    public void onBindItem(ViewHolder holder, OrderQueryInfo bean) {
        //设置内容
        LinearLayout linearLayout = (LinearLayout) holder.findView(R.id.ll_group);
        // Clears the cells of the previous bean shown in this reused view before adding new ones.
        linearLayout.removeAllViews();
        final LinkageHScrollView linkageHScrollView = (LinkageHScrollView) holder.findView(R.id.lhsv);
        bindScrollView(linkageHScrollView);
        // Cells follow columnKeys in the same order and width as the headers built in initColumns.
        for (int key : columnKeys) {
            TextView contenText = new TextView(context);
            LinearLayout.LayoutParams contenLp = new LinearLayout.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
            contenText.setLayoutParams(contenLp);
            contenText.setGravity(Gravity.CENTER);
            contenText.setTextColor(isLarge ? SkinResources.getInstance().getColor(R.color.horizontal_scroll_content) : SkinResources.getInstance().getColor(R.color.ql_text_main));
            contenText.setText(bean.FiledList.get(key));
            contenText.setTextSize(isLarge ? 15 : 11);
            linearLayout.addView(contenText);
        }
        //判断是否是批量模式

        if (batchMode != -1) {
            // In batch mode only the check box reacts, and it adds or removes the row from
            // checkedOrders.
            holder.findView(R.id.checkbox).setOnClickListener(new CheckClickListener(bean));
        } else {
            // Outside batch mode, the name and the cells toggle the row's action buttons by
            // adapter position, while iv_right opens the confirm dialog for this bean.
            holder.findView(R.id.tv_name).setOnClickListener(new RowClickListener(holder.getPosition()));
            (linearLayout).setOnClickListener(new RowClickListener(holder.getPosition()));
            (holder.findView(R.id.iv_right)).setOnClickListener(new CheckClickListener(bean));
        }

        //撤单
        holder.findView(R.id.action_revoke).setOnClickListener(v -> {
            // The dialog shows the row's own fields; on a merged row, wtNum is the group total.
            TradeDialogBuilder builder = new TradeDialogBuilder(getActivity(), "撤单");
            builder.setTitleColor(getResources().getColor(R.color.bg_red));
            builder.addLine("资金账号：" + app.qqAccountInfo.mBasicInfo.ZJZH);
            builder.addLine("股东账号：" + bean.gdzh);
            builder.addLine("委托编号：" + bean.wtbh);
            builder.addLine("委托状态：" + bean.wtztname);
            builder.addLine("合约代码：" + bean.hydm);
            builder.addLine("合约名称：" + bean.hyName);
            builder.addLine("标的代码：" + bean.zqdm);
            builder.addLine("委托价格：" + bean.wtPrice);
            builder.addLine("委托数量：" + bean.wtNum);

            builder.setNegativeText(R.string.ql_cancel);
            builder.setNegativeColor(getResources().getColor(R.color.alter_price_dialog_btn));
            builder.setPositiveText(R.string.cancel_price);
            builder.setPositiveColor(getResources().getColor(R.color.alter_price_dialog_btn));
            builder.setPositiveAction(() -> {
                // Cancels every order behind this row, which may stand for a merged group.
                for (OrderQueryInfo order : ordersBehindRow(bean)) {
                    cancelOrder(order);
                }
                delayRefresh();
            });
            builder.setMessage("您确认委托吗？");
            builder.show();

        });

        //改价
        final TextView btnCancelOrder = (TextView) holder.findView(R.id.action_alter);
        // Exercise, lock and unlock orders cannot have their price changed, so the button is
        // greyed and its listener removed.
        if (bean.kp.contains("行权") || bean.kp.contains("锁定") || bean.kp.contains("解锁")) {
            btnCancelOrder.setTextColor(getResources().getColor(R.color.gray_3));
            btnCancelOrder.setEnabled(false);
            btnCancelOrder.setClickable(false);
            btnCancelOrder.setOnClickListener(null);
        } else {
            btnCancelOrder.setOnClickListener(v -> {
                // alterOrder is shared across the cancel, query and dialog steps, so only one
                // price change should run at a time.
                alterOrder = bean; // 设置要修改的委托
                // A new layout is inflated on each press because showAlterPriceDialog adds it to a
                // new dialog.
                alterPriceLayout = (LinearLayout) LayoutInflater.from(v.getContext()).inflate(R.layout.modul_alter_price_layout, null);
                alterPriceLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(getActivity(), 40.0F)));
                priceEdit = (EditText) alterPriceLayout.findViewById(R.id.tv_price);
                priceEdit.setText(bean.wtPrice);
                alterPriceLayout.findViewById(R.id.ll_price_del).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String price = priceEdit.getText().toString();
                        // An empty box counts as 0, and a price of 0 is left as is, so the minus
                        // button never goes below zero.
                        if (AccountCrypto.isEmpty(price)) {
                            price = "0";
                        }
                        // Float.parseFloat throws if the box holds text that is not a number.
                        if (Float.parseFloat(price) != 0) {
                            price = PriceFormatter.subtract(price, 4);
                        }
                        priceEdit.setText(price);
                        alterPrice = price;
                    }
                });
                alterPriceLayout.findViewById(R.id.ll_price_add).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String price = priceEdit.getText().toString();
                        // Adds one step through PriceFormatter.add with argument 4, and stores the
                        // result in alterPrice as the minus button does.
                        price = PriceFormatter.add(price, 4);
                        priceEdit.setText(price);
                        alterPrice = price;
                    }
                });

                // The price dialog does not open here: the order is cancelled first, and the
                // dialog follows after the cancel reply and the cancelled-quantity query.
                cancelOrderWithLoading(alterOrder);
            });
        }
    }

    /**
     * Returning true consumes long presses, so rows have no long-press action.
     */
    @Override
    protected boolean onItemLongClick(View view, OrderQueryInfo bean) {
        return true;
    }


    /**
     * Keeps at most one row expanded. For example, with row 2 open, tapping row 5 closes 2 and
     * opens 5, and tapping 5 again closes it.
     */
    private class RowClickListener implements View.OnClickListener {
        private int rowPosition;

        public RowClickListener(int position) {
            rowPosition = position;
        }

        @Override
        public void onClick(View v) {
            // The position is captured at bind time and indexes `orders`, so it depends on the
            // list not changing between bind and tap.
            OrderQueryInfo bean = orders.get(rowPosition);
            if (selectedPosition == rowPosition) {
                bean.isShowBtn = !bean.isShowBtn;
            } else {
                bean.isShowBtn = true;
                if (selectedPosition != -1) {
                    OrderQueryInfo lastBean = orders.get(selectedPosition);
                    lastBean.isShowBtn = false;
                }
            }
            selectedPosition = rowPosition;
            adapter.setData(orders);

        }
    }

    /**
     * Handles the per-row check box in batch mode; outside batch mode it opens the cancel confirm
     * dialog for its order.
     */
    private class CheckClickListener implements View.OnClickListener {
        private OrderQueryInfo order;

        public CheckClickListener(OrderQueryInfo order) {
            this.order = order;
        }

        @Override
        public void onClick(View v) {
            if (batchMode != -1) {
                if (null == checkedOrders) {
                    checkedOrders = new ArrayList<>();
                }
                CheckBox checkBox = (CheckBox) v;
                // Ticking adds the row and unticking removes it; isCheckBox mirrors the box so
                // rebinding shows the same state.
                if (checkBox.isChecked()) {
                    checkedOrders.add(order);
                } else {
                    checkedOrders.remove(order);
                }
                order.isCheckBox = checkBox.isChecked();
                adapter.notifyDataSetChanged();
            } else {
                // confirmCallback reads selectedOrder when the user confirms, so it must be set
                // before the dialog is shown.
                selectedOrder = order;
                List<String> list = new ArrayList<>();
                Bundle bundle = new Bundle();
                bundle.putString("order_name", "撤单");
                list.add("资金账号：" + app.qqAccountInfo.mBasicInfo.ZJZH);
                list.add("股东账号：" + order.gdzh);
                list.add("委托编号：" + order.wtbh);
                list.add("委托状态：" + order.wtztname);
                list.add("合约代码：" + order.hydm);
                list.add("合约名称：" + order.hyName);
                list.add("标的代码：" + order.zqdm);
                list.add("委托价格：" + order.wtPrice);
                list.add("委托数量：" + order.wtNum);
                bundle.putStringArrayList("order_content", (ArrayList<String>) list);
                EntrustConfirmDialog dialog = EntrustConfirmDialog.newInstance(bundle);
                dialog.setSubmitCallback(confirmCallback);
                // Confirming runs confirmCallback.onConfirm, which cancels this order, or its
                // whole group in merged mode.
                dialog.show(getFragmentManager(), "orderConfirmDialog");
            }
        }
    }

}
