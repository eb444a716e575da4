/*
 * Sends the quote-line requests for one security's quote, a code search and K-line bars through an
 * HqNet, and turns the matching replies into beans. NetChannel hands replies of the three quote
 * forms to decode, which picks the bean by form. Field values arrive as strings keyed by Packet
 * field ids: number and parse turn a missing or malformed value into 0 rather than an exception,
 * and list splits comma lists.
 */
package net.alvotec;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.KLineBean;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.KLineInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockListData;

import core.lib.net.conn.hq.client.HqNet;

import java.util.Map;

/**
 * Requests of the quote line and the decoding of their replies (Packet.FORM_STOCK, FORM_STOCK_LIST, FORM_KLINE).
 */
public class HqRequests {

    /** The quote of one security: reply 100/10 with a StockInfo carrying the pageId. */
    public static void requestStockInfo(HqNet net, byte market, String code, int pageId) {
        // pageId goes out in the request and comes back in the reply, where decode copies it onto
        // the StockInfo so the caller can match the answer to its page.
        net.send(Packet.request(Packet.GROUP, Packet.FN_STOCK_INFO, pageId)
                .put(Packet.F_MARKET, market).put(Packet.F_ZQDM, code));
    }

    /** Securities of the search type whose code starts with code: reply 100/11 with a StockListData. */
    public static void searchStock(HqNet net, String code, byte type) {
        net.send(Packet.request(Packet.GROUP, Packet.FN_SEARCH_STOCK, 0)
                .put(Packet.F_ZQDM, code).put(Packet.F_SEARCH_TYPE, type));
    }

    /** Bars of a contract up to bean.lastdate, oldest first: reply 100/32 with a KLineData of page 99. */
    public static void requestKLine(HqNet net, KLineBean bean) {
        // Page 99 is the pageId that the KLineData reply carries back; the login passport goes in
        // the account field of each request.
        net.send(Packet.request(Packet.GROUP, Packet.FN_KLINE, 99)
                .put(Packet.F_ACCOUNT, QlMobileApp.getInstance().passport)
                .put(Packet.F_MARKET, bean.market).put(Packet.F_ZQDM, bean.code).put(Packet.F_KL_PERIOD, bean.period)
                .put(Packet.F_KL_NUM, bean.num).put(Packet.F_KL_LASTDATE, bean.lastdate));
    }

    static Object decode(Packet p) {
        // Each row is one bar; prices are narrowed from long to int, and volume_s is set equal to
        // volume.
        if (p.form == Packet.FORM_KLINE) {
            KLineData data = new KLineData();
            data.pagerId = p.pageId;
            for (Map<Integer, String> row : p.rows) {
                KLineInfo bar = new KLineInfo();
                bar.time = (int) number(row, Packet.F_KL_TIME);
                bar.open = (int) number(row, Packet.F_KL_OPEN);
                bar.high = (int) number(row, Packet.F_KL_HIGH);
                bar.low = (int) number(row, Packet.F_KL_LOW);
                bar.close = (int) number(row, Packet.F_KL_CLOSE);
                bar.volume = number(row, Packet.F_KL_VOLUME);
                bar.volume_s = bar.volume;
                data.mKLineInfos.add(bar);
            }
            return data;
        }
        if (p.form == Packet.FORM_STOCK) {
            // An empty reply still yields a default-filled StockInfo, so the receiver gets an
            // object that carries the pageId.
            StockInfo info = p.rows.isEmpty() ? new StockInfo() : toStockInfo(p.rows.get(0));
            info.pageId = p.pageId;
            return info;
        }
        // Any other form, FORM_STOCK_LIST here, becomes a list in row order, each entry tagged
        // with the same pageId.
        StockListData list = new StockListData();
        for (Map<Integer, String> row : p.rows) {
            StockInfo info = toStockInfo(row);
            info.pageId = p.pageId;
            list.mStockInfos.add(info);
        }
        return list;
    }

    private static StockInfo toStockInfo(Map<Integer, String> row) {
        StockInfo info = new StockInfo();
        info.zqdm = row.get(Packet.F_ZQDM);
        info.zqmc = row.get(Packet.F_HY_NAME);
        info.zqmc_qq = info.zqmc;
        info.market = (byte) number(row, Packet.F_MARKET);
        info.zqlb = (byte) number(row, Packet.F_ZQLB);
        info.priceTimes = (byte) number(row, Packet.F_PRICE_TIMES);
        info.now = (int) number(row, Packet.F_NOW);
        info.yesterday = (int) number(row, Packet.F_YESTERDAY);
        info.upprice = (int) number(row, Packet.F_UP_PRICE);
        info.downprice = (int) number(row, Packet.F_DOWN_PRICE);
        String[] buyPrices = list(row, Packet.F_BUY_PRICES), buyVolumes = list(row, Packet.F_BUY_VOLUMES);
        String[] sellPrices = list(row, Packet.F_SELL_PRICES), sellVolumes = list(row, Packet.F_SELL_VOLUMES);
        // Always fills five depth levels. A shorter list leaves the rest at 0, so buy prices
        // "2450,2449" give 2450, 2449, 0, 0, 0; entries beyond the fifth are ignored.
        for (int i = 0; i < 5; i++) {
            info.buyprice[i] = i < buyPrices.length ? (int) parse(buyPrices[i]) : 0;
            info.buyvolume[i] = i < buyVolumes.length ? parse(buyVolumes[i]) : 0;
            info.sellprice[i] = i < sellPrices.length ? (int) parse(sellPrices[i]) : 0;
            info.sellvolume[i] = i < sellVolumes.length ? parse(sellVolumes[i]) : 0;
        }
        return info;
    }

    private static String[] list(Map<Integer, String> row, int field) {
        String v = row.get(field);
        // Null or empty text gives no entries, whereas splitting "" would give one empty entry.
        return v == null || v.isEmpty() ? new String[0] : v.split(",");
    }

    private static long number(Map<Integer, String> row, int field) {
        return parse(row.get(field));
    }

    private static long parse(String v) {
        try {
            // Trims first, so " 12 " reads as 12; null or non-numeric text reads as 0.
            return v == null ? 0 : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
