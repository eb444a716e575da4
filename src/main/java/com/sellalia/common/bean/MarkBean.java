package com.sellalia.common.bean;

/** The risk-mark / e-signature confirmation sent after a stock login. */
public class MarkBean {
    public String mutualValue;
    public String riskMark;
    public String elecSign;
    public String account;
    public String password;
}
