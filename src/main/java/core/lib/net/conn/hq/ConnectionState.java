package core.lib.net.conn.hq;

import com.sellalia.common.app.QlMobileApp;

import net.alvotec.NetChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's open lines by connection type (2 quotes, 3 second quote line, 4 option trade, 5 stock
 * trade), and the trade lines' reconnect counts. Each NetChannel registers itself here once its
 * socket is up.
 */
public class ConnectionState {

    private static final ConnectionState INSTANCE = new ConnectionState();

    public int gpRetryCount;
    public int qqRetryCount;
    private final Map<Integer, NetChannel> channels = new ConcurrentHashMap<>();

    public static ConnectionState getInstance() {
        return INSTANCE;
    }

    /** The connected line of the type, or null. */
    public NetChannel channel(int type) {
        return channels.get(type);
    }

    public void register(int type, NetChannel channel) {
        channels.put(type, channel);
    }

    public void unregister(int type, NetChannel channel) {
        channels.remove(type, channel);
    }

    /** Opens the two quote lines (QlMobileApp.mHqNet, mHqNet1) that are not up yet. */
    public void connect() {
        QlMobileApp app = QlMobileApp.getInstance();
        if (app.mHqNet != null && !app.mHqNet.isConnected()) app.mHqNet.connect();
        reconnectSecondary();
    }

    /** Closes both quote lines. */
    public void disconnect() {
        QlMobileApp app = QlMobileApp.getInstance();
        if (app.mHqNet != null) app.mHqNet.disconnect();
        if (app.mHqNet1 != null) app.mHqNet1.disconnect();
    }

    /** Opens the second quote line again. */
    public void reconnectSecondary() {
        QlMobileApp app = QlMobileApp.getInstance();
        if (app.mHqNet1 != null && !app.mHqNet1.isConnected()) app.mHqNet1.connect();
    }
}
