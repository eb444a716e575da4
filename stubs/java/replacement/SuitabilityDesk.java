package replacement;

import net.alvotec.Packet;

/**
 * Part of the replacement server (stand-in): the suitability requests of a logged-in stock-trade
 * line after the login, from the account's data: its pending tasks and risk letter (group 108) and the dynamic
 * evaluation (group 18), whose confirmation is recorded.
 */
class SuitabilityDesk {

    /** A pending task of an account: type 1 = risk evaluation. */
    public static class Task {
        public int type;
        public String name;
    }

    static Packet answer(ReplacementServer.Account account, Packet req) {
        if (!account.account.equals(req.get(Packet.F_ACCOUNT))) return req.error(Packet.ERROR, "资金账号不符");
        synchronized (account) {
            if (req.group == Packet.GROUP_MARK && req.function == Packet.FN_PENDING_TASKS) {
                Packet reply = req.reply("1".equals(req.get(Packet.F_TASK_FLAG)) ? Packet.FORM_HQ : Packet.FORM_TRADE);
                for (Task t : account.tasks) reply.row().put(Packet.F_TASK_TYPE, t.type).put(Packet.F_TASK_NAME, t.name);
                return reply;
            }
            if (req.group == Packet.GROUP_MARK && req.function == Packet.FN_RISK_MARK) {
                account.basic.put("SignedRiskMark", req.get(Packet.F_RISK_MARK));
                account.basic.put("ElecSign", req.get(Packet.F_ELEC_SIGN));
                return req.reply(Packet.FORM_TRADE);
            }
            if (req.group == Packet.GROUP_EVALUATION && req.function == Packet.FN_EVALUATION) {
                String text = account.basic.get("Evaluation");
                return req.reply(Packet.FORM_TRADE).put(Packet.F_COMPWD_FLAG, text == null ? "" : text);
            }
            if (req.group == Packet.GROUP_EVALUATION && req.function == Packet.FN_EVALUATION_CONFIRM) {
                account.basic.put("EvaluationConfirmed", "1");
                return req.reply(Packet.FORM_TRADE);
            }
            return req.error(Packet.ERROR, "不支持的功能号:" + req.function);
        }
    }
}
