package com.sellalia.common.bean;

import java.util.HashMap;
import java.util.Map;

/** One row of the option order cancel list; FiledList holds the shown cell of each column key. */
public class OrderQueryInfo {
    public String hyName;
    public String kp;
    public String wtPrice;
    public String wtNum;
    public int market;
    public String wtbh;
    public String wtDate;
    public String wtTime;
    public String ycd;
    public String bdname;
    public String xwh;
    public String OrderXwh;
    public String gdzh;
    public String zqdm;
    public String wtztname;
    public String hydm;
    public String cancelableNum;
    public Map<Integer, String> FiledList = new HashMap<>();
    public boolean isShowBtn;
    public boolean isCheckBox;
}
