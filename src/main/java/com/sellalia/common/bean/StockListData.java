package com.sellalia.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The matches of a stock code search.
 */
public class StockListData {
    public List<StockInfo> mStockInfos = new ArrayList<>();
}
