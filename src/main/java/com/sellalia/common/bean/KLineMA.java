package com.sellalia.common.bean;

/**
 * One point of a moving-average line, in the same fixed point as the prices.
 */
public class KLineMA {
    public int MA;
    /** false while fewer bars than the period exist. */
    public boolean isShow;
}
