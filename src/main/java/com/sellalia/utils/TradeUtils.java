package com.sellalia.utils;

import android.content.Context;

import com.sellalia.common.bean.SingleBuySellInfo;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.StockItemData;

import java.util.ArrayList;
import java.util.List;

/**
 * Stock trade helpers. Markets: 1 Shanghai, 2 Shenzhen. Quote categories (zqlb): 0 stock, 1 fund, 32 STAR board
 * stock (科创板, Shanghai), 34 GEM board stock (创业板, Shenzhen). Buy/sell categories (mmlb): 1 buy, 2 sell,
 * 3 after-hours buy, 4 after-hours sell.
 */
public class TradeUtils {

    public static String getMarketName(byte market) {
        return market == 1 ? "沪A " : market == 2 ? "深A " : "";
    }

    public static int getMmlb(boolean isBuy, boolean afterHours) {
        return (afterHours ? 3 : 1) + (isBuy ? 0 : 1);
    }

    public static boolean isStarBoard(byte market, byte zqlb) {
        return market == 1 && zqlb == 32;
    }

    public static boolean isGemBoard(byte market, byte zqlb) {
        return market == 2 && zqlb == 34;
    }

    /** Fills what a quote may leave out: the reference price defaults to the previous close, the depth to zeros. */
    public static void prepareStockInfo(StockInfo info) {
        if (info.ZRJSJ == 0) info.ZRJSJ = info.yesterday;
        if (info.buyprice == null) info.buyprice = new int[5];
        if (info.sellprice == null) info.sellprice = new int[5];
        if (info.buyvolume == null) info.buyvolume = new long[5];
        if (info.sellvolume == null) info.sellvolume = new long[5];
    }

    /**
     * The ten depth rows 卖5..卖1, 买1..买5. An empty level shows price "- - - -" and volume "0"; volumes are in
     * shares, or in lots of 100 when inLots.
     */
    public static List<SingleBuySellInfo> getBuySellList(Context context, StockInfo info, boolean inLots) {
        List<SingleBuySellInfo> rows = new ArrayList<>();
        for (int i = 4; i >= 0; i--) {
            rows.add(row(context, info, "卖" + (i + 1), info.sellprice[i], info.sellvolume[i], inLots));
        }
        for (int i = 0; i < 5; i++) {
            rows.add(row(context, info, "买" + (i + 1), info.buyprice[i], info.buyvolume[i], inLots));
        }
        return rows;
    }

    private static SingleBuySellInfo row(Context context, StockInfo info, String key, int price, long volume, boolean inLots) {
        SingleBuySellInfo row = new SingleBuySellInfo();
        row.key = key;
        StockItemData value = StringUtils.getPriceItem(context, price, info.ZRJSJ, info.priceTimes, info.priceTimes);
        if (price == 0) value.stockItem = "- - - -";
        row.value = value;
        row.value2 = String.valueOf(price == 0 ? 0 : inLots ? volume / 100 : volume);
        return row;
    }
}
