package replacement;

import net.alvotec.Packet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The replacement server's stock desk (part of the stand-in, see ReplacementServer): quotes and code search on the
 * quote line; on the stock-trade line the max quantity, the suitability check, orders (a buy takes price x quantity
 * from the cash, a sell needs the available holding), the trade warning and the lists of positions, orders and
 * funds, the signed risk notice. Markets 1 and 2; orders are kept and never filled. Trade calls hold the account's
 * lock.
 */
class StockDesk {

    private static final AtomicInteger NEXT_NUMBER = new AtomicInteger(500001);

    /** Quote line: a quote (FORM_STOCK) or the quotes whose code starts with the typed one (FORM_STOCK_LIST). */
    static Packet quote(ReplacementServer.Data data, Packet req) {
        if (req.function == Packet.FN_SEARCH_STOCK) {
            Packet reply = req.reply(Packet.FORM_STOCK_LIST);
            boolean stocks = "1".equals(req.get(Packet.F_SEARCH_TYPE));
            for (ReplacementServer.Quote q : data.quotes) {
                if (q.code.startsWith(req.get(Packet.F_ZQDM)) && (!stocks || q.market == 1 || q.market == 2)) {
                    quoteRow(reply.row(), q);
                }
            }
            return reply;
        }
        ReplacementServer.Quote q = find(data, req.get(Packet.F_MARKET), req.get(Packet.F_ZQDM));
        return q == null ? req.error(Packet.ERROR, "证券代码不存在") : quoteRow(req.reply(Packet.FORM_STOCK).row(), q);
    }

    static Packet quoteRow(Packet p, ReplacementServer.Quote q) {
        int d = decimals(q);
        return p.put(Packet.F_ZQDM, q.code).put(Packet.F_HY_NAME, q.name).put(Packet.F_MARKET, q.market)
                .put(Packet.F_ZQLB, q.zqlb).put(Packet.F_PRICE_TIMES, d).put(Packet.F_NOW, scaled(q.now, d))
                .put(Packet.F_YESTERDAY, scaled(q.yesterday, d)).put(Packet.F_UP_PRICE, scaled(q.upLimit, d))
                .put(Packet.F_DOWN_PRICE, scaled(q.downLimit, d)).put(Packet.F_BUY_PRICES, prices(q.bids, d))
                .put(Packet.F_BUY_VOLUMES, volumes(q.bidVolumes)).put(Packet.F_SELL_PRICES, prices(q.asks, d))
                .put(Packet.F_SELL_VOLUMES, volumes(q.askVolumes));
    }

    /** Stock-trade line. */
    static Packet trade(ReplacementServer.Data data, ReplacementServer.Account account, Packet req) {
        switch (req.function) {
            case Packet.FN_POSITIONS:
                return positions(account, req);
            case Packet.FN_ORDERS:
                return orders(account, req);
            case Packet.FN_SIGN:
                account.basic.put("RiskSigned", req.get(Packet.F_MUTUAL_VALUE));
                return req.reply(Packet.FORM_TRADE);
            case Packet.FN_FUNDS:
                return req.reply(Packet.FORM_HQ).row().put(Packet.F_AVAILABLE, money(account.cash))
                        .put(Packet.F_FROZEN, money(frozen(account))).put(Packet.F_BALANCE, money(account.cash + frozen(account)));
            default:
                break;
        }
        ReplacementServer.Quote q = find(data, req.get(Packet.F_MARKET),
                req.function == Packet.FN_WARN ? req.get(Packet.F_ZQDM) : req.get(Packet.F_HYDM));
        if (q == null || (q.market != 1 && q.market != 2)) return req.error(Packet.ERROR, "证券代码不存在");
        switch (req.function) {
            case Packet.FN_WARN:
                return req.reply(Packet.FORM_HQ).row().put(Packet.F_MARKET, q.market).put(Packet.F_WARN_CODE, q.code)
                        .put(Packet.F_WARN_TYPE, q.warning == null ? 0 : 1).put(Packet.F_RESULT, q.warning);
            case Packet.FN_ORDER_CHECK:
                return check(account, q, req);
            default:
                break;
        }
        boolean buy = num(req.get(Packet.F_MMLB)) % 2 == 1;
        double price = price(req.get(Packet.F_WT_PRICE));
        boolean limit = "0".equals(req.get(Packet.F_PRICE_FLAG));
        if (limit && price > 0 && (price > q.upLimit + 1e-9 || price < q.downLimit - 1e-9)) {
            return req.error(Packet.ERROR, "委托价格超出涨跌停范围");
        }
        // A market order is reckoned at its protect price, else at the limit price of its side.
        if (price <= 0) price = limit ? 0 : buy ? q.upLimit : q.downLimit;
        if (price <= 0) return req.error(Packet.ERROR, "委托价格有误");
        long max = buy ? (long) (account.cash / price / 100) * 100 : available(account, q);
        if (req.function == Packet.FN_MAX_QUANTITY) return req.reply(Packet.FORM_INT).put(Packet.F_TEXT, max);

        long quantity = num(req.get(Packet.F_WT_NUM));
        if (quantity <= 0) return req.error(Packet.ERROR, "委托数量有误");
        if (buy && price * quantity > account.cash + 1e-6) return req.error(Packet.ERROR, "可用资金不足");
        if (!buy && quantity > max) return req.error(Packet.ERROR, "可卖数量不足");
        ReplacementServer.Order o = new ReplacementServer.Order();
        o.number = String.valueOf(NEXT_NUMBER.getAndIncrement());
        Date now = new Date();
        o.date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        o.time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(now);
        o.code = q.code;
        o.name = q.name;
        o.market = q.market;
        o.gdzh = req.get(Packet.F_GDZH);
        o.mmlb = (int) num(req.get(Packet.F_MMLB));
        o.price = price;
        o.quantity = quantity;
        if (buy) account.cash -= price * quantity;
        account.orders.add(o);
        return req.reply(Packet.FORM_HQ).row().put(Packet.F_RESULT, "委托成功,委托编号:" + o.number)
                .put(Packet.F_WTBH, o.number);
    }

    /**
     * Suitability: a security whose risk level (R1-R5) is above the account's (RiskMark C1-C5, none = 0) needs the
     * investor's confirmation and the signed risk notice; once the notice is signed (FN_SIGN "0") there is no prompt.
     */
    private static Packet check(ReplacementServer.Account account, ReplacementServer.Quote q, Packet req) {
        Packet reply = req.reply(Packet.FORM_TRADE).row();
        String mark = account.basic.get("RiskMark");
        int level = mark == null || mark.length() < 2 ? 0 : (int) num(mark.substring(1));
        if (q.risk <= level || "0".equals(account.basic.get("RiskSigned"))) return reply.put(Packet.F_PROMPT_INFO, "");
        return reply.put(Packet.F_PROMPT_INFO, "您的风险承受能力(" + (level == 0 ? "未测评" : mark) + ")低于该证券的风险等级(R"
                        + q.risk + "),确认继续委托吗?")
                .put(Packet.F_PROTOCOL_STATE, "0").put(Packet.F_CONFIRM_INFO, "0,放弃|1,继续委托")
                .put(Packet.F_PROMPT_FLAG, "1").put(Packet.F_RISK_FLAG, "1").put(Packet.F_RISK_TEXT, "风险揭示书")
                .put(Packet.F_RISK_LEVEL, level == 0 ? "未测评" : mark);
    }

    private static Packet positions(ReplacementServer.Account account, Packet req) {
        Packet reply = req.reply(Packet.FORM_HQ);
        for (ReplacementServer.Holding h : account.holdings) {
            if (h.market != 1 && h.market != 2) continue;
            reply.row().put(Packet.F_HYDM, h.code).put(Packet.F_HY_NAME, h.name).put(Packet.F_MARKET, h.market)
                    .put(Packet.F_HOLD_NUM, h.quantity).put(Packet.F_HOLD_AVAILABLE, available(account, h.code, h.market))
                    .put(Packet.F_COST_PRICE, money(h.cost));
        }
        return reply;
    }

    /** The stock orders of the day, latest first. */
    private static Packet orders(ReplacementServer.Account account, Packet req) {
        Packet reply = req.reply(Packet.FORM_HQ);
        for (int i = account.orders.size() - 1; i >= 0; i--) {
            ReplacementServer.Order o = account.orders.get(i);
            if (o.market != 1 && o.market != 2) continue;
            reply.row().put(Packet.F_WTBH, o.number).put(Packet.F_WT_TIME, o.time).put(Packet.F_HYDM, o.code)
                    .put(Packet.F_HY_NAME, o.name).put(Packet.F_MARKET, o.market).put(Packet.F_GDZH, o.gdzh)
                    .put(Packet.F_KP, (o.mmlb > 2 ? "盘后" : "") + (o.mmlb % 2 == 1 ? "买入" : "卖出"))
                    .put(Packet.F_WT_PRICE, money(o.price)).put(Packet.F_WT_NUM, o.quantity)
                    .put(Packet.F_WT_STATE, o.cancelled > 0 ? "已撤" : o.filled == o.quantity ? "已成" : "未成交")
                    .put(Packet.F_CJ_NUM, o.filled);
        }
        return reply;
    }

    private static long available(ReplacementServer.Account account, ReplacementServer.Quote q) {
        return available(account, q.code, q.market);
    }

    /** Held quantity less what open sell orders hold back. */
    private static long available(ReplacementServer.Account account, String code, int market) {
        long held = 0;
        for (ReplacementServer.Holding h : account.holdings) {
            if (h.market == market && h.code.equals(code)) held += h.quantity;
        }
        for (ReplacementServer.Order o : account.orders) {
            if (o.isOpen() && o.market == market && o.code.equals(code) && o.mmlb % 2 == 0) held -= o.quantity - o.filled;
        }
        return Math.max(held, 0);
    }

    /** Cash held by open stock buy orders. */
    private static double frozen(ReplacementServer.Account account) {
        double sum = 0;
        for (ReplacementServer.Order o : account.orders) {
            if (o.isOpen() && (o.market == 1 || o.market == 2) && o.mmlb % 2 == 1) sum += o.price * (o.quantity - o.filled);
        }
        return sum;
    }

    static ReplacementServer.Quote find(ReplacementServer.Data data, String market, String code) {
        for (ReplacementServer.Quote q : data.quotes) {
            if (q.code.equals(code) && (market.isEmpty() || String.valueOf(q.market).equals(market))) return q;
        }
        return null;
    }

    /** Decimals of a price: options 4, funds 3, stocks 2. */
    static int decimals(ReplacementServer.Quote q) {
        return q.market == 18 ? 4 : q.zqlb == 1 ? 3 : 2;
    }

    static long scaled(double price, int decimals) {
        return Math.round(price * Math.pow(10, decimals));
    }

    private static String prices(double[] prices, int decimals) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; prices != null && i < prices.length; i++) b.append(i == 0 ? "" : ",").append(scaled(prices[i], decimals));
        return b.toString();
    }

    private static String volumes(long[] volumes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; volumes != null && i < volumes.length; i++) b.append(i == 0 ? "" : ",").append(volumes[i]);
        return b.toString();
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static double price(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
