package replacement;

import net.alvotec.Packet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The replacement server's option-trade desk (part of the stand-in, see ReplacementServer): places
 * an account's option orders (a buy freezes price x quantity x 10000 of its cash, a closing sell
 * needs the held contracts), lists and cancels them, and lists its holdings and the contracts with
 * their quotes. Callers hold the account's lock.
 */
class OptionDesk {

    /** Contract unit of an option (market 18). */
    private static final int UNIT = 10000;
    private static final AtomicInteger NEXT_NUMBER = new AtomicInteger(1001);

    static Packet answer(ReplacementServer.Data data, ReplacementServer.Account account, Packet req) {
        switch (req.function) {
            case Packet.FN_QQ_ORDER:
                return order(data, account, req);
            case Packet.FN_QQ_CANCEL:
                return cancel(account, req);
            case Packet.FN_QQ_POSITIONS:
                return holdings(account, req);
            case Packet.FN_QQ_CONTRACTS:
                return contracts(data, req);
            default:
                return orders(account, req);
        }
    }

    private static Packet order(ReplacementServer.Data data, ReplacementServer.Account account, Packet req) {
        ReplacementServer.Quote quote = null;
        for (ReplacementServer.Quote q : data.quotes) {
            if (q.market == 18 && q.code.equals(req.get(Packet.F_HYDM))) quote = q;
        }
        if (quote == null) return req.error(Packet.ERROR, "合约代码不存在");
        double price;
        long quantity;
        try {
            price = Double.parseDouble(req.get(Packet.F_WT_PRICE));
            quantity = Long.parseLong(req.get(Packet.F_WT_NUM));
        } catch (NumberFormatException e) {
            return req.error(Packet.ERROR, "委托价格或数量有误");
        }
        if (price <= 0 || quantity <= 0) return req.error(Packet.ERROR, "委托价格或数量有误");
        if (price > quote.upLimit || price < quote.downLimit) return req.error(Packet.ERROR, "委托价格超出涨跌停范围");
        int mmlb = num(req, Packet.F_MMLB);
        int kpc = num(req, Packet.F_KPC_FLAG);
        if ((mmlb != 1 && mmlb != 2) || (kpc != 1 && kpc != 2)) return req.error(Packet.ERROR, "业务类型有误");
        double cost = price * quantity * UNIT;
        if (mmlb == 1 && cost > account.cash + 1e-6) return req.error(Packet.ERROR, "可用资金不足");
        if (mmlb == 2 && kpc == 2 && quantity > available(account, quote.code)) return req.error(Packet.ERROR, "可平仓数量不足");

        ReplacementServer.Order o = new ReplacementServer.Order();
        o.number = String.valueOf(NEXT_NUMBER.getAndIncrement());
        Date now = new Date();
        o.date = new SimpleDateFormat("yyyyMMdd").format(now);
        o.time = new SimpleDateFormat("HH:mm:ss").format(now);
        o.code = quote.code;
        o.name = quote.name;
        o.underlying = quote.underlying == null ? "" : quote.underlying;
        o.market = 18;
        o.gdzh = req.get(Packet.F_GDZH);
        o.mmlb = mmlb;
        o.kpc = kpc;
        o.bd = num(req, Packet.F_BD_FLAG);
        o.price = price;
        o.quantity = quantity;
        if (mmlb == 1) account.cash -= cost;
        account.orders.add(o);
        return req.reply(Packet.FORM_TEXT).put(Packet.F_TEXT, o.number);
    }

    /** Marks the order cancelled: its open quantity becomes the cancelled one, a buy's cash returns. */
    private static Packet cancel(ReplacementServer.Account account, Packet req) {
        ReplacementServer.Order o = find(account, req.get(Packet.F_WTBH));
        if (o == null || !o.isOpen()) return req.error(Packet.ERROR, "委托不存在或已不可撤");
        o.cancelled = o.quantity - o.filled;
        if (o.mmlb == 1) account.cash += o.price * o.cancelled * UNIT;
        return req.reply(Packet.FORM_HQ).put(Packet.F_WTBH, o.number);
    }

    /** Open orders (222), the cancelled ones, or the one of the asked number (221), or all of the day (223). */
    private static Packet orders(ReplacementServer.Account account, Packet req) {
        Packet reply = req.reply(Packet.FORM_HQ);
        if (req.function == Packet.FN_QQ_CANCELLED) {
            String number = req.get(Packet.F_WTBH);
            for (ReplacementServer.Order o : account.orders) {
                if (o.market == 18 && o.cancelled > 0 && (number.isEmpty() || number.equals(o.number))) row(reply, o);
            }
            return reply;
        }
        for (ReplacementServer.Order o : account.orders) {
            if (o.market == 18 && (req.function == Packet.FN_QQ_ORDERS || o.isOpen())) row(reply, o);
        }
        return reply;
    }

    private static void row(Packet reply, ReplacementServer.Order o) {
        reply.row().put(Packet.F_WTBH, o.number).put(Packet.F_WT_DATE, o.date).put(Packet.F_WT_TIME, o.time)
                .put(Packet.F_HYDM, o.code).put(Packet.F_HY_NAME, o.name).put(Packet.F_ZQDM, o.underlying)
                .put(Packet.F_MARKET, o.market).put(Packet.F_GDZH, o.gdzh)
                .put(Packet.F_KP, (o.mmlb == 1 ? "买入" : "卖出") + (o.kpc == 1 ? "开仓" : "平仓"))
                .put(Packet.F_KP_FLAG, o.kpc).put(Packet.F_BD_NAME, o.bd == 1 ? "备兑" : "非备兑")
                .put(Packet.F_WT_NUM, o.quantity).put(Packet.F_WT_PRICE, String.format("%.4f", o.price))
                .put(Packet.F_WT_STATE, o.cancelled > 0 ? "已撤" : o.filled == o.quantity ? "已成" : "未成交")
                .put(Packet.F_CJ_NUM, o.filled).put(Packet.F_CANCELLED, o.cancelled)
                .put(Packet.F_XWH, "").put(Packet.F_ORDER_XWH, "");
    }

    /** The options that have a contract line, with their quotes, line and side. */
    private static Packet contracts(ReplacementServer.Data data, Packet req) {
        Packet reply = req.reply(Packet.FORM_HQ);
        for (ReplacementServer.Quote q : data.quotes) {
            if (q.market == 18 && q.line != null && q.cp != null) {
                StockDesk.quoteRow(reply.row(), q).put(Packet.F_LINE, q.line).put(Packet.F_CP, q.cp);
            }
        }
        return reply;
    }

    /** The option holdings: quantity, what open closing sells leave of it, cost. */
    private static Packet holdings(ReplacementServer.Account account, Packet req) {
        Packet reply = req.reply(Packet.FORM_HQ);
        for (ReplacementServer.Holding h : account.holdings) {
            if (h.market != 18) continue;
            reply.row().put(Packet.F_HY_NAME, h.name).put(Packet.F_HYDM, h.code).put(Packet.F_MARKET, h.market)
                    .put(Packet.F_HOLD_TYPE, h.quantity >= 0 ? "权利" : "义务").put(Packet.F_HOLD_NUM, Math.abs(h.quantity))
                    .put(Packet.F_HOLD_AVAILABLE, available(account, h.code))
                    .put(Packet.F_COST_PRICE, String.format("%.4f", h.cost));
        }
        return reply;
    }

    private static long available(ReplacementServer.Account account, String code) {
        long held = 0;
        for (ReplacementServer.Holding h : account.holdings) {
            if (h.market == 18 && h.code.equals(code)) held += h.quantity;
        }
        for (ReplacementServer.Order o : account.orders) {
            if (o.isOpen() && o.market == 18 && o.code.equals(code) && o.mmlb == 2 && o.kpc == 2) held -= o.quantity - o.filled;
        }
        return Math.max(held, 0);
    }

    private static int num(Packet req, int field) {
        try {
            return Integer.parseInt(req.get(field).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static ReplacementServer.Order find(ReplacementServer.Account account, String number) {
        for (ReplacementServer.Order o : account.orders) {
            if (o.market == 18 && o.number.equals(number)) return o;
        }
        return null;
    }
}
