/*
 * Maps numeric field ids to a sort-type code and to a display label through two independent switch
 * tables. getSortType returns 0 for ids it does not know and can OR in the 0x80 flag, while
 * getSortName returns an empty string for unknown ids. The tables cover different id sets: every
 * id with a label also has a sort type. Ids 7, 8, 10, 14, 15, 16, 60, 61, 62 and 188 get a sort
 * type but an empty label.
 */
package com.sellalia.utils;

public class SortTypeUtils {

    /**
     * 获取排序类型
     * @param id 字段编号
     * @param type 为 true 时在非 0 的排序类型上加 0x80 标志
     * @return 排序类型，无对应时为 0
     */
    public static int getSortType(int id, boolean type) {
        // 0 doubles as the no-mapping result, which the flag step below relies on to leave unknown
        // ids at 0.
        int sortType = 0;
        // The table is not ordered by id, so it cannot be replaced by arithmetic on id; for
        // example 5 maps to 3 while 15 maps to 4.
        switch (id) {
            case 23:
                sortType = 1;
                break;
            case 24:
                sortType = 18;
                break;
            case 72:
                sortType = 29;
                break;
            case 73:
                sortType = 31;
                break;
            case 160:
                sortType = 38;
                break;
            case 188:
                sortType = 59;
                break;
            case 1:
                sortType = 15;
                break;
            case 2:
                sortType = 24;
                break;
            case 3:
                sortType = 16;
                break;
            case 4:
                sortType = 17;
                break;
            case 5:
                sortType = 3;
                break;
            case 6:
                sortType = 6;
                break;
            case 7:
                sortType = 7;
                break;
            case 8:
                sortType = 45;
                break;
            case 10:
                sortType = 35;
                break;
            case 14:
                sortType = 19;
                break;
            case 15:
                sortType = 4;
                break;
            case 16:
                sortType = 5;
                break;
            case 17:
                sortType = 2;
                break;
            case 60:
                sortType = 30;
                break;
            case 61:
                sortType = 32;
                break;
            case 62:
                sortType = 33;
                break;
            case 171:
                sortType = 52;
                break;
            case 172:
                sortType = 54;
                break;
            case 173:
                sortType = 55;
                break;
            case 174:
                sortType = 56;
                break;
            case 175:
                sortType = 57;
                break;
            case 176:
                sortType = 58;
                break;
            case 177:
                sortType = 49;
                break;
            case 178:
                sortType = 47;
                break;
            case 179:
                sortType = 48;
                break;
            case 180:
                sortType = 50;
                break;
            case 181:
                sortType = 51;
                break;
            case 182:
                sortType = 46;
                break;
            case 183:
                sortType = 53;
                break;
        }
        if (type) {
            // Example: id 23 gives 1, and with type true that becomes 1 | 0x80 = 129, while id 999
            // stays 0 even with type true. The largest table value is 59, below 0x80, so the OR
            // never overlaps table bits and equals adding 128; 188 with the flag gives 187.
            if (sortType != 0) {
                sortType |= 0x80;
            }
        }
        // Logs every lookup, including unknown ids that return 0.
        Logger.debug(id + "--->sortType:" + sortType);
        return sortType;
    }

    /**
     * Takes the plain field id, not a value returned by getSortType, and returns an empty string
     * when the id has no label.
     */
    public static String getSortName(int id) {
        String sortName = "";
        switch (id) {
            case 17:
                sortName = "涨跌";
                break;
            case 160:
                sortName = "持仓";
                break;
            case 23:
                sortName = "涨幅%";
                break;
            case 24:
                sortName = "振幅%";
                break;
            case 72:
                sortName = "买入";
                break;
            case 73:
                sortName = "卖出";
                break;
            case 1:
                sortName = "昨收";
                break;
            case 2:
                sortName = "开盘";
                break;
            case 3:
                sortName = "最高";
                break;
            case 4:
                sortName = "最低";
                break;
            case 5:
                sortName = "最新";
                break;
            case 6:
                sortName = "总量";
                break;
            case 171:
                sortName = "理论价";
                break;
            case 172:
                sortName = "Delta";
                break;
            case 173:
                sortName = "Gamma";
                break;
            case 174:
                sortName = "Vega";
                break;
            case 175:
                sortName = "Theta";
                break;
            case 176:
                sortName = "Rho";
                break;
            case 177:
                sortName = "溢价率%";
                break;
            case 178:
                sortName = "内在价值";
                break;
            case 179:
                sortName = "时间价值";
                break;
            case 180:
                sortName = "杠杆";
                break;
            case 181:
                sortName = "真实杠杆";
                break;
            case 182:
                sortName = "虚实度%";
                break;
            case 183:
                sortName = "隐波%";
                break;
        }
        return sortName;
    }

}
