package com.sellalia.common.bean;

/** A security with its quote. */
public class StockInfo {
    public byte market;
    public String zqdm;
    public String zqmc;
    /** The page that asked for it. */
    public int pageId;
    /** Name as the order screen shows it. */
    public String zqmc_qq;
    /** Category (证券类别): see TradeUtils.isStarBoard / isGemBoard. */
    public byte zqlb;
    /** Prices are whole numbers scaled by 10^priceTimes (1050 with priceTimes 2 = 10.50). */
    public byte priceTimes;
    public int now, yesterday, upprice, downprice;
    /** Previous settlement price; the reference for colouring prices. */
    public int ZRJSJ;
    /** Five-level depth, level 1 first. */
    public int[] buyprice = new int[5], sellprice = new int[5];
    public long[] buyvolume = new long[5], sellvolume = new long[5];
}
