/*
 * The contract comes from the K-line view; without one, the chart is hidden and nothing is
 * requested. Otherwise the activity installs its handler on the quote connection and asks for the
 * contract's quote. That reply sets the view's price scale and name, then triggers the bar request
 * on a second connection, whose reply is handed to the view as JSON. The period buttons save their
 * choice to the k_setingdata preference and request bars again, while the indicator buttons only
 * switch the view's indicatorType. Touch moves on the chart, and text replies, write to the
 * read-out line.
 */
package com.sellalia.hq.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.KLineBean;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.KLineInfo;
import com.sellalia.common.bean.KlineSetingInfor;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.KLineView;
import com.sellalia.utils.ActivityHandler;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.PriceFormatter;

import net.alvotec.HqRequests;
import net.alvotec.Packet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * K-line chart of the current contract ("hyinfo"): day, week or month bars and the indicator panel
 * the user picks. Opened by QLOptionsSDK (PAGE_QQHQ) and by a tap in the watchlist. The quote of the
 * contract comes first (its price decimals), then its newest daily bars.
 */
public class QQBDActivity extends BaseActivity {

    /** Daily bars of the first screen; older ones come when the finger lifts from the chart. */
    private static final int FIRST_BARS = 200;

    private final QlMobileApp app = QlMobileApp.getInstance();
    private KLineView kLineView;
    private TextView nameView;
    private TextView infoView;
    private ZxStockInfo stockInfo;

    /**
     * Both connections report to this one handler, so replies are told apart by the class of
     * msg.obj and, for bars, by arg1 too.
     */
    private final ActivityHandler handler = new ActivityHandler(this) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100 && msg.obj instanceof StockInfo) {
                StockInfo info = (StockInfo) msg.obj;
                // The price decimals and type are set before loadBars, so the view has them before
                // any bars arrive.
                kLineView.setPirceTimes(info.priceTimes, info.zqlb);
                nameView.setText(info.zqmc + "  " + info.zqdm);
                loadBars();
            } else if (msg.what == 100 && msg.arg1 == Packet.FN_KLINE && msg.obj instanceof KLineData) {
                // The view takes bars as a JSON string, so the decoded reply is serialized again
                // with Gson.
                kLineView.setKLineData(new Gson().toJson(msg.obj), null);
            } else if ((msg.what == 102 || msg.what == 107) && msg.obj instanceof String) {
                // Text replies with what 102 or 107 replace the read-out line.
                infoView.setText((String) msg.obj);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qqbd);
        kLineView = findViewById(R.id.kline_view);
        nameView = findViewById(R.id.tv_hy_name);
        infoView = findViewById(R.id.tv_kline_info);
        stockInfo = kLineView.getCurStockInfo();
        // Without a contract code there is nothing to request, so no listener or handler is
        // installed.
        if (stockInfo == null || stockInfo.zqdm == null) {
            nameView.setText(R.string.kline_no_contract);
            kLineView.setVisibility(View.GONE);
            return;
        }
        nameView.setText(stockInfo.name + "  " + stockInfo.zqdm);
        kLineView.setOnMoveListener(new KLineView.OnMoveListener() {
            @Override
            public void onMove(boolean isLongPress, KLineInfo point, float x, float y, float position) {
                showBar(point);
            }
        });

        RadioGroup periods = findViewById(R.id.rg_period);
        // The saved period picks the starting button: 2 selects week, 3 selects month, and any
        // other value selects day.
        int period = settings().period;
        periods.check(period == 2 ? R.id.rb_week : period == 3 ? R.id.rb_month : R.id.rb_day);
        periods.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The view merges week (period 2, position 5) and month (3, 6) bars from daily bars.
                KlineSetingInfor s = settings();
                // Any button other than week or month counts as day, stored as period 1 and
                // position 4. The whole settings object is written back, so its other fields are
                // kept.
                s.period = checkedId == R.id.rb_week ? 2 : checkedId == R.id.rb_month ? 3 : 1;
                s.periodPositon = checkedId == R.id.rb_week ? 5 : checkedId == R.id.rb_month ? 6 : 4;
                app.spUtils.putString("k_setingdata", new Gson().toJson(s));
                // loadBars always requests daily bars, whatever period is chosen here.
                loadBars();
            }
        });
        RadioGroup indicators = findViewById(R.id.rg_indicator);
        // The volume panel is checked on every start; the indicator choice is not saved.
        indicators.check(R.id.rb_volume);
        indicators.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 0 volume, 1 MACD, 2 KDJ, 3 RSI: the buttons' order.
                kLineView.indicatorType = group.indexOfChild(group.findViewById(checkedId));
                // Called after indicatorType changes so the view acts on the new value.
                kLineView.updateCursor();
            }
        });

        // The handler is set before the request so the quote reply reaches this activity.
        app.mHqNet.setHandler(handler);
        HqRequests.requestStockInfo(app.mHqNet, stockInfo.market, stockInfo.zqdm, 0);
    }

    private KlineSetingInfor settings() {
        // Re-read and parsed on each call, so a value just written by the period listener is seen
        // at once.
        return new Gson().fromJson(app.spUtils.getString("k_setingdata"), KlineSetingInfor.class);
    }

    /** Asks the K-line line for the newest daily bars of the contract. */
    private void loadBars() {
        KLineBean bean = new KLineBean();
        bean.code = stockInfo.zqdm;
        bean.market = stockInfo.market;
        bean.period = 1;
        bean.num = FIRST_BARS;
        // Today's date as yyyyMMdd digits parsed into an int, asking for bars up to today.
        // Locale.US keeps the digits ASCII so parseInt works whatever the device locale.
        bean.lastdate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        // Bars go over mHqNet1, a different connection from the quote request, so the same handler
        // is set on it as well.
        app.mHqNet1.setHandler(handler);
        HqRequests.requestKLine(app.mHqNet1, bean);
    }

    private void showBar(KLineInfo bar) {
        // A move that finds no bar leaves the read-out unchanged.
        if (bar == null) {
            return;
        }
        // The view's priceDigits, set from the quote's priceTimes, is passed as both digit
        // arguments of each price.
        int d = kLineView.priceDigits;
        infoView.setText(getString(R.string.kline_readout, DateUtils.formatTime(bar.time),
                PriceFormatter.formatPrice(bar.open, d, d), PriceFormatter.formatPrice(bar.high, d, d),
                PriceFormatter.formatPrice(bar.low, d, d), PriceFormatter.formatPrice(bar.close, d, d),
                NumberUtils.formatVolume(bar.volume_s, 1)));
    }
}
