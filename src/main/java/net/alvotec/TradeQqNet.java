package net.alvotec;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.DisEntrustBean;
import com.sellalia.common.bean.OrderBean;
import com.sellalia.common.bean.TradeBaseBean;

import net.ixvatra.ConnectionManager;

/**
 * The option-trade line (QqIp, connection type 4): the stock-trade client's calls, on the option
 * account (QlMobileApp.qqAccountInfo).
 */
public class TradeQqNet extends TradeNetClient {

    public TradeQqNet(QlMobileApp app) {
        super(app, 4);
    }

    public void login(TradeBaseBean bean) {
        login(bean.zjzh, bean.tradePwd, 0);
    }

    /** Cancels one option order; the reply's field F_WTBH holds its number. */
    public void sendDisEntrust(DisEntrustBean bean, int function) {
        send(Packet.request(Packet.GROUP, function, 0)
                .put(Packet.F_ACCOUNT, bean.zjzh).put(Packet.F_PASSWORD, bean.tradePwd)
                .put(Packet.F_MARKET, bean.tradeMarket).put(Packet.F_WTBH, bean.wtbh)
                .put(Packet.F_WT_DATE, bean.wtDate).put(Packet.F_XWH, bean.xwh)
                .put(Packet.F_ORDER_XWH, bean.OrderXwh).put(Packet.F_GDZH, bean.gdzh));
    }

    /** Places an option order; the reply is its order number. */
    public void sendOrder(OrderBean bean) {
        send(Packet.request(Packet.GROUP, Packet.FN_QQ_ORDER, 0)
                .put(Packet.F_ACCOUNT, bean.zjzh).put(Packet.F_PASSWORD, bean.tradePwd)
                .put(Packet.F_GDZH, bean.gdzh).put(Packet.F_HYDM, bean.hydm).put(Packet.F_MARKET, bean.market)
                .put(Packet.F_MMLB, bean.mmlb).put(Packet.F_KPC_FLAG, bean.kpcFlag).put(Packet.F_BD_FLAG, bean.bdFlag)
                .put(Packet.F_WT_PRICE, bean.wtPrice).put(Packet.F_WT_NUM, bean.wtNum).put(Packet.F_ZQ_TYPE, bean.zqType)
                .put(Packet.F_JGLB, bean.jglb).put(Packet.F_FOK_FLAG, bean.fokFlag));
    }

    /** Forgets the login: no heartbeat, and the sends queued for a reconnect are dropped. */
    public void reset() {
        stopHeartbeat();
        ConnectionManager.qqSendQueue.clear();
    }

    @Override
    protected AccountInfo account() {
        return app.qqAccountInfo;
    }

    @Override
    protected void onConnected(String address) {
    }

    @Override
    protected void loggedIn() {
        app.isqqReconnect = false;
    }
}
