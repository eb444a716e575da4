package core.lib.data;

import core.lib.net.conn.hq.client.HqNet;

/** Data fetched from the servers (the code tables come through the quote connection). */
public class NetDataSource {

    /** Asks the quote line for a market's code table; md5Flag is the checksum of the stored one. */
    public void requestOblaTra(HqNet net, int market, String md5Flag) {
        net.requestOblaTra(market, md5Flag);
    }
}
