package net.alvotec;

import com.sellalia.common.app.QlMobileApp;

/** Logs the quote line in again once its server has lost the login (code 110, type 2). */
public class LoginRestorer {

    public static void restore(NetChannel hq) {
        if (hq == null) return;
        hq.send(Packet.request(Packet.GROUP, Packet.FN_LOGIN, hq.type)
                .put(Packet.F_ACCOUNT, QlMobileApp.getInstance().passport));
    }
}
