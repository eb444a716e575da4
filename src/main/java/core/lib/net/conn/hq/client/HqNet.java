package core.lib.net.conn.hq.client;

import com.sellalia.common.app.QlMobileApp;

import net.alvotec.NetChannel;
import net.alvotec.Packet;

/** The quote line (connection type 2), or with type 3 the second quote line. */
public class HqNet extends NetChannel {

    public HqNet(QlMobileApp app) {
        this(app, 2);
    }

    public HqNet(QlMobileApp app, int type) {
        super(app, type);
    }

    /** Asks for the option contract menu (TmenuService); reply 100/FN_TMENU. */
    public void requestTMenu() {
        send(Packet.request(Packet.GROUP, Packet.FN_TMENU, type));
    }
}
