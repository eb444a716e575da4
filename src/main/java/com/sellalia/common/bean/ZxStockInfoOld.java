package com.sellalia.common.bean;

/**
 * A watchlist entry as older versions stored it: the contract type was one letter ("C"), which
 * the current format cannot read as a number. QlMobileApp.initZxData converts these records.
 */
public class ZxStockInfoOld {
    public String name;
    public String zqdm;
    public byte market;
    public String remind;
    public char hytype;
    public int openType;
    public int bdFlag;
    public boolean isReSelect;
}
