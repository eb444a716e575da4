package com.sellalia.common.bean;

/**
 * One order as the trade clients send it: the stock order form and the option re-price both fill it.
 */
public class OrderBean {
    public String gdzh;
    public String zjzh;
    public String tradePwd;
    public String hydm;
    public String wtPrice;
    public int market;
    public int wtNum;
    /** 买卖类别: 1 buy, 2 sell; see TradeUtils.getMmlb. */
    public int mmlb;
    public int zqType;
    public int kpcFlag;
    public int bdFlag;
    public int jglb;
    public int fokFlag;
}
