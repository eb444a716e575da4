package com.sellalia.common.bean;

/** Account and password of an option-trade query, and the order number that it asks about, if any. */
public class TradePosition {
    public String zjzh;
    public String tradePwd;
    public String wtbh;
}
