package core.lib.data;

import app.oblatra.OblaTraRepository;

import com.sellalia.common.bean.OblaTraResp;
import com.sellalia.common.bean.StockInfo;

import core.lib.net.conn.hq.client.HqNet;

import java.util.List;

/** The app's data: from the servers, from the device, and the security code tables. */
public class DataManager {

    private final NetDataSource netDataSource;
    private final LocalDataSource localDataSource;
    private final OblaTraRepository oblaTraRepository;

    public DataManager(NetDataSource netDataSource, LocalDataSource localDataSource, OblaTraRepository oblaTraRepository) {
        this.netDataSource = netDataSource;
        this.localDataSource = localDataSource;
        this.oblaTraRepository = oblaTraRepository;
    }

    /** Called once a market's code table is stored: keeps its checksum. */
    public void setMd5Flag(int market, String md5Flag) {
        localDataSource.setMd5Flag(market, md5Flag);
    }

    /**
     * After the quote login: asks for the code table of each configured market with the checksum of the stored
     * one; the server sends the table only when it changed.
     */
    public void requestOblaTra(HqNet net) {
        for (int market : localDataSource.getOblaTraMarkets()) {
            netDataSource.requestOblaTra(net, market, localDataSource.getMd5Flag(market));
        }
    }

    /** A market's code table from the server: stored (no rows: the stored one is current). */
    public void updateOblaTra(OblaTraResp resp) {
        oblaTraRepository.updateOblaTra(resp);
    }

    /** The stored securities of the market whose name contains the text. */
    public List<StockInfo> queryStockFuzzy(String text, int market) {
        return oblaTraRepository.queryStockFuzzy(text, market);
    }
}
