package com.sellalia.common.bean;

/** Account and trade password, the base of the trade requests. */
public class TradeBaseBean {
    public String zjzh;
    public String tradePwd;
}
