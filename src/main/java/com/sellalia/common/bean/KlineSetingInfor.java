package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * K-line settings, stored as JSON under "k_setingdata"; the defaults are the app's defaults.
 */
public class KlineSetingInfor {
    /** "1" draws the high and low price tags. */
    public String isSetingPoint = "1";
    /** 1 day, 2 week, 3 month, 12 year, 4/6/7/5 for 5/15/30/60 minutes. */
    public int period = 1;
    /** Position in the period list: 4 day; 5 week, 6 month and 7 year are merged from daily bars. */
    public int periodPositon = 4;
    /** MA periods of each chart period, at most six. */
    public List<String> openItemListDay = ma();
    public List<String> openItemListWeek = ma();
    public List<String> openItemListMonth = ma();
    public List<String> openItemListYear = ma();
    public List<String> openItemList5Minute = ma();
    public List<String> openItemList15Minute = ma();
    public List<String> openItemList30Minute = ma();
    public List<String> openItemList60Minute = ma();

    private static List<String> ma() {
        return new ArrayList<>(Arrays.asList("5", "10", "20"));
    }
}
