package com.sellalia.common.bean;

/** Account and password of an option-trade query. */
public class TradePosition {
    public String zjzh;
    public String tradePwd;
}
