package net.alvotec;

import com.sellalia.common.bean.MarkBean;
import com.sellalia.common.bean.TradePosition;

/** Sends an account query of any group and function on a trade line (e.g. 16/11 option orders). */
public class TradeMarkSender {

    public static void send(TradeNetClient net, TradePosition query, int group, int function) {
        net.send(Packet.request(group, function, 0).put(Packet.F_ACCOUNT, query.zjzh)
                .put(Packet.F_PASSWORD, query.tradePwd));
    }

    /** Confirms the risk letter with the account's risk mark and e-signature flag: reply 100/152 (group 108). */
    public static void send(TradeNetClient net, MarkBean mark) {
        net.send(Packet.request(Packet.GROUP_MARK, Packet.FN_RISK_MARK, 0).put(Packet.F_ACCOUNT, mark.account)
                .put(Packet.F_PASSWORD, mark.password).put(Packet.F_MUTUAL_VALUE, mark.mutualValue)
                .put(Packet.F_RISK_MARK, mark.riskMark).put(Packet.F_ELEC_SIGN, mark.elecSign));
    }

    /** The account's pending suitability tasks: reply 100/153 (group 108), rows of task type and name. */
    public static void queryPendingTasks(TradeNetClient net, String zjzh, String pwd, String flag) {
        net.send(Packet.request(Packet.GROUP_MARK, Packet.FN_PENDING_TASKS, 0).put(Packet.F_ACCOUNT, zjzh)
                .put(Packet.F_PASSWORD, pwd).put(Packet.F_TASK_FLAG, flag));
    }
}
