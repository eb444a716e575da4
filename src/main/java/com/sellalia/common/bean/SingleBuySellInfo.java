package com.sellalia.common.bean;

/**
 * One row of the five-level depth: label (卖5..买5), price, volume text.
 */
public class SingleBuySellInfo {
    public String key;
    public StockItemData value;
    public String value2;
}
