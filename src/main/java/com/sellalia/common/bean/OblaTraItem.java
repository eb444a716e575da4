package com.sellalia.common.bean;

/** One security of the code table. */
public class OblaTraItem {
    public String zqdm;
    public int market;
    public String zqmc;
    /** 证券类别 */
    public int zqlb;
    public String zj_realZqdm;
    public String subMatter;
    public String subMatter_dm;
}
