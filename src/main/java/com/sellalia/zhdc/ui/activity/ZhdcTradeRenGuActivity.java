/*
 * Drives a buy-only trading screen, with contracts in the left list and buy entries in the right
 * list. Only the right label and content strips are linked for horizontal scrolling, and there is
 * no mirrored left side. Tapping a contract row stores its index in selectedPosition and binds the
 * matching buy entry to the order panel, and refreshTradeViews rebinds that entry whenever the
 * data is refreshed. Price buttons step the buy price by 0.0001, and the order button calls
 * placeOrder.
 */
package com.sellalia.zhdc.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import base.app.account.util.crypto.AccountCrypto;

import com.mszq.sjqqb.R;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.zhdc.ui.layout.ZhdcListView;
import com.sellalia.zhdc.ui.layout.ZhdcMLinkageHScrollView;

import core.trade.zhdc.adapter.list.ContractListAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ZhdcTradeRenGuActivity extends BaseZhdcActivity {

    private ZhdcListView leftListView;
    private ZhdcListView rightListView;
    private ZhdcMLinkageHScrollView rightLabelScrollView;
    private ZhdcMLinkageHScrollView rightContentScrollView;
    private TextView buyReduceView;
    private TextView buyPlusView;

    @Override
    public void syncLabelBar() {
        // Only the right label strip exists here, so it alone receives labelBar.
        rightLabelScrollView.setLabelBar(labelBar);
    }

    @Override
    public void refreshTradeViews() {
        buyAdapter.setData(buyStockList, buyExtra);

        contractAdapter.setData(contractList);
        // While selectedPosition is not -1 it must be a valid index into buyStockList, or get
        // throws.
        if (selectedPosition != -1) {
            ArrayList<StockInfo> mKT_KChicang = new ArrayList<StockInfo>();
            mKT_KChicang.addAll(buyStockList);

            bindStock(buyOrder, mKT_KChicang.get(selectedPosition), buyPriceView, buyNameView);
        }

        // Here the left list is the one backed by contractAdapter.
        updateListView(leftListView, contractList);
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        setContentView(R.layout.trade_zhdc_trade_rengu_activity);
    }

    @Override
    public void click(View v) {
        switch (v.getId()) {
            case R.id.cb_click_sell:
            case R.id.cb_rg_click_buy:
                // 选择日程合约
                selectedPosition = (Integer) v.getTag();
                contractAdapter.setSelection(selectedPosition);

                bindStock(buyOrder, (StockInfo) buyAdapter.getItem(selectedPosition), buyPriceView, buyNameView);

                updateSelection();
                break;
            case R.id.tv_reduce: //买入减少按钮

                try {
                    // Non-numeric text is left untouched. Otherwise 1.2345 becomes 1.2344, and any
                    // result at or below zero is shown as 0.0000.
                    if (AccountCrypto.isNumber(buyPriceView.getText().toString().trim())) {
                        String price = buyPriceView.getText().toString().trim();
                        BigDecimal bPrice = new BigDecimal(price);
                        BigDecimal bSub = new BigDecimal(0.0001);
                        double dPrice = bPrice.subtract(bSub).doubleValue();

                        if (dPrice > 0) {
                            buyPriceView.setText(String.format("%.4f", dPrice));
                        } else {
                            buyPriceView.setText("0.0000");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.tv_plus: //买入增加按钮
                try {
                    // Raising has no ceiling: 1.2345 becomes 1.2346.
                    if (AccountCrypto.isNumber(buyPriceView.getText().toString().trim())) {
                        String price = buyPriceView.getText().toString().trim();
                        BigDecimal bPrice = new BigDecimal(price);
                        BigDecimal bAdd = new BigDecimal(0.0001);
                        double dPrice = bPrice.add(bAdd).doubleValue();

                        buyPriceView.setText(String.format("%.4f", dPrice));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_buy_price: // 买入价
                // Does nothing until a contract has been selected.
                if (selectedPosition != -1) {
                    showPriceOptions(buyStockList.get(selectedPosition), buyPriceView, buyLayout, buyOrder);
                }
                break;
            case R.id.btn_click_order: // 下单
                placeOrder();
                break;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        contractAdapter = new ContractListAdapter(this, 2, clickListener);
        rightLabelScrollView = (ZhdcMLinkageHScrollView) this.findViewById(R.id.hsv_right_label);
        rightContentScrollView = (ZhdcMLinkageHScrollView) this.findViewById(R.id.hsv_right_content);
        // The right label and content strips are linked only to each other, and no scroll listener
        // is set on this screen.
        rightLabelScrollView.setHorizontalScrollView(rightContentScrollView);
        rightContentScrollView.setHorizontalScrollView(rightLabelScrollView);
        leftListView = (ZhdcListView) this.findViewById(R.id.lv_left_content);
        rightListView = (ZhdcListView) this.findViewById(R.id.lv_right_content);
        buyNameView = (TextView) findViewById(R.id.tv_hyName);
        buyPlusView = (TextView) findViewById(R.id.tv_plus);
        buyPriceView = (TextView) findViewById(R.id.tv_buy_price);
        buyReduceView = (TextView) findViewById(R.id.tv_reduce);
        buyQuantityView = (TextView) findViewById(R.id.tv_zhangshu);
        buyLayout = (LinearLayout) findViewById(R.id.llyt_buy);
        // Contracts fill the left list and buy entries fill the right list.
        leftListView.setAdapter(contractAdapter);
        rightListView.setAdapter(buyAdapter);
    }

    @Override
    protected void bindClickListeners() {
        super.bindClickListeners();
        // Only the buy controls and the order button are wired here; contract rows get
        // clickListener through contractAdapter.
        buyReduceView.setOnClickListener(clickListener);
        buyPlusView.setOnClickListener(clickListener);
        buyPriceView.setOnClickListener(clickListener);
        findViewById(R.id.btn_click_order).setOnClickListener(clickListener);
    }

}
