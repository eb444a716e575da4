/*
 * Drives a two-sided trading screen, with a centre list of contracts between a sell list on the
 * left and a buy list on the right. Each side has a label strip and a content strip that scroll
 * horizontally. Tapping a contract row stores its index in selectedPosition, which
 * refreshTradeViews and the price handlers then use to bind the matching sell and buy entries to
 * the two order panels. The left strips start scrolled to their right end, and scrollOffset,
 * measured once after layout, is used to mirror any horizontal scroll on one side onto the other.
 * Price buttons step the shown price by 0.0001, and the order button calls placeOrder.
 */
package com.sellalia.zhdc.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import base.app.account.util.crypto.AccountCrypto;

import com.mszq.sjqqb.R;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.utils.Logger;
import com.sellalia.zhdc.ui.layout.ZhdcListView;
import com.sellalia.zhdc.ui.layout.ZhdcMLinkageHScrollView;

import core.trade.zhdc.adapter.list.ContractListAdapter;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ZhdcTradeKTActivity extends BaseZhdcActivity {

    private ZhdcListView leftListView;
    private ZhdcListView rightListView;
    private ZhdcListView centreListView;
    private ZhdcMLinkageHScrollView leftLabelScrollView;
    private ZhdcMLinkageHScrollView leftContentScrollView;
    private ZhdcMLinkageHScrollView rightLabelScrollView;
    private ZhdcMLinkageHScrollView rightContentScrollView;
    private TextView sellReduceView;
    private TextView sellPlusView;
    private TextView buyPlusView;
    private TextView buyReduceView;

    /**
     * Width by which the left label strip's child overflows its viewport, set once in the first
     * layout pass where that child exists. It is the scroll position that shows the left side's
     * right end, and the pivot that syncScrollPair mirrors around; it holds 0 until then.
     */
    private int scrollOffset;
    /**
     * Shared by all four strips, which it tells apart by identity: a scroll on either left strip
     * moves both right strips, and a scroll on either right strip moves both left strips, each
     * time through the mirroring in syncScrollPair.
     */
    private ZhdcMLinkageHScrollView.OnScrollViewListener mScrollListener = new ZhdcMLinkageHScrollView.OnScrollViewListener() {
        @Override
        public void onScrollChanged(HorizontalScrollView scrollView, int x, int y) {
            if (scrollView == leftLabelScrollView) {
                syncScrollPair(rightLabelScrollView, rightContentScrollView, x, y);

            } else if (scrollView == leftContentScrollView) {
                syncScrollPair(rightLabelScrollView, rightContentScrollView, x, y);

            } else if (scrollView == rightLabelScrollView) {
                syncScrollPair(leftLabelScrollView, leftContentScrollView, x, y);

            } else if (scrollView == rightContentScrollView) {
                syncScrollPair(leftLabelScrollView, leftContentScrollView, x, y);

            }
        }
    };

    @Override
    public void syncLabelBar() {
        leftLabelScrollView.setMirroredLabelBar(labelBar);
        rightLabelScrollView.setLabelBar(labelBar);
    }

    @Override
    public void refreshTradeViews() {
        sellAdapter.setData(sellStockList, sellExtra);

        buyAdapter.setData(buyStockList, buyExtra);

        contractAdapter.setData(contractList);

        // Rebinds both order panels only while a contract is selected; selectedPosition must then
        // be a valid index into both sellStockList and buyStockList, or get throws.
        if (selectedPosition != -1) {
            ArrayList<StockInfo> mKT_MChicang = new ArrayList<StockInfo>();
            mKT_MChicang.addAll(sellStockList);

            ArrayList<StockInfo> mKT_KChicang = new ArrayList<StockInfo>();
            mKT_KChicang.addAll(buyStockList);

            bindStock(sellOrder, mKT_MChicang.get(selectedPosition), sellPriceView, sellNameView);
            bindStock(buyOrder, mKT_KChicang.get(selectedPosition), buyPriceView, buyNameView);
        }

        updateListView(leftListView, contractList);
    }

    @Override
    public void click(View v) {
        switch (v.getId()) {
            case R.id.cb_click_sell:
            case R.id.cb_rg_click_buy:
                // 选择日程合约
                selectedPosition = (Integer) v.getTag();
                contractAdapter.setSelection(selectedPosition);

                bindStock(sellOrder, (StockInfo) sellAdapter.getItem(selectedPosition), sellPriceView, sellNameView);

                bindStock(buyOrder, (StockInfo) buyAdapter.getItem(selectedPosition), buyPriceView, buyNameView);

                updateSelection();
                break;
            case R.id.tv_sell_reduce: // 卖出减少按钮
                try {
                    // isNumber guards the BigDecimal parse, and any other text is left as it is.
                    // Example: 1.2345 becomes 1.2344, while 0.0001 falls to zero or below and is
                    // shown as 0.0000.
                    if (AccountCrypto.isNumber(sellPriceView.getText().toString().trim())) {
                        String price = sellPriceView.getText().toString().trim();
                        BigDecimal bPrice = new BigDecimal(price);
                        BigDecimal bSub = new BigDecimal(0.0001);
                        double dPrice = bPrice.subtract(bSub).doubleValue();

                        if (dPrice > 0) {
                            sellPriceView.setText(String.format("%.4f", dPrice));
                        } else {
                            sellPriceView.setText("0.0000");
                        }
                    }
                } catch (Exception e) {
                    // A parse or format failure is only printed, and the price text stays
                    // unchanged.
                    e.printStackTrace();
                }
                break;
            case R.id.tv_sell_plus: // 卖出增加按钮
                try {
                    // Raising has no upper bound: 1.2345 becomes 1.2346, always shown with four
                    // decimals.
                    if (AccountCrypto.isNumber(sellPriceView.getText().toString().trim())) {
                        String price = sellPriceView.getText().toString().trim();
                        BigDecimal bPrice = new BigDecimal(price);
                        BigDecimal bAdd = new BigDecimal(0.0001);
                        double dPrice = bPrice.add(bAdd).doubleValue();

                        sellPriceView.setText(String.format("%.4f", dPrice));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_buy_reduce: //买入减少按钮
                try {
                    // Same stepping and zero floor as the sell side, applied to buyPriceView.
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
            case R.id.tv_buy_plus: //买入增加按钮
                try {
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
            case R.id.tv_sell_price: // 卖出价
                // The price picker needs a selected contract; while selectedPosition is -1 the tap
                // does nothing.
                if (selectedPosition != -1) {
                    showPriceOptions(sellStockList.get(selectedPosition), sellPriceView, sellLayout, sellOrder);
                }
                break;
            case R.id.tv_buy_price: // 买入价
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
        contractAdapter = new ContractListAdapter(this, 3, clickListener);
        leftLabelScrollView = (ZhdcMLinkageHScrollView) this.findViewById(R.id.hsv_left_label);
        leftContentScrollView = (ZhdcMLinkageHScrollView) this.findViewById(R.id.hsv_left_content);
        leftListView = (ZhdcListView) this.findViewById(R.id.lv_left_content);
        // Runs on every layout pass until the label strip's child exists, then scrolls to the
        // child's right end and unregisters, so scrollOffset is measured once. Example: a child
        // 900 px wide in a 600 px strip gives scrollOffset 300.
        leftLabelScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View child = leftLabelScrollView.getChildAt(0);
                if (child != null) {
                    int width = leftLabelScrollView.getMeasuredWidth();
                    scrollOffset = (child.getMeasuredWidth() - width);
                    leftLabelScrollView.scrollTo(scrollOffset, 0);
                    leftLabelScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Logger.log(TAG, "mScrollX=" + scrollOffset +
                            "measuredWidth=" + width +
                            "measuredWidthChildAt(=" + child.getMeasuredWidth());
                }
            }
        });
        // Waits until the left list has at least one row, then applies scrollOffset once so that
        // the content lines up with the labels. It reads whatever scrollOffset holds at that
        // moment, which is 0 if the label listener has not run yet.
        leftContentScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (leftListView.getChildCount() > 0) {
                    leftContentScrollView.scrollTo(scrollOffset, 0);
                    leftContentScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        centreListView = (ZhdcListView) this.findViewById(R.id.lv_centre_content);
        rightLabelScrollView = (ZhdcMLinkageHScrollView) this.findViewById(R.id.hsv_right_label);
        rightContentScrollView = (ZhdcMLinkageHScrollView) this.findViewById(R.id.hsv_right_content);
        rightListView = (ZhdcListView) this.findViewById(R.id.lv_right_content);
        leftLabelScrollView.setOnScrollViewListener(mScrollListener);
        leftContentScrollView.setOnScrollViewListener(mScrollListener);
        rightLabelScrollView.setOnScrollViewListener(mScrollListener);
        rightContentScrollView.setOnScrollViewListener(mScrollListener);
        // Each label strip is linked only to its own content strip on the same side; following
        // across sides goes through mScrollListener.
        leftLabelScrollView.setHorizontalScrollView(leftContentScrollView);
        leftContentScrollView.setHorizontalScrollView(leftLabelScrollView);
        rightLabelScrollView.setHorizontalScrollView(rightContentScrollView);
        rightContentScrollView.setHorizontalScrollView(rightLabelScrollView);
        sellNameView = (TextView) findViewById(R.id.tv_sell_hyName);
        sellReduceView = (TextView) findViewById(R.id.tv_sell_reduce);
        sellPriceView = (TextView) findViewById(R.id.tv_sell_price);
        sellPlusView = (TextView) findViewById(R.id.tv_sell_plus);
        sellQuantityView = (TextView) findViewById(R.id.tv_sell_zhangshu);
        buyNameView = (TextView) findViewById(R.id.tv_buy_hyName);
        buyReduceView = (TextView) findViewById(R.id.tv_buy_reduce);
        buyPriceView = (TextView) findViewById(R.id.tv_buy_price);
        buyPlusView = (TextView) findViewById(R.id.tv_buy_plus);
        buyQuantityView = (TextView) findViewById(R.id.tv_buy_zhangshu);
        buyLayout = (LinearLayout) findViewById(R.id.llyt_buy);
        sellLayout = (LinearLayout) findViewById(R.id.llyt_sell);

        // Contracts go in the centre list, the sell adapter on the left and the buy adapter on the
        // right.
        centreListView.setAdapter(contractAdapter);
        leftListView.setAdapter(sellAdapter);
        rightListView.setAdapter(buyAdapter);
    }

    @Override
    protected void bindClickListeners() {
        super.bindClickListeners();
        // Only the step buttons, the two price fields and the order button are wired here;
        // contract rows get clickListener through contractAdapter.
        sellReduceView.setOnClickListener(clickListener);
        sellPlusView.setOnClickListener(clickListener);
        buyReduceView.setOnClickListener(clickListener);
        buyPlusView.setOnClickListener(clickListener);
        sellPriceView.setOnClickListener(clickListener);
        buyPriceView.setOnClickListener(clickListener);
        findViewById(R.id.btn_click_order).setOnClickListener(clickListener);
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        setContentView(R.layout.trade_zhdc_trade_kt_activity);
    }

    /**
     * 同步另一侧的横向滚动视图, 解决联动问题
     * (左侧以最右端为起点, 两侧反向滚动)
     */
    private void syncScrollPair(HorizontalScrollView one, HorizontalScrollView two, int x, int y) {
        // Reflects the position around scrollOffset, so the two sides move in opposite directions.
        // Example: with scrollOffset 300, a right strip at x = 100 puts both left strips at 200,
        // and a left strip at 200 puts both right strips at 100. y passes through unchanged.
        x = scrollOffset - x;
        one.scrollTo(x, y);
        two.scrollTo(x, y);
    }

}
