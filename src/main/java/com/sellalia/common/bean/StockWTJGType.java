package com.sellalia.common.bean;

/**
 * An order price type (委托价格类型): "-01" limit, "-02" after-hours, "01".."06" market types.
 */
public class StockWTJGType {
    public String name;
    public String value;

    public StockWTJGType(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
