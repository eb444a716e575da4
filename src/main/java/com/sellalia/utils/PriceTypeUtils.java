package com.sellalia.utils;

/**
 * Order price type values: "-01" limit, "-02" after-hours fixed price, "01".."06" market types.
 */
public class PriceTypeUtils {

    public static boolean isLimitPrice(String value) {
        return "-01".equals(value);
    }

    public static boolean isAfterHours(String value) {
        return "-02".equals(value);
    }

    public static boolean isMarketPrice(String value) {
        return value != null && value.length() == 2 && value.compareTo("01") >= 0 && value.compareTo("06") <= 0;
    }
}
