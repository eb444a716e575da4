package app.oblatra;

import com.sellalia.common.bean.OblaTraResp;
import com.sellalia.common.bean.StockInfo;

import java.util.List;

/** The store of the security code tables. */
public interface OblaTraRepository {

    /** Replaces the stored table of resp.market. */
    void updateOblaTra(OblaTraResp resp);

    /** The securities of a market whose name contains the text. */
    List<StockInfo> queryStockFuzzy(String queryStr, int market);
}
