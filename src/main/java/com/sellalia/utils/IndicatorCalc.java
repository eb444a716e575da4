package com.sellalia.utils;

import com.sellalia.common.bean.KLineInfo;
import com.sellalia.common.bean.KLineMA;

import java.util.ArrayList;
import java.util.List;

/**
 * Indicator arithmetic of the K-line chart. The array methods smooth in place.
 */
public final class IndicatorCalc {

    private IndicatorCalc() {
    }

    /** Exponential moving average: y[i] = (2 x[i] + (period - 1) y[i-1]) / (period + 1), y[0] = x[0]. */
    public static void calcEma(float[] data, int count, int period) {
        for (int i = 1; i < count; i++) {
            data[i] = (2 * data[i] + (period - 1) * data[i - 1]) / (period + 1);
        }
    }

    /** DEA of MACD: the exponential moving average of DIF over period bars. */
    public static void calcDea(float[] data, int count, int period) {
        calcEma(data, count, period);
    }

    /** SMA(X, n, m): y[i] = (m x[i] + (n - m) y[i-1]) / n, rounded, y[0] = x[0]. */
    public static void calcSma(long[] data, int count, int n, int m) {
        for (int i = 1; i < count; i++) {
            data[i] = (m * data[i] + (n - m) * data[i - 1] + n / 2) / n;
        }
    }

    /**
     * Moving average of the closes over period bars, for the count bars from startPos: one entry per
     * slot, isShow false where fewer than period bars lead up to it.
     */
    public static List<KLineMA> calcMa(List<KLineInfo> bars, int period, int startPos, int count) {
        List<KLineMA> result = new ArrayList<>();
        for (int i = startPos; i < startPos + count; i++) {
            KLineMA ma = new KLineMA();
            if (period > 0 && i >= period - 1 && i < bars.size()) {
                long sum = 0;
                for (int j = i - period + 1; j <= i; j++) {
                    sum += bars.get(j).close;
                }
                ma.MA = (int) Math.round((double) sum / period);
                ma.isShow = true;
            }
            result.add(ma);
        }
        return result;
    }
}
