package com.sellalia.common.bean;

/**
 * Trade-warning request for one stock before it is loaded into the order form.
 */
public class WarnBean {
    public String zjzh;
    public String Pwd;
    public String zqdm;
    public int market;
    /** 1 buy, 2 sell. */
    public int mmlb;
}
