package app.market.cache;

import com.sellalia.common.bean.StockInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Market 2's securities kept in memory; dropped when that code table changes. */
public class MarketDataCache {

    private static MarketDataCache instance;
    private final Map<String, List<StockInfo>> results = new HashMap<>();

    public static synchronized MarketDataCache getInstance() {
        if (instance == null) instance = new MarketDataCache();
        return instance;
    }

    public synchronized void reset() {
        results.clear();
    }
}
