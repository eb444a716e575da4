package com.sellalia.common.view;

/**
 * The order form, as its child list sees it: a row picked in the list loads that stock into the form.
 */
public interface OrderActionListener {
    void onStockChanged(String stockCode, byte market);
}
