package com.sellalia.common.bean;

/**
 * A formatted price and the colour value it is drawn in.
 */
public class StockItemData {
    public String stockItem;
    public int colorId;
}
