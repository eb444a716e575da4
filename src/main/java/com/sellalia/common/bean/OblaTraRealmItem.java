/*
 * Stores one code-table row as a Realm object whose private fields are written through the
 * realmSet$ methods and partly read through the realmGet$ methods.
 */
package com.sellalia.common.bean;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/** A stored row of the code table; the key is zqdm + market. */
public class OblaTraRealmItem extends RealmObject {
    /**
     * Realm keeps one object per key value, so this field decides which stored row a write
     * matches.
     */
    @PrimaryKey
    private String primaryKey;
    private int market;
    private String zqdm;
    private String zj_realzqmc;
    private String subMatter;
    private int zqlb;
    private String subMatter_dm;
    private String zqmc;
    private int sortFlag;
    private int zqlbSortFlag;
    /** Initials of the name, for search by initials. */
    private String mcIndex;

    /**
     * Each setter assigns its field directly; none builds primaryKey from zqdm and market, so
     * callers set it themselves.
     */
    public void realmSet$primaryKey(String v) { primaryKey = v; }
    public void realmSet$market(int v) { market = v; }
    public void realmSet$zqdm(String v) { zqdm = v; }
    public void realmSet$zj_realzqmc(String v) { zj_realzqmc = v; }
    public void realmSet$subMatter(String v) { subMatter = v; }
    public void realmSet$zqlb(int v) { zqlb = v; }
    public void realmSet$subMatter_dm(String v) { subMatter_dm = v; }
    public void realmSet$zqmc(String v) { zqmc = v; }
    public void realmSet$sortFlag(int v) { sortFlag = v; }
    public void realmSet$zqlbSortFlag(int v) { zqlbSortFlag = v; }
    public void realmSet$mcIndex(String v) { mcIndex = v; }

    /**
     * Only market, zj_realzqmc, zqmc and zqdm can be read back; the other fields have setters but
     * no getter here.
     */
    public int realmGet$market() { return market; }
    public String realmGet$zj_realzqmc() { return zj_realzqmc; }
    public String realmGet$zqmc() { return zqmc; }
    public String realmGet$zqdm() { return zqdm; }
}
