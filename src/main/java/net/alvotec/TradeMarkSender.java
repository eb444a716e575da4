package net.alvotec;

import com.sellalia.common.bean.TradePosition;

/** Sends an account query of any group and function on a trade line (e.g. 16/11 option orders). */
public class TradeMarkSender {

    public static void send(TradeNetClient net, TradePosition query, int group, int function) {
        net.send(Packet.request(group, function, 0).put(Packet.F_ACCOUNT, query.zjzh)
                .put(Packet.F_PASSWORD, query.tradePwd));
    }
}
