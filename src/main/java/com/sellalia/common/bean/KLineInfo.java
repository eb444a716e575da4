package com.sellalia.common.bean;

/**
 * One K-line bar. Prices are fixed point (price * 10^digits of the contract), time is yyyyMMdd.
 */
public class KLineInfo {
    public int time;
    public int open;
    public int high;
    public int low;
    public int close;
    /** Close of the bar before. */
    public int yesterday;
    /** Settlement price. */
    public int jsj;
    public long volume;
    /** Volume as shown. */
    public long volume_s;
    public long amount;
    /** Open interest. */
    public long ccl;
    public boolean isFirstKLine;
}
