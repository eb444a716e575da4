package replacement;

import net.alvotec.Packet;

import java.util.List;

/**
 * Part of the replacement server (stand-in): K-line requests of the quote line, answered from the
 * data file's daily bars. Prices are scaled as the contract's quote (StockDesk).
 */
class KLineDesk {

    /** The newest bars dated up to the asked last date, at most the asked count, oldest first. */
    static Packet bars(ReplacementServer.Data data, Packet req) {
        if (!"1".equals(req.get(Packet.F_KL_PERIOD))) return req.error(Packet.ERROR, "只提供日K线");
        ReplacementServer.Quote q = StockDesk.find(data, req.get(Packet.F_MARKET), req.get(Packet.F_ZQDM));
        List<ReplacementServer.Bar> bars = data.bars.get(req.get(Packet.F_ZQDM));
        if (q == null || bars == null) return req.error(Packet.ERROR, "没有该合约的K线");
        int last = Integer.parseInt(req.get(Packet.F_KL_LASTDATE));
        int end = bars.size();
        while (end > 0 && bars.get(end - 1).date > last) end--;
        int start = Math.max(0, end - Integer.parseInt(req.get(Packet.F_KL_NUM)));
        int d = StockDesk.decimals(q);
        Packet reply = req.reply(Packet.FORM_KLINE);
        for (ReplacementServer.Bar b : bars.subList(start, end)) {
            reply.row().put(Packet.F_KL_TIME, b.date).put(Packet.F_KL_OPEN, StockDesk.scaled(b.open, d))
                    .put(Packet.F_KL_HIGH, StockDesk.scaled(b.high, d)).put(Packet.F_KL_LOW, StockDesk.scaled(b.low, d))
                    .put(Packet.F_KL_CLOSE, StockDesk.scaled(b.close, d)).put(Packet.F_KL_VOLUME, b.volume);
        }
        return reply;
    }
}
