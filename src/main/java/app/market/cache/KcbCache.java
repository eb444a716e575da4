package app.market.cache;

import com.sellalia.common.bean.StockInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Market 1's STAR-board (科创板) securities kept in memory; dropped when that code table changes. */
public class KcbCache {

    private static KcbCache instance;
    private final Map<String, List<StockInfo>> results = new HashMap<>();

    public static synchronized KcbCache getInstance() {
        if (instance == null) instance = new KcbCache();
        return instance;
    }

    public synchronized void reset() {
        results.clear();
    }
}
