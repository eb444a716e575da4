/*
 * Runs the option K-line chart and the watchlist end to end against a local ReplacementServer.
 * setUp adds 300 made-up daily bars for CODE to the stub data and writes the result to a temp
 * file. It then starts the server, inits the SDK and waits for quote channels 2 and 3. jump opens
 * a page through QLOptionsSDK from a launcher activity and builds the activity it started;
 * openChart first stores the contract under hyinfo and waits for bars. draw records on a shadow
 * canvas, so tests can read the drawn texts, rects and paths. tearDown clears the shared
 * watchlist, disconnects and stops the server.
 */
package com.sellalia.hq.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.app.QLOptionsSDK;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.basenew.SplashActivity;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.common.view.KLineView;

import core.lib.net.conn.hq.ConnectionState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import replacement.ReplacementServer;

/**
 * The K-line chart (QQBDActivity) and the watchlist (ZxActivity), opened through QLOptionsSDK.jumpToPage
 * with the replacement server answering. Contract 10006001 gets 300 zigzag daily bars: from 0.1000 the
 * close moves +0.0300, -0.0100 in turn (weekdays from Monday 2023-01-02), each bar opening at the
 * close before, so its values can be worked out by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class KLineChartTest {

    private static final String CODE = "10006001";
    private static final int DAYS = 300;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ReplacementServer server;
    private ReplacementServer.Data data;
    /**
     * The generated bars, kept so tests can work out expected prices, dates and indicator values
     * from them.
     */
    private final List<ReplacementServer.Bar> bars = new ArrayList<>();
    private final QlMobileApp app = QlMobileApp.getInstance();
    private QQBDActivity chart;
    private KLineView view;
    private TextView readout;

    @Before
    public void setUp() throws Exception {
        data = new Gson().fromJson(
                new String(Files.readAllBytes(new File("stubs/server-data.json").toPath()), StandardCharsets.UTF_8),
                ReplacementServer.Data.class);
        // Dates skip weekends: after a Friday (day value 5) the next bar is the Monday three days
        // on.
        LocalDate day = LocalDate.of(2023, 1, 2);
        double close = 0.1;
        for (int i = 0; i < DAYS; i++, day = day.plusDays(day.getDayOfWeek().getValue() == 5 ? 3 : 1)) {
            ReplacementServer.Bar b = new ReplacementServer.Bar();
            // Stored as yyyymmdd, so the first bar is 20230102.
            b.date = Integer.parseInt(day.toString().replace("-", ""));
            b.open = close;
            // Bar 0 stays flat at 0.1; after it closes run 0.13, 0.12, 0.15, 0.14, so close is 0.1
            // + 0.01i at even i and the last bar, 299, closes at 3.11 after a rise.
            close = i == 0 ? close : close + (i % 2 == 1 ? 0.03 : -0.01);
            b.close = close;
            // No wicks: high and low come only from open and close.
            b.high = Math.max(b.open, b.close);
            b.low = Math.min(b.open, b.close);
            // The last bar has 20000 + 100 * 299 = 49900, which the volume readout shows as 5.0万.
            b.volume = 20000 + 100 * i;
            bars.add(b);
        }
        data.bars.put(CODE, bars);
        File file = tmp.newFile("data.json");
        // The stub data, with the new bars merged in, goes to a temp file that the server loads;
        // the server also serves the app's assets.
        Files.write(file.toPath(), new Gson().toJson(data).getBytes(StandardCharsets.UTF_8));
        server = ReplacementServer.start(file, new File("src/main/assets"));
        QLOptionsSDK.getInstance().initSdkData(app.getContext());
        // As a host app's start: the quote login is done before the user opens a page.
        waitFor(() -> ConnectionState.getInstance().channel(2) != null && ConnectionState.getInstance().channel(3) != null);
    }

    @After
    public void tearDown() {
        // The singleton's watchlist is reset so one test's entries don't leak into the next test.
        app.mZxStockInfos = new ArrayList<>();
        ConnectionState.getInstance().disconnect();
        server.stop();
    }

    /** Opens a page as the host app does and returns the activity it starts. */
    private <T extends Activity> T jump(QLOptionsSDK.JumpPage page, Class<T> type) {
        // The launcher serves as the host activity that calls jumpToPage.
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        QLOptionsSDK.getInstance().jumpToPage(home, page, null);
        // The start happens through the SDK and the server, so the test polls until the
        // application has recorded a started activity.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Builds the started page with that same intent, so it gets the extras jumpToPage put in
        // it.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private void openChart(String code) {
        ZxStockInfo info = new ZxStockInfo();
        info.zqdm = code;
        info.market = 18;
        // The chart reads its contract from hyinfo as ZxStockInfo JSON, so this must be set before
        // the jump.
        app.spUtils.putString("hyinfo", new Gson().toJson(info));
        chart = jump(QLOptionsSDK.JumpPage.PAGE_QQHQ, QQBDActivity.class);
        view = chart.findViewById(R.id.kline_view);
        readout = chart.findViewById(R.id.tv_kline_info);
        // The chart is ready once its first bars have arrived.
        waitFor(() -> view.totalCount > 0);
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 500 rounds of running the main looper and sleeping 20 ms, about 10 s. The sleep
        // lets server and network threads work, and idle runs what they post back; the assert
        // fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue(done.getAsBoolean());
    }

    /** The chart drawn on a recording canvas. */
    private ShadowCanvas draw() {
        // The bitmap takes the view's size, so this needs the layout done by setup.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /** The texts the chart draws, in drawing order. */
    private List<String> drawnTexts(ShadowCanvas shadow) {
        List<String> texts = new ArrayList<>();
        // Texts come back in drawing order, which the label checks rely on.
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    private static String price(double p) {
        return String.format(Locale.US, "%.4f", p);
    }

    private static String date(int d) {
        String s = String.valueOf(d);
        // 20230102 becomes 2023-01-02, the form the chart shows.
        return s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6);
    }

    /** Slots the chart shows: its width over one candle and its gap. */
    private int visibleCount() {
        // Width over the slot size, truncated; a 1000 px chart with a 12 px slot shows 83 bars.
        return (int) (view.chartWidth / (view.candleRadius + chart.getResources().getDimension(R.dimen.SPACE_1)));
    }

    private void touch(int action, float x) {
        // The event sits at the vertical centre of the price panel, so it lands in the chart.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, view.klineRect.exactCenterY(), 0));
    }

    @Test
    public void chartShowsCandlesMaLinesAndThePriceAxisOfTheVisibleBars() {
        openChart(CODE);
        // Only the latest 200 of the 300 bars arrive at first; older ones come from the history
        // request made on a lift.
        assertEquals(200, view.totalCount);
        // The last bar sits in the rightmost slot, so this is the index of the leftmost visible
        // bar.
        int first = DAYS - visibleCount();
        ShadowCanvas shadow = draw();
        List<String> texts = drawnTexts(shadow);
        // Seven price labels from the highest high down to the lowest low of the visible bars.
        assertEquals(price(bars.get(DAYS - 1).high), texts.get(0));
        // With closes climbing 0.02 every two bars, the leftmost visible bar holds the lowest low,
        // and the last bar holds the highest high, 3.1100.
        assertEquals(price(bars.get(first).low), texts.get(6));
        assertTrue(texts.contains(date(bars.get(first).date)));
        double ma5 = 0;
        // The closes of bars 295 to 299 are 3.07, 3.06, 3.09, 3.08 and 3.11, averaging 3.0820.
        for (int i = DAYS - 5; i < DAYS; i++) ma5 += bars.get(i).close / 5;
        assertTrue(texts.toString(), texts.contains("MA5: " + price(ma5)));
        // One body per visible bar in the price panel, and the three MA lines.
        int candles = 0;
        for (int i = 0; i < shadow.getRectPaintHistoryCount(); i++) {
            // Rects ending above the time axis belong to the price panel; volume bars below the
            // axis are not counted.
            if (shadow.getDrawnRect(i).bottom <= view.timeAxisTop) candles++;
        }
        assertEquals(visibleCount(), candles);
        // One path per MA line and no others.
        assertEquals(3, shadow.getPathPaintHistoryCount());
    }

    @Test
    public void dragScrollsLongPressReadsOutAndTheLiftLoadsOlderBars() {
        openChart(CODE);
        float step = view.candleRadius + chart.getResources().getDimension(R.dimen.SPACE_1);
        // The drag starts in the tenth slot.
        float x = view.chartLeft + step * 10;
        // Each move more than 20 px right of the finger's down point shows one older bar.
        touch(MotionEvent.ACTION_DOWN, x);
        // Three moves, each 40 px right of the down point, shift three bars, so the rightmost bar
        // is now DAYS - 4 and the readout shows its date.
        for (int i = 0; i < 3; i++) touch(MotionEvent.ACTION_MOVE, x + 40);
        assertTrue(readout.getText().toString().startsWith(date(bars.get(DAYS - 4).date)));
        touch(MotionEvent.ACTION_UP, x + 40);
        // After the lift the chart holds all 300 bars, and the readout still shows the same bar,
        // so the view kept its place while older bars were added in front.
        waitFor(() -> view.totalCount == DAYS && !view.requesting);
        assertTrue(readout.getText().toString().startsWith(date(bars.get(DAYS - 4).date)));

        // A long press on the third slot shows that bar; the finger then drags the crosshair.
        int first = DAYS - 3 - visibleCount();
        // 2.5 slots in is the centre of the third slot, index 2.
        touch(MotionEvent.ACTION_DOWN, view.chartLeft + step * 2.5f);
        // Advancing the clock past the long-press timeout lets the long press fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        ReplacementServer.Bar bar = bars.get(first + 2);
        assertTrue(readout.getText().toString().startsWith(date(bar.date) + " 开 " + price(bar.open) + " 高 "
                + price(bar.high) + " 低 " + price(bar.low) + " 收 " + price(bar.close)));
        // 5.5 slots is the centre of slot 5, so the crosshair moves to bar first + 5.
        touch(MotionEvent.ACTION_MOVE, view.chartLeft + step * 5.5f);
        assertTrue(readout.getText().toString().startsWith(date(bars.get(first + 5).date)));
    }

    @Test
    public void aLiftOnAChartWithoutBarsLeavesTheHistoryRequestFree() {
        // The running server loses the bars for this contract, so the chart stays empty; this test
        // does not wait for bars.
        server.data.bars.remove("10006002");
        ZxStockInfo info = new ZxStockInfo();
        info.zqdm = "10006002";
        info.market = 18;
        app.spUtils.putString("hyinfo", new Gson().toJson(info));
        chart = jump(QLOptionsSDK.JumpPage.PAGE_QQHQ, QQBDActivity.class);
        view = chart.findViewById(R.id.kline_view);
        touch(MotionEvent.ACTION_DOWN, view.chartLeft);
        touch(MotionEvent.ACTION_UP, view.chartLeft);
        // After a lift on an empty chart, the history request flag must be clear.
        assertFalse(view.requesting);
    }

    @Test
    public void eachIndicatorComputesItsValuesFromTheBars() {
        // The last bar's volume of 49900 in units of 10000, at one decimal, reads 5.0万.
        openChart(CODE);
        // Volume: the last bar's.
        assertTrue(drawnTexts(draw()).contains("成交量:5.0万"));
        // MACD: on a rise of 0.01 a bar, EMA12 lags 5.5 and EMA26 12.5 bars, so DIF and DEA are 0.07.
        chart.findViewById(R.id.rb_macd).performClick();
        List<String> texts = drawnTexts(draw());
        // DIF and DEA settle at the same value, so their difference reads 0.00.
        assertTrue(texts.toString(), texts.contains("MACD(12,26,9)  D:0.07") && texts.contains("M:0.07") && texts.contains("D-M:0.00"));
        // KDJ: RSV is 100% after a rise and 8/9 after a fall; K = SMA(RSV,3,1) settles at (3*100 + 2*88.89)/5
        // after a rise, D likewise from K, J = 3K - 2D.
        chart.findViewById(R.id.rb_kdj).performClick();
        texts = drawnTexts(draw());
        // K after a fall is (2 * 95.56 + 88.89) / 3 = 93.33; then D = (3 * 95.56 + 2 * 93.33) / 5
        // = 94.67 and J = 3 * 95.56 - 2 * 94.67 = 97.33.
        assertTrue(texts.toString(), texts.contains("KDJ(9,3,3)  K:95.56") && texts.contains("D:94.67") && texts.contains("J:97.33"));
        // RSI(n): SMA of the rises over SMA of all moves settles at 3n / (4n - 1) after a rise.
        chart.findViewById(R.id.rb_rsi).performClick();
        texts = drawnTexts(draw());
        // n = 6 gives 18/23 = 78.3%, shown as 78; n = 12 gives 36/47 = 76.6%, shown as 77.
        assertTrue(texts.toString(), texts.contains("RSI(6,12)  RSI1:78") && texts.contains("RSI2:77"));
    }

    @Test
    public void weekAndMonthMergeTheDailyBars() {
        openChart(CODE);
        chart.findViewById(R.id.rb_week).performClick();
        // 200 weekdays from a Monday: 40 weeks; the last is made of its five days.
        waitFor(() -> view.totalCount == 40);
        String week = readout.getText().toString();
        // Bar DAYS - 5 is that week's Monday, so it gives the week's open and lowest low; the last
        // bar gives the high and the close, and the readout is dated by the week's last day.
        assertTrue(week, week.startsWith(date(bars.get(DAYS - 1).date) + " 开 " + price(bars.get(DAYS - 5).open)
                + " 高 " + price(bars.get(DAYS - 1).high) + " 低 " + price(bars.get(DAYS - 5).low)
                + " 收 " + price(bars.get(DAYS - 1).close)));

        chart.findViewById(R.id.rb_month).performClick();
        Set<Integer> months = new HashSet<>();
        int firstOfLastMonth = DAYS - 1;
        // Distinct yyyymm values of the 200 loaded bars give the expected number of month bars.
        for (int i = DAYS - 200; i < DAYS; i++) months.add(bars.get(i).date / 100);
        while (bars.get(firstOfLastMonth - 1).date / 100 == bars.get(DAYS - 1).date / 100) firstOfLastMonth--;
        waitFor(() -> view.totalCount == months.size());
        // The month bar opens at the open of the first bar in that month.
        assertTrue(readout.getText().toString().contains(" 开 " + price(bars.get(firstOfLastMonth).open) + " "));
    }

    @Test
    public void theWatchlistOpensTheChartOfTheTappedContract() {
        app.mZxStockInfos = new ArrayList<>();
        for (String code : new String[] {"10006001", "10006002"}) {
            ZxStockInfo info = new ZxStockInfo();
            info.zqdm = code;
            info.name = code.equals("10006001") ? "50ETF购3月2450" : "50ETF沽3月2450";
            info.market = 18;
            app.mZxStockInfos.add(info);
        }
        ZxActivity list = jump(QLOptionsSDK.JumpPage.PAGE_OPTIONAL, ZxActivity.class);
        ListView rows = list.findViewById(R.id.lv_zx);
        // A row reads as the name, two spaces, then the code.
        assertEquals("50ETF沽3月2450  10006002", rows.getAdapter().getItem(1));
        rows.performItemClick(null, 1, 1);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(QQBDActivity.class.getName(), next.getComponent().getClassName());
        chart = Robolectric.buildActivity(QQBDActivity.class, next).setup().get();
        view = chart.findViewById(R.id.kline_view);
        // The chart of the tapped contract loads all of its stub bars.
        waitFor(() -> view.totalCount == data.bars.get("10006002").size());
        assertEquals("50ETF沽3月2450  10006002", ((TextView) chart.findViewById(R.id.tv_hy_name)).getText().toString());
    }
}
