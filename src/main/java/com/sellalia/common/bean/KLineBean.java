package com.sellalia.common.bean;

/**
 * A K-line request: num bars of the contract (code, market) in the period, up to and including
 * lastdate (yyyyMMdd).
 */
public class KLineBean {
    public String code;
    public int market;
    /** 1 day, 2 week, 3 month, 12 year, 4/6/7/5 for 5/15/30/60 minutes. */
    public byte period;
    public int num;
    public int lastdate;
}
