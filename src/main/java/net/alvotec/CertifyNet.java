package net.alvotec;

import com.sellalia.common.app.QlMobileApp;

/** The certify line (RzIp, connection type 6). */
public class CertifyNet extends NetChannel {

    public CertifyNet(QlMobileApp app) {
        super(app, 6);
    }

    /** Asks the certify server to accept the app (its package name); the reply's text is the passport. */
    public void certify(String app) {
        send(Packet.request(Packet.GROUP, Packet.FN_LOGIN, type).put(Packet.F_ACCOUNT, app));
    }

    /** The version reply reaches the handler too: the certify request follows it (CertLoginPresenter). */
    @Override
    protected boolean onReply(Packet p) {
        return true;
    }
}
