package com.sellalia.common.bean;

/** Account and password of a stock-trade request. */
public class StockBaseBean {
    public String zjzh;
    public String Pwd;
}
