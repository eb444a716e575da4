package com.sellalia.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number texts of the quote screens.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /** A volume as text: below 10 000 as it is, then in 万 (10^4) or 亿 (10^8) with the given decimals. */
    public static String formatVolume(long value, int decimals) {
        long abs = Math.abs(value);
        if (abs < 10000L) {
            return String.valueOf(value);
        }
        long unit = abs < 100000000L ? 10000L : 100000000L;
        String name = unit == 10000L ? "万" : "亿";
        return BigDecimal.valueOf(value).divide(BigDecimal.valueOf(unit), decimals, RoundingMode.HALF_UP).toPlainString() + name;
    }
}
