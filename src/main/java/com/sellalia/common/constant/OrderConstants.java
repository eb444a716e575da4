package com.sellalia.common.constant;

/**
 * Constants of the stock order screens.
 */
public class OrderConstants {
    /** Search type of the order form's code search: stocks (markets 1 Shanghai and 2 Shenzhen). */
    public static final byte QUOTE_TYPE = 1;
}
