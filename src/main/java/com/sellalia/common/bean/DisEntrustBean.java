/*
 * A plain holder of public fields with no methods or defaults, so each starts null or zero.
 */
package com.sellalia.common.bean;

/** One option order cancel request. */
public class DisEntrustBean {
    public String zjzh;
    public String tradePwd;
    public int tradeMarket;
    public String wtbh;
    public String wtDate;
    public String xwh;
    public String OrderXwh;
    public String gdzh;
}
