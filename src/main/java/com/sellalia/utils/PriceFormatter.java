package com.sellalia.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Prices travel as integers scaled by 10^decimals; these turn them into values and step them.
 */
public class PriceFormatter {

    /** raw / 10^decimals, rounded to {@code digits} decimals. */
    public static double toPrice(int raw, int decimals, int digits) {
        return BigDecimal.valueOf(raw).movePointLeft(decimals).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }

    /** The price one unit of the given decimal higher, e.g. add("0.1230", 4) = "0.1231". */
    public static String add(String price, int decimals) {
        return new BigDecimal(price).add(BigDecimal.ONE.movePointLeft(decimals)).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    /** The price one unit of the given decimal lower, not below zero. */
    public static String subtract(String price, int decimals) {
        BigDecimal value = new BigDecimal(price).subtract(BigDecimal.ONE.movePointLeft(decimals));
        return value.max(BigDecimal.ZERO).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    /** value / 10^digits as text with the given decimals, e.g. formatPrice(12345, 4, 2) = "1.23". */
    public static String formatPrice(double value, int digits, int decimals) {
        return new BigDecimal(value).movePointLeft(digits).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    /** The price step of one grid row when range is cut into parts rows. */
    public static int gridStep(int range, int parts) {
        return Math.round((float) range / parts);
    }
}
