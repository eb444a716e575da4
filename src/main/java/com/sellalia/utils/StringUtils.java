package com.sellalia.utils;

import android.content.Context;

import com.mszq.sjqqb.R;
import com.sellalia.common.bean.StockItemData;

/**
 * Fields of separated texts. Field numbers start at 1.
 */
public class StringUtils {

    /** Field index of s split at sep ("a|b" field 2 = "b"); "" when there is no such field. */
    public static String getField(String s, int index, char sep) {
        if (s == null || index < 1) return "";
        int start = 0;
        for (int i = 1; i < index; i++) {
            start = s.indexOf(sep, start);
            if (start < 0) return "";
            start++;
        }
        int end = s.indexOf(sep, start);
        return end < 0 ? s.substring(start) : s.substring(start, end);
    }

    /** getField as a number, 0 when it is not one. */
    public static int getIntField(String s, int index, char sep) {
        try {
            return Integer.parseInt(getField(s, index, sep).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The value of key in "k1=v1,k2=v2" (kvSep '=', itemSep ','); "" when key is absent. */
    public static String getValue(String s, String key, char kvSep, char itemSep) {
        if (s == null) return "";
        for (String item : s.split(java.util.regex.Pattern.quote(String.valueOf(itemSep)))) {
            int at = item.indexOf(kvSep);
            if (at > 0 && item.substring(0, at).trim().equals(key)) {
                return item.substring(at + 1);
            }
        }
        return "";
    }

    /**
     * A scaled price (price / 10^decimals) as text with {@code digits} decimals, "----" for 0, coloured red above
     * refPrice, green below it, grey when equal.
     */
    public static StockItemData getPriceItem(Context context, int price, int refPrice, int decimals, int digits) {
        StockItemData item = new StockItemData();
        item.stockItem = price == 0 ? "----" : String.format(java.util.Locale.US, "%." + digits + "f", PriceFormatter.toPrice(price, decimals, digits));
        int color = price == 0 || refPrice == 0 || price == refPrice ? R.color.order_price_flat
                : price > refPrice ? R.color.red : R.color.order_price_down;
        item.colorId = context.getResources().getColor(color);
        return item;
    }
}
