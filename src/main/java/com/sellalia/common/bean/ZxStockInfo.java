package com.sellalia.common.bean;

/** A watchlist (自选) entry; the watchlist is stored as a JSON list under "zx_data". */
public class ZxStockInfo {
    public String name;
    public String zqdm;
    public byte market;
    public String remind;
    /** Contract type code. */
    public int hytype;
    public int openType;
    public int bdFlag;
    public boolean isReSelect;
}
