package net.alvotec;

import com.sellalia.common.app.QlMobileApp;

/** The futures trade line (connection type 7). */
public class TradeQhNet extends NetChannel {

    public TradeQhNet(QlMobileApp app) {
        super(app, 7);
    }
}
