package core.lib.data;

import app.oblatra.OblaTraRepository;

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
}
