/*
 * Draws a candlestick chart with up to six moving-average lines and a lower panel showing volume,
 * MACD, KDJ or RSI, on top of the grid geometry from KLineBgView, and lets the user scroll back
 * through history or long-press for a crosshair. Data enters as JSON through setKLineData, which
 * caches the raw series, may fold it into weekly, monthly or longer bars, and calls
 * refreshVisibleData. That method derives the window (startPos, visibleCount) and the price range,
 * then updateCursor picks the selected bar, reports it to the OnMoveListener, recomputes the
 * indicator and schedules a redraw. onDraw only paints this derived state, so the draw helpers
 * rely on that sequence having run first. On finger release requestKLineData asks the quote
 * network for older bars; handleResult filters the reply, mergeHistoryData prepends it on a worker
 * thread, and message 111 back on the handler refreshes the view.
 */
package com.sellalia.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.skin.SkinResources;

import com.google.gson.Gson;
import com.mszq.sjqqb.R;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.PageSwitchEvent;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.base.BaseActivity;
import com.sellalia.common.bean.KLineBean;
import com.sellalia.common.bean.KLineData;
import com.sellalia.common.bean.KLineInfo;
import com.sellalia.common.bean.KLineMA;
import com.sellalia.common.bean.KlineSetingInfor;
import com.sellalia.common.bean.QuanXiList;
import com.sellalia.common.bean.ZxStockInfo;
import com.sellalia.utils.ActivityHandler;
import com.sellalia.utils.CacheStore;
import com.sellalia.utils.DateUtils;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IndicatorCalc;
import com.sellalia.utils.LoadingDialog;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NumberUtils;
import com.sellalia.utils.PriceFormatter;
import net.alvotec.HqMessage;
import net.alvotec.HqRequests;
import net.alvotec.Packet;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Chart view whose fields hold the full series, the visible window, the selection and the
 * indicator arrays computed from them.
 */
public class KLineView extends KLineBgView {

	private static final String TAG = KLineView.class.getSimpleName();
	/**
	 * updateCursor calls this without a null check, so it must be set before data is loaded or any
	 * touch ends.
	 */
	private OnMoveListener moveListener;    //点击屏幕时,回调函数来及时显示数据
	/**
	 * Receives whether the crosshair is showing, the selected bar, the bar centre x (0 when no
	 * crosshair), and popupY and popupHeight from the base view.
	 */
	public interface OnMoveListener {
		/**
		 * 选中的K线变化时回调
		 */
		void onMove(boolean isLongPress, KLineInfo point, float x, float y, float position);
	}
	
	/**
	 * Filled by refreshVisibleData with exactly seven entries; drawPriceAxis draws nothing for any
	 * other size.
	 */
	private List<String> priceLabels = new ArrayList<String>(); //价格刻度标签
	/**
	 * Each computeIndicator branch leaves one entry here, the midpoint of the panel's value range.
	 */
	protected List<String> indicatorLabels = new ArrayList<String>(); //技术指标区域刻度标签

	/**
	 * Static, so every instance shares the one dialog that showDialog replaces.
	 */
	public static DialogUtils dialog;
	/**
	 * Bars shown on screen, oldest first; may be weekly, monthly or longer bars built from the raw
	 * series.
	 */
	private List<KLineInfo> kLines = new ArrayList<KLineInfo>();    //用于展示的数据集合
	/**
	 * Raw bars as received, oldest first, also cached under "k_linedata"; the time of its first
	 * bar sets the date for the next history request.
	 */
	private List<KLineInfo> allKLines = new ArrayList<KLineInfo>(); //所有的缓存数据
	private Resources resources;
	/**
	 * The slice kLines[startPos, startPos + visibleCount), rebuilt by refreshVisibleData and again
	 * by the volume branch of computeIndicator.
	 */
	private List<KLineInfo> visibleKLines = new ArrayList<KLineInfo>();   //根据偏移量统计出来的符合屏幕像素的数据
	/**
	 * Reusable holder that toJsonString fills before serializing.
	 */
	private KLineData kLineData = new KLineData();      //JSON数据转换对象

	/**
	 * Replaced by the number of candle slots that fit in chartWidth on every refreshVisibleData
	 * call.
	 */
	private int visibleCount = 27;              //绘制蜡烛数量,默认为27
	/**
	 * maxHigh and minLow are the extremes of the visible slice in the series' integer price units;
	 * candles and MA lines are scaled between them.
	 */
	private int maxHigh = 0;                  //最高标杆对应的线
	private int minLow = 0;                   //最低标杆对应的线
	private long maxVolume = 0;               //成交量峰值对应的柱线
	private long minVolume = 0;               //成交量最小值对应的柱线

	/**
	 * Width of one candle body in pixels; init overwrites the default with a dimension resource.
	 */
	public float candleRadius = 20; // 蜡烛的宽度
	/**
	 * Gap between candles; one slot on screen is candleRadius + candleSpan wide.
	 */
	private float candleSpan = 2;  // 蜡烛的间隙

	/**
	 * True while the crosshair is shown; it switches updateCursor and every indicator legend from
	 * selectedIndex to cursorPos.
	 */
	public boolean crosshairOn = false;     //是否选中状态
	/**
	 * During a long-press drag this is overwritten with the finger's current x, so updateCursor
	 * reads the live position.
	 */
	public float touchDownX;    //触屏开始的位置
	public float touchDownY;    //触屏开始的位置
	private boolean longPressed;
	/**
	 * Ensures a swipe outside the candle area posts at most one page-switch event per gesture.
	 */
	boolean touchConsumed = false;  //滑动是否已处理
	/**
	 * Passed to PriceFormatter as the digit count for every price label.
	 */
	public int priceDigits; //小数位
	/**
	 * How many bars the window is shifted back from the newest; 0 shows the latest bars.
	 */
	private int moveNum = 0;  //向左移动的K线数量
	/**
	 * Index in kLines of the leftmost visible bar.
	 */
	private int startPos;                           //显示数据的起始位置
	/**
	 * Size of kLines at the last refreshVisibleData; indicator arrays are allocated with this
	 * length.
	 */
	public int totalCount;                                //数据的总数量
	
	/**
	 * One list per enabled MA period, in settings order; drawMaLine places entry n at the centre
	 * of candle slot n, so entries line up with visibleKLines by position.
	 */
	private List<KLineMA> ma1Values = new ArrayList<KLineMA>();  //MA均线数据
	private List<KLineMA> ma2Values = new ArrayList<KLineMA>();
	private List<KLineMA> ma3Values = new ArrayList<KLineMA>();
	private List<KLineMA> ma4Values = new ArrayList<KLineMA>();
	private List<KLineMA> ma5Values = new ArrayList<KLineMA>();
	private List<KLineMA> ma6Values = new ArrayList<KLineMA>();

	/* 技术指标图表信息 */
	public float maxValue, minValue;
	/**
	 * Chooses both the computeIndicator branch and the drawIndicatorChart branch; values outside
	 * 0..3 compute and draw nothing.
	 */
	public int indicatorType = 0;//0：成交量；1：MACD；2：KDJ；3：RSI 默认都显示成交量
	/**
	 * Legend entries (color, label, formatted value) that drawIndicatorLegend writes across the
	 * panel title.
	 */
	List<IndicatorLine> indicatorLines = new ArrayList<KLineView.IndicatorLine>(); //技术指标图表中的线信息
	/**
	 * KDJ series over all of kLines, scaled so 100.00 is 1,000,000.
	 */
	private long[] rsfValues;
	private long[] kValues;
	private long[] dValues;
	private long[] jValues;
	/**
	 * MACD series over all of kLines, in the same units as the close prices.
	 */
	private float[] difValues;
	private float[] deaValues;
	/**
	 * Two rows for RSI periods 6 and 12, scaled like KDJ so 100 is 1,000,000.
	 */
	private double[][] rsiValues;
	/**
	 * Vertical range of the RSI panel; the RSI branch uses these instead of maxValue and minValue.
	 */
	public double rsiMax=0, rsiMin=0;
	/**
	 * Set while a history request is in flight so that a finger release does not start another;
	 * cleared on a request exception, an empty or overlapping reply, or after the 111 refresh.
	 */
	public boolean requesting; // 正在请求数据中

	/* 成员变量 */
	protected int selectedIndex = 0; // 未选中时展示的K线的绝对位置
	/**
	 * One-based, so kLines.get(cursorPos - 1) is the bar under the finger.
	 */
	private int cursorPos = -1; // 触屏位置对应的k线的绝对位置（从1开始）
	/**
	 * One-based slot inside the visible window after clamping; drawCrosshair and drawMaLabels use
	 * it to place the line and pick MA values.
	 */
	private int hoverIndex = 0; // 触屏位置对应的k线在屏幕中的相对位置
	/**
	 * Shared app instance that supplies the quote connection mHqNet1 and spUtils for the stored
	 * instrument.
	 */
	protected  QlMobileApp app = QlMobileApp.getInstance(); // App实例

	//网络请求的Handler
	protected ActivityHandler handler = null;

	/**
	 * Re-read from the "k_setingdata" cache entry at many call sites, so a changed setting is
	 * picked up on the next use.
	 */
	private KlineSetingInfor settingInfo;

	/**
	 * Only closed here, by dismissLoading.
	 */
	public LoadingDialog loadingDialog;

	/**
	 * Each constructor ends in init, so candle size and long-press handling are the same however
	 * the view is created.
	 */
	public KLineView(Context context) {
		super(context);
		init(context);
	}
	
	public KLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public KLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Reads the candle width and gap from dimension resources so that slots scale with screen
	 * density.
	 */
	private void init(Context context) {
		this.resources = context.getResources();
		// Both sizes feed every x coordinate: updateCursor, drawCandles, drawMaLine and
		// drawIndicatorChart all divide or step by their sum.
		this.candleRadius = context.getResources().getDimension(R.dimen.SPACE_10);
		this.candleSpan = context.getResources().getDimension(R.dimen.SPACE_1);

		// Registering a long-click listener makes the view long-clickable, which the long-press
		// detection in View.onTouchEvent needs.
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				//长按K线区域时显示十字线
				if(klineRect.contains((int)touchDownX, (int)touchDownY) && !QlMobileApp.isMove){
					longPressed = true;
					crosshairOn = true;
					updateCursor();
				}
				// Returning false reports the long click as not handled.
				return false;
			}
		});
	}

	/**
	 * Stores the digit count for later formatting; labels change only on the next
	 * refreshVisibleData or updateCursor.
	 */
	public void setPirceTimes(int times, byte type) {
		this.priceDigits = times;
	}

	/* 刷新数据的通用入口 */
	public void refresh(long delayTime) {
		//刷新主线程
		postInvalidate();
	}

	/**
	 * Paint order matters: axis labels and legend first, then candles, the indicator panel and MA
	 * lines, with the crosshair last so that it sits on top. updateMaLines runs here each frame so
	 * the MA lists match the current startPos.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// The base view paints the background grid before this view's content.
		super.onDraw(canvas);

		// 绘制左侧的价格刻度值
		drawPriceAxis(canvas);
		
		// 绘制下方技术指标区域的刻度值
		drawIndicatorValues(canvas);
		
		//绘制时间轴和指标标题
		this.drawIndicatorLegend(canvas);

		//绘制蜡烛线
		drawCandles(canvas);
		
		//更新均线，根据偏移量获取数据
		updateMaLines();
	    
	    //绘制指标线
		drawIndicatorChart(canvas);
	    
		//绘制前三根均线  使用不同颜色
		drawMaLine(canvas, ma1Values, resources.getColor(R.color.ql_kline_1));
		drawMaLine(canvas, ma2Values, resources.getColor(R.color.ql_kline_2));
		drawMaLine(canvas, ma3Values, resources.getColor(R.color.ql_kline_3));
		//绘制第4到6根均线  使用不同颜色
		drawMaLine(canvas, ma4Values, resources.getColor(R.color.ql_kline_4));
		drawMaLine(canvas, ma5Values, resources.getColor(R.color.ql_kline_5));
		drawMaLine(canvas, ma6Values, resources.getColor(R.color.ql_kline_6));

		//绘制均线的标注
		drawMaLabels(canvas);
		
		// Crosshair is drawn only while crosshairOn; a finger release clears it.
		if(this.crosshairOn) {   //选中状态下绘制十字线
			drawCrosshair(canvas);
		}
	}

	/* 触屏操作：通知Parent进行切换或更新选中索引 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// getAction is compared unmasked, so secondary-pointer events match none of the branches
		// and go straight to super.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Logger.info(TAG,"ACTION_DOWN");
			// Start point for both the scroll threshold and the long-press hit test in init.
			touchDownX = event.getX();
			touchDownY = event.getY();
			touchConsumed = false;
		}else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			Logger.info(TAG,"ACTION_MOVE");
			// Moves inside the candle area either drag the crosshair or scroll the chart; moves
			// outside can switch pages.
			if(klineRect.contains((int)event.getX(), (int)event.getY()) ){  //判断滑动的范围在蜡烛图内
				float moveX = event.getX();
				// Keeps the parent from intercepting, so a crosshair drag is not taken over by a
				// scrolling container.
				if (longPressed) {//长按时移动十字线
					touchDownX = moveX;
					crosshairOn = true;
					updateCursor();
					// 禁止父容器拦截触摸事件
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				else {
					// touchDownX is not updated while scrolling, so once the finger is 20 px away,
					// every further move event shifts the window by one bar. Example: finger 60 px
					// right of its start, three move events give scrollBy(+60) three times and
					// moveNum rises by 3, showing older bars.
					if(Math.abs(moveX - touchDownX) > 20){
						this.scrollBy(moveX - touchDownX);
					}
				}
				// Consumes the move without passing it to super.
				return true;
			}else{
				float moveX = event.getX();
				// Beyond 30 px from the start, a right swipe posts PageSwitchEvent(0) and a left
				// swipe posts PageSwitchEvent(1), once per gesture.
				if (!touchConsumed){
					if(moveX - touchDownX > 30){  //向右滑动超过30像素
						touchConsumed = true;
						EventBus.getDefault().post(new PageSwitchEvent(0));
					}
					if (moveX - touchDownX < -30){//向左滑动超过30像素
						touchConsumed = true;
						EventBus.getDefault().post(new PageSwitchEvent(1));
					}
				}
			}

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Release hides the crosshair and re-selects the last visible bar through
			// updateCursor.
			Logger.info(TAG,"ACTION_UP");
			longPressed = false;
			crosshairOn = false;
			updateCursor();
			// Every release, including a plain tap, asks for older bars unless a request is
			// already pending.
			if (!requesting){
				requestKLineData();
			}
			touchConsumed = false;
		}

		// Passing the event on lets View's own handling run the long-press detection behind the
		// listener set in init.
		return super.onTouchEvent(event);
	}

	public void setOnMoveListener(OnMoveListener moveListener) {
		this.moveListener = moveListener;
	}

	/**
	 * 根据移动量重新计算可见数据、价格刻度，并更新选中状态
	 */
	 public void refreshVisibleData() {
		// Nothing to lay out until setKLineData or mergeHistoryData has filled kLines.
		if (kLines.size() == 0) {
			return;
		}

		// 1. 定位start position
		visibleCount = (int) (chartWidth / (candleRadius + candleSpan));
		totalCount = kLines.size();  //总共有多少组数据
		// visibleCount was just set to the number of whole slots in chartWidth; for example 540 px
		// with width 10 and gap 1 gives 49. When fewer bars exist, all are shown and the scroll
		// resets.
		if(visibleCount > totalCount) {  //如果展示的蜡烛数量大于总数量,则初始化
			moveNum = 0;
			visibleCount = totalCount;
		}
		// Runs with the startPos left by the previous call; onDraw calls updateMaLines again once
		// the window is settled.
		updateMaLines();

		// Example: 300 bars, 49 visible, moveNum 10 gives startPos 241, showing indices 241..289.
		startPos = totalCount - visibleCount - moveNum;  //展示的蜡烛初始位置
		// A negative start happens when moveNum is larger than the window allows; the view then
		// snaps back to the newest bars.
		if(startPos < 0) {   //如果为负数,则重新计算
			moveNum = 0;
			startPos = totalCount - visibleCount - moveNum;
		}
		// The default selection is the rightmost visible bar, 289 in the example above.
		selectedIndex = startPos + visibleCount -1;
		if (selectedIndex >= totalCount - 1) { // 最后一个K线图
			selectedIndex = totalCount - 1;
		}

		// 2. 展开可见kline data
		Logger.info(TAG,"mTotalKLines.size():"+totalCount + "startPos:"+startPos + " mshowKLineNum:"+visibleCount+ " moveNum:"+moveNum);
	    // The loop also stops at the last index, so a short series cannot read past the end.
	    List<KLineInfo> vKLines = new ArrayList<KLineInfo>();
		for (int i = startPos; i < startPos + visibleCount && i <= totalCount - 1; i++) {
			vKLines.add(kLines.get(i));
		}
		Logger.info(TAG, "一屏展示的K线数：" + visibleCount);
		// Leaves the previous scale and labels untouched when the slice is empty.
		if (vKLines.size() == 0) {
			return;
		}

		// 3. 计算可见数据的最高、最低值
		maxHigh = vKLines.get(0).high;
		minLow = vKLines.get(0).low;
		maxVolume = vKLines.get(0).volume_s;
		for(KLineInfo line: vKLines) {   //遍历展示数据序列
			maxHigh = Math.max(maxHigh, line.high);
			minLow = Math.min(minLow, line.low);
			maxVolume = Math.max(maxVolume, line.volume_s);
			minVolume = Math.min(minVolume, line.volume_s);
		}
		// drawCandles, drawIndicatorLegend and drawIndicatorChart read this slice.
		this.visibleKLines = vKLines;

		//七个刻度的数值
		int divi = PriceFormatter.gridStep(this.maxHigh - this.minLow, 6);
		// Six labels step down from maxHigh by the grid step for six rows; the seventh is exactly
		// minLow. Example: maxHigh 1200, minLow 1000 and a step of 40 give 1200, 1160, 1120, 1080,
		// 1040, 1000, then 1000.
		this.priceLabels.clear();
		for(int i = 0; i <= 5; i++) {
			this.priceLabels.add(PriceFormatter.formatPrice(maxHigh - divi * i, priceDigits, priceDigits));
		}
		this.priceLabels.add(PriceFormatter.formatPrice(minLow, priceDigits, priceDigits));

		// 4. 更新选中的K线
		this.updateCursor();
	}
	 
	/**
	 * 根据触屏位置更新选中的K线，并重新计算指标
	 */
	public void updateCursor() {
		// Returns before the listener and the indicator are touched while no data is loaded.
		if (kLines.size() == 0) {
			return;
		}
		
		// With no crosshair the x stays at chartLeft, but the listener then receives 0 instead.
		float selectedX = chartLeft;
		/* 计算当前选中的kLine */
		if (crosshairOn) { // 显示十字线时
			// Maps the finger x to a slot. Example: width 10, gap 1 (slot 11), finger 57 px right
			// of chartLeft gives pos 5 with 2 px inside the slot.
			float pX = this.touchDownX - selectedX;    //距离左边的位置
			int pos = (int) (pX / (candleSpan + candleRadius));   //触摸点落在第几根蜡烛
			hoverIndex = pos;
			// The slot offset decides whether the finger has passed the leading half-gap. In the
			// example 2 >= 0.5, so hoverIndex becomes 6 and cursorPos startPos + 6, which is bar
			// startPos + 5, whose body spans 56..66 px.
			float pXX = pX - (candleSpan + candleRadius) * hoverIndex;  //在该蜡烛内的偏移
			if(hoverIndex < 0){
				hoverIndex = 0;
			}
			// An offset under half a gap belongs to the bar on the left; 55.3 px gives hoverIndex
			// 5.
			if (pXX >= candleSpan / 2) {
				hoverIndex++;
				cursorPos = startPos + hoverIndex;
			}
			else{
				cursorPos = startPos + hoverIndex;
			}
			// Clamps cursorPos to 1..totalCount and hoverIndex to 1..visibleCount, so a finger
			// left of the chart selects the first bar and one past the end selects the last.
			if (cursorPos >= totalCount)
				cursorPos = totalCount;
			if(hoverIndex >= visibleCount)
				hoverIndex = visibleCount;
			if (cursorPos < 1) { // 至少选择一个
				cursorPos = 1;
			}
			if (hoverIndex <=1) {
				hoverIndex = 1;
			}
			// Centre of the selected candle, hoverIndex * slot - width / 2 + chartLeft; for
			// hoverIndex 6 that is 66 - 5 = 61 px, the middle of the body drawn from 56 to 66.
			selectedX = hoverIndex * (candleSpan + candleRadius) - candleRadius/2 + chartLeft;    //选中蜡烛的中心位置
			// getCurrentKLine returns the object held in kLines, so the flag set below lands on
			// that shared bar.
			KLineInfo point = this.getCurrentKLine();
			if(cursorPos<=1){
				point.isFirstKLine = true;
			}
			// update content
			moveListener.onMove(crosshairOn, point, selectedX, this.popupY, popupHeight);
			Logger.info(TAG,"显示悬浮框mdownX="+selectedX);
		} else {
			// Without a crosshair the selection is the last visible bar; cursorPos is one-based,
			// hence + 1.
			hoverIndex = 0;
			cursorPos = selectedIndex + 1;
			
			// update content
			moveListener.onMove(crosshairOn, this.getCurrentKLine(), 0, popupY, popupHeight);
			
		}
		// update content of indicator
		computeIndicator();
	    
		//刷新主线程数据
		postInvalidate();
	}
	
	/**
	 * 计算指标数据
	 */
	private void computeIndicator() {
		// Each branch sets the panel range, the legend entries and one midpoint label, using
		// cursorPos - 1 under the crosshair and selectedIndex otherwise.
		switch (indicatorType) {
		case 0: // 成交量
			// Rebuilds the visible slice here as well, so the volume range always follows the
			// current startPos.
			visibleKLines.clear();
			for(int i = startPos; i < startPos + visibleCount && i <= totalCount - 1; i++) {
				visibleKLines.add(kLines.get(i));
			}
			
			// The range starts at 0, so volume bars rise from the panel bottom.
			minValue = 0;
			maxValue = visibleKLines.get(0).volume_s;
			
			for(KLineInfo line: visibleKLines) {
				maxValue = Math.max(maxValue, line.volume_s);
				minValue = Math.min(minValue, line.volume_s);
			}
			
			indicatorLines.clear();
			int color = SkinResources.getInstance().getColor(R.color.ql_text_main);
			// Legend shows the selected bar's volume_s.
			IndicatorLine volumeLine = new IndicatorLine(color, "成交量", NumberUtils.formatVolume(kLines.get(!crosshairOn ? selectedIndex : cursorPos -1).volume_s, 1));
			indicatorLines.add(volumeLine);
			
			indicatorLabels.clear();
			// Example: a peak of 8000 gives the single label for 4000.
			indicatorLabels.add(NumberUtils.formatVolume((long)(maxValue / 2 + minValue / 2), 1));
			break;
		// EMAs run over the whole series, not just the window, so values at startPos already carry
		// their history.
		case 1: // MACD,其标准算法是：DIFF(12,26)，DEA（signal）(9)
			// The arrays are seeded with close prices and read back after IndicatorCalc.calcEma,
			// which works on them in place.
			float[] cEMA12 = new float[this.totalCount];
			float[] cEMA26 = new float[this.totalCount];
			this.deaValues = new float[this.totalCount];
			this.difValues = new float[this.totalCount];
			for (int i = 0; i < this.totalCount; i++) {
				cEMA12[i] = this.kLines.get(i).close;
				cEMA26[i] = this.kLines.get(i).close;
			}
			IndicatorCalc.calcEma(cEMA12, this.totalCount, 12);
			IndicatorCalc.calcEma(cEMA26, this.totalCount, 26);

			for (int i = 0; i < this.totalCount; i++) {
				difValues[i] = (cEMA12[i] - cEMA26[i]);
			}
			// DEA starts as a copy of DIF because calcDea smooths its input array in place.
			System.arraycopy(difValues, 0, deaValues, 0, this.totalCount); //以DIF为输入计算DEA
			IndicatorCalc.calcDea(deaValues, this.totalCount, 9);
			
			// The range starts at 0 on both sides so the zero axis always falls inside; it spans
			// DIF, DEA and the bar value 2 * (DIF - DEA).
			maxValue = 0;
			minValue = 0;
			for (int i = 0; i < visibleCount; i++) {
				float dif = difValues[this.startPos + i];
				maxValue = Math.max(maxValue, dif);
				minValue = Math.min(minValue, dif);
			}

			for (int i = 0; i < visibleCount; i++) {
				float dea = deaValues[this.startPos + i];
				maxValue = Math.max(maxValue, dea);
				minValue = Math.min(minValue, dea);
				float difMinusDea = difValues[this.startPos + i] - deaValues[this.startPos + i];
				float microValue = difMinusDea * 2;
				maxValue = Math.max(maxValue, microValue);
				minValue = Math.min(minValue, microValue);
			}

			// A flat range would make drawIndicatorChart divide by zero, so it is widened by 100.
			if (maxValue <= minValue) {
				maxValue = minValue + 100;
			}
			
			indicatorLines.clear();
			// The bar legend D-M shows 2 * (DIF - DEA), the same value the histogram draws.
			IndicatorLine l_d = new IndicatorLine(Color.BLACK, "MACD(12,26,9)  D", PriceFormatter.formatPrice(difValues[crosshairOn ? cursorPos - 1 : selectedIndex], priceDigits, 2));
			IndicatorLine l_m = new IndicatorLine(Color.BLUE, "M", PriceFormatter.formatPrice(deaValues[crosshairOn ? cursorPos - 1 : selectedIndex], priceDigits, 2));
			IndicatorLine l_s = new IndicatorLine(Color.MAGENTA, "D-M", PriceFormatter.formatPrice(2 * (difValues[crosshairOn ? cursorPos - 1 : selectedIndex] - deaValues[crosshairOn ? cursorPos - 1 : selectedIndex]), priceDigits, 2));
			indicatorLines.add(l_d);
			indicatorLines.add(l_m);
			indicatorLines.add(l_s);
			indicatorLabels.clear();
			// The midpoint is truncated to int before formatting.
			indicatorLabels.add(PriceFormatter.formatPrice((int) (maxValue / 2 + minValue / 2), priceDigits, 2));
			break;
		case 2: // KDJ
			// Four arrays sized to the whole series, because the K and D recurrences need every
			// earlier value.
			rsfValues = new long[this.totalCount];
			kValues = new long[this.totalCount];
			dValues = new long[this.totalCount];
			jValues = new long[this.totalCount];
			for (int i = 0; i < this.totalCount; i++) {
				int hh = this.kLines.get(i).high;
				int ll = this.kLines.get(i).low;
				// The window is the current bar plus up to 8 earlier ones; bars near the start use
				// the shorter history that exists.
				int startN = Math.min(i, 9 - 1);
				for (int j = 0; j < startN; j++) {
					hh = Math.max(hh, this.kLines.get(i - j - 1).high);
					ll = Math.min(ll, this.kLines.get(i - j - 1).low);
				}
				int divisor = hh - ll;
				if (divisor > 0) {
					// RSV scaled so 100% becomes 1,000,000. Example: window high 1100, low 1000,
					// close 1050 gives 50 * 1,000,000 / 100 = 500,000, that is 50.00.
					rsfValues[i] = ((long) (this.kLines.get(i).close - ll) * 100 * 10000) / divisor;
				} else {
					// A flat window (high == low) counts as the top of the range.
					rsfValues[i] = 1000000;
				}
			}

			kValues[0] = rsfValues[0];
			for (int i = 1; i < this.totalCount; i++) {
				// K = (2 * K_prev + RSV) / 3 in integer arithmetic; the + 1 rounds up partially.
				// Example: K_prev 600,000 and RSV 300,000 give 500,000.
				kValues[i] = (2 * kValues[i - 1] + rsfValues[i] + 1) / 3;
			}

			// D smooths K the same way, starting from the first K.
			dValues[0] = kValues[0];
			for (int i = 1; i < this.totalCount; i++) {
				dValues[i] = (2 * dValues[i - 1] + kValues[i] + 1) / 3;
			}

			// J = 3K - 2D can go below 0 or above 1,000,000, which is why the panel range is taken
			// from the data.
			for (int i = 0; i < this.totalCount; i++) {
				jValues[i] = 3 * kValues[i] - 2 * dValues[i];
			}
			
			// The maximum starts at 0 while the minimum starts from the first visible K, so the
			// range always reaches up to at least 0.
			maxValue = 0;
			
			Logger.debug("KLineView","startPos = " + startPos + ", K.length = " + kValues.length);
			minValue = kValues[startPos];
			for(int i = 0; i < visibleCount; i++) {
				maxValue = Math.max(maxValue, kValues[startPos + i]);
				maxValue = Math.max(maxValue, dValues[startPos + i]);
				maxValue = Math.max(maxValue, jValues[startPos + i]);
				minValue = Math.min(minValue, kValues[startPos + i]);
				minValue = Math.min(minValue, dValues[startPos + i]);
				minValue = Math.min(minValue, jValues[startPos + i]);
			}
			
			indicatorLines.clear();
			IndicatorLine l_k = new IndicatorLine(Color.BLACK, "KDJ(9,3,3)  K", PriceFormatter.formatPrice((int) kValues[crosshairOn ? cursorPos - 1 : selectedIndex], priceDigits, 2));
			IndicatorLine l_kd = new IndicatorLine(Color.BLUE, "D", PriceFormatter.formatPrice((int) dValues[crosshairOn ? cursorPos - 1 : selectedIndex], priceDigits, 2));
			IndicatorLine l_j = new IndicatorLine(Color.MAGENTA, "J", PriceFormatter.formatPrice((int) jValues[crosshairOn ? cursorPos - 1 : selectedIndex], priceDigits, 2));
			indicatorLines.add(l_k);
			indicatorLines.add(l_kd);
			indicatorLines.add(l_j);
			indicatorLabels.clear();
			indicatorLabels.add(PriceFormatter.formatPrice((int) (maxValue / 2 + minValue / 2), priceDigits, 2));
			break;
		// RSI over periods 6 and 12, scaled so 100 becomes 1,000,000.
		case 3: // RSI
			int[] rsiPeriorArray = new int[] {6, 12};
			rsiValues = new double[rsiPeriorArray.length][totalCount];
			long[][] rsiTemps2 = new long[2][totalCount];
			long[] rsiTemps = new long[totalCount];
			long[] rsiTemps3 = new long[totalCount];
			// The first bar compares with itself, so its change is 0.
			int preClosePrice = this.kLines.get(0).close;
			for (int i = 0; i < this.totalCount; i++) {
				int closePrice = this.kLines.get(i).close;
				// Changes are scaled by 10000; gains go to rsiTemps and absolute changes to
				// rsiTemps2[1].
				long change = ((closePrice - preClosePrice) * 10000L);
				rsiTemps[i] = change > 0 ? change : 0;
				rsiTemps2[1][i] = Math.abs(change);
				preClosePrice = closePrice;
			}
			for (int index = 0; index < rsiPeriorArray.length; index++) {
				// Fresh copies for each period, because IndicatorCalc.calcSma overwrites its
				// input.
				System.arraycopy(rsiTemps, 0, rsiTemps2[0], 0, totalCount); // totalCount: 数组总元素
				System.arraycopy(rsiTemps2[1], 0, rsiTemps3, 0, totalCount); // totalCount: 数组总元素
				
				IndicatorCalc.calcSma(rsiTemps2[0], totalCount, rsiPeriorArray[index], 1);
				IndicatorCalc.calcSma(rsiTemps3, totalCount, rsiPeriorArray[index], 1);

				// The first RSI value is fixed at 0.
				this.rsiValues[index][0] = 0;
				for (int i = 1; i < totalCount; i++) {
					// RSI = gain average / absolute-change average, times 1,000,000, rounded by
					// adding half the divisor. Example: averages 30 and 60 give (30,000,000 + 30)
					// / 60 = 500,000, that is 50. With no movement the previous value carries
					// forward.
					if (rsiTemps3[i] > 0)
						this.rsiValues[index][i] = (int) ((100 * 10000 * rsiTemps2[0][i] + rsiTemps3[i] / 2) / rsiTemps3[i]);
					else
						this.rsiValues[index][i] = this.rsiValues[index][i - 1];
				}
			}
			// A one-bar window puts startPos + 1 past the end; the exception is logged and the
			// extremes from the previous call are kept.
			try {
				rsiMax = rsiValues[0][startPos+1];
				rsiMin = rsiValues[0][startPos+1];
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The first visible bar is left out of the range, matching the startPos + 1 seed.
			for (int i=0; i<rsiPeriorArray.length; i++) {
				for (int j=1; j<visibleCount; j++) {
					double dif = rsiValues[i][startPos + j];
					rsiMax = Math.max(rsiMax, dif);
					rsiMin = Math.min(rsiMin, dif);
				}
			}
			// A flat range gets 10000 of height, and the range is then widened to cover at least
			// 200,000..800,000 (20 to 80).
			if (rsiMax <= rsiMin) {
				rsiMax = rsiMin + 10000;
			}
			if (rsiMax < 800000) {
				rsiMax = 800000;
			}
			if (rsiMin > 200000) {
				rsiMin = 200000;
			}
			indicatorLines.clear();
			// Values are truncated to whole scaled units before formatting.
			IndicatorLine l_k1 = new IndicatorLine(Color.BLACK, "RSI(" + rsiPeriorArray[0] + ","+rsiPeriorArray[1]+")  RSI1", PriceFormatter.formatPrice((float) (int) rsiValues[0][crosshairOn ? cursorPos - 1 : selectedIndex], priceDigits, 0));
			IndicatorLine l_d1 = new IndicatorLine(Color.BLUE, "RSI2", PriceFormatter.formatPrice((float) (int) rsiValues[1][crosshairOn ? cursorPos - 1 : selectedIndex], priceDigits, 0));
			indicatorLines.add(l_k1);
			indicatorLines.add(l_d1);
			indicatorLabels.clear();
			indicatorLabels.add(PriceFormatter.formatPrice((float) (int) (rsiMax / 2 + rsiMin / 2), priceDigits, 0));
			break;
		}
	}
	
	/**
	 * Rebuilds all six MA lists from the enabled periods in the settings for the current period.
	 */
	private void updateMaLines(){
		ma1Values.clear();
		ma2Values.clear();
		ma3Values.clear();
		ma4Values.clear();
		ma5Values.clear();
		ma6Values.clear();
		// Each entry is a period in days or bars as text; Integer.parseInt throws on anything
		// else, and entries past the sixth are ignored.
		List<String> list = getOpenItemList();
		if (list != null && list.size() > 0){
			for (int i=0;i<list.size();i++){
				// List position, not period value, decides which color and legend slot a line
				// gets.
				switch (i) {
					case 0:
						ma1Values = IndicatorCalc.calcMa(kLines, Integer.parseInt(list.get(0)), startPos, visibleCount);
						break;
					case 1:
						ma2Values = IndicatorCalc.calcMa(kLines, Integer.parseInt(list.get(1)), startPos, visibleCount);
						break;
					case 2:
						ma3Values = IndicatorCalc.calcMa(kLines, Integer.parseInt(list.get(2)), startPos, visibleCount);
						break;
					case 3:
						ma4Values = IndicatorCalc.calcMa(kLines, Integer.parseInt(list.get(3)), startPos, visibleCount);
						break;
					case 4:
						ma5Values = IndicatorCalc.calcMa(kLines, Integer.parseInt(list.get(4)), startPos, visibleCount);
						break;
					case 5:
						ma6Values = IndicatorCalc.calcMa(kLines, Integer.parseInt(list.get(5)), startPos, visibleCount);
						break;
				}
			}
		}
	}
	
	/**
	 * 绘制十字线
	 * @param canvas
     */
	private void drawCrosshair(Canvas canvas) {
	   	// A new Paint on each draw; the crosshair is only dashed and orange text, so no state is
	   	// kept between frames.
	   	Paint mPaint = new Paint();
	    // Puts the whole view on a software layer from API 11 on, before the dashed line is drawn;
	    // the setting stays for later frames too.
	    if (Build.VERSION.SDK_INT >= 11) {
	        setLayerType(View.LAYER_TYPE_SOFTWARE, mPaint);
	    }

		mPaint.setColor(Color.GRAY);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
		mPaint.setPathEffect(dashEffect);
	    // Same centre formula as updateCursor, so the line passes through the selected candle's
	    // wick.
	    float x1 = hoverIndex * (candleSpan + candleRadius) - candleRadius / 2 + chartLeft;  //选中蜡烛的中心X坐标
		canvas.drawLine(x1, topMargin, x1, timeAxisTop, mPaint);
		//画底部的时间
		KLineInfo currentLine = this.getCurrentKLine();
		// The time tag under the line shows the selected bar's date.
		String currentTitle = DateUtils.formatTime(currentLine.time);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(getResources().getColor(R.color.sub_text_orange));
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(getResources().getDimension(R.dimen.text_coordinate));
		float textWidth = mPaint.measureText(currentTitle);
		// In the right half of a window of at least 10 slots the tag is drawn to the left of the
		// line, keeping it inside the view.
		if (hoverIndex >= visibleKLines.size()/2 && hoverIndex >=10) {
			canvas.drawRoundRect(new RectF(x1 - textWidth - 10, timeAxisTop, x1, timeAxisTop + getTextHeight(mPaint) + 10), 10, 10, mPaint);
			mPaint.setColor(getResources().getColor(R.color.ql_txbj_lable));
			canvas.drawText(currentTitle, x1 - textWidth - 5, timeAxisTop + getTextHeight(mPaint), mPaint);
		}else {
			canvas.drawRoundRect(new RectF(x1, timeAxisTop, x1 + textWidth + 10, timeAxisTop + getTextHeight(mPaint) + 10), 10, 10, mPaint);
			mPaint.setColor(getResources().getColor(R.color.ql_txbj_lable));
			canvas.drawText(currentTitle,  x1 + 5, timeAxisTop + getTextHeight(mPaint), mPaint);
		}

	}

	/**
	 * 绘制蜡烛线
	 * @param canvas
     */
	private void drawCandles(Canvas canvas) {
		// Nothing to draw before the first refreshVisibleData.
		if(visibleKLines.size() == 0)
			return;

	    Paint mPaint = new Paint();
	    mPaint.setAntiAlias(true);
	    mPaint.setStrokeWidth(2);
	    mPaint.setStyle(Paint.Style.FILL);

	    // Visible price range, the divisor for every y coordinate below.
	    int softDiffer = this.maxHigh - this.minLow;

		// On ties the last matching bar wins, so the high/low tag sits on the rightmost extreme.
		int maxHighIndex = 0;//存储最大值对应的K线索引
		int minLowIndex = 0;
		for(int i = 0; i < visibleKLines.size(); i++) {
			if (this.maxHigh == visibleKLines.get(i).high){
				maxHighIndex = i;
			}
			if (this.minLow == visibleKLines.get(i).low){
				minLowIndex = i;
			}
		}
		// Settings are re-read on every frame; isSetingPoint decides whether high and low tags are
		// drawn.
		String settingJson = CacheStore.getInstance(getContext()).getString("k_setingdata");
		settingInfo = new Gson().fromJson(settingJson, KlineSetingInfor.class);
		float rectTop , rectBottom;
		int i = 0;
		for(KLineInfo line: this.visibleKLines) {
			// Open equal to close counts as rising and takes the up color.
			if(line.open <=  line.close) {   //涨
				mPaint.setColor(resources.getColor(R.color.ql_price_up_column));
				// y = topMargin + klineHeight / range * (maxHigh - price). Example: klineHeight
				// 400 and range 200 give 2 px per unit, so a close 50 below maxHigh sits 100 px
				// under topMargin.
				rectTop = topMargin + klineHeight / softDiffer * (this.maxHigh - line.close);
				rectBottom = topMargin + klineHeight / softDiffer * (this.maxHigh - line.open);
			} else {   //跌
				// For a falling bar open is the top of the body and close the bottom.
				mPaint.setColor(resources.getColor(R.color.ql_price_down_column));
				rectTop = topMargin + klineHeight / softDiffer * (this.maxHigh - line.open);
				rectBottom = topMargin + klineHeight / softDiffer * (this.maxHigh - line.close);
			}

				// Candle i spans chartLeft + i * width + (i + 1) * gap to chartLeft + (i + 1) *
				// (width + gap); with width 10 and gap 1, candle 0 covers 1..11 px.
				float rectgleLeft = chartLeft + this.candleRadius * i + ( i + 1) * this.candleSpan;
				float rectgleRight = chartLeft  + this.candleRadius * (i + 1) + ( i + 1) * this.candleSpan;
				// Integer division: a falling bar gets a rectangle when range / (open - close) <=
				// 100, that is a body of about 1% of the range or more, otherwise a flat line. For
				// rising bars open - close is negative, so the quotient is negative and a
				// rectangle is always drawn.
				if ((line.open != line.close) && (softDiffer/(line.open - line.close))<=100){
					canvas.drawRect(rectgleLeft,
									rectTop,
									rectgleRight,
									rectBottom, mPaint); //左上右下，矩形的四个参数
				}else {
					//实体太小时绘制水平线
					canvas.drawLine(rectgleLeft, rectTop, rectgleRight, rectTop, mPaint);
				}
				// The wick runs through the middle of the body from the high to the low.
				float linePositionX = rectgleRight - candleRadius / 2;
				float highY = topMargin + klineHeight / softDiffer * (this.maxHigh - line.high);
				float lowY = topMargin + klineHeight / softDiffer * (this.maxHigh - line.low);

	    		//画从最高价到最低价的影线
				canvas.drawLine(linePositionX,
													highY,
													linePositionX,
													lowY,
													mPaint);
				// Tags point left when the extreme lies in the right half of a window of at least
				// 10 bars, so the text stays on screen.
				if (settingInfo.isSetingPoint.equals("1")){
					if (maxHighIndex == i) {  //最大值在右半边时标签朝左
						if (i >= visibleKLines.size()/2 && visibleKLines.size() >= 10) {
							drawPriceTag(canvas, linePositionX, highY, linePositionX - 40, highY + 10,
									PriceFormatter.formatPrice(visibleKLines.get(maxHighIndex).high, priceDigits, priceDigits), 2);
						}else {
							drawPriceTag(canvas, linePositionX, highY, linePositionX + 40, highY + 10,
									PriceFormatter.formatPrice(visibleKLines.get(maxHighIndex).high, priceDigits, priceDigits), 1);
						}

					}
					if (minLowIndex == i) {  //最小值在右半边时标签朝左
						if (i >= visibleKLines.size()/2 && visibleKLines.size() >= 10) {
							drawPriceTag(canvas, linePositionX, lowY, linePositionX - 40, lowY - 10,
									PriceFormatter.formatPrice(visibleKLines.get(minLowIndex).low, priceDigits, priceDigits), 4);
						}else {
							drawPriceTag(canvas, linePositionX, lowY, linePositionX + 40, lowY - 10,
									PriceFormatter.formatPrice(visibleKLines.get(minLowIndex).low, priceDigits, priceDigits), 3);
						}
					}

				}
				i++;
		}
	}

	/**
	 * 绘制最高最低的标签
	 * @param canvas
	 * @param startx
	 * @param starty
	 * @param endx
	 * @param endy
	 * @param text
	 * @param align 1：右下，2：左下，3：右上，4：左上
	 */
	private void drawPriceTag(Canvas canvas, float startx, float starty, float endx, float endy, String text, int align){
		// Draws a leader line from the price point to (endx, endy), then the text anchored at the
		// line's end.
		Paint mPriceTextPaint = new Paint();
		mPriceTextPaint.setAntiAlias(true);
		mPriceTextPaint.setStrokeWidth(2);
		mPriceTextPaint.setStyle(Paint.Style.FILL);
		mPriceTextPaint.setColor(resources.getColor(R.color.notice_black));     //标注的线的颜色
		// The leader line uses the same Paint before the text size is set.
		canvas.drawLine(startx, starty, endx, endy, mPriceTextPaint);
		// Fixed 30 px text, independent of textSize used elsewhere.
		mPriceTextPaint.setTextSize(30);
		Rect textBounds = new Rect();
		char[] ctext = text.toCharArray();
		// The measured bounds decide the offsets: align 2 and 4 move the text left by its width,
		// align 1 and 2 move it down by its height.
		mPriceTextPaint.getTextBounds(""+text, 0, ctext.length, textBounds);
		float width = textBounds.width();
		float height = textBounds.height();
		if (align == 1) {//横向在坐标的右侧；竖向在坐标的下侧，需要加上文字的高度
			canvas.drawText(text, endx, endy + height, mPriceTextPaint);
		}
		if (align == 2) {  //需要加文字高度；需要减去文字的宽度
			canvas.drawText(text, endx - width , height + endy, mPriceTextPaint);
		}
		if (align == 3) {//直接写坐标即可
			canvas.drawText(text, endx, endy, mPriceTextPaint);
		}
		if (align == 4) {//需要减去文字的宽度
			canvas.drawText(text, endx - width, endy, mPriceTextPaint);
		}
	}

	/**
	 * 绘制价格刻度
     */
	private void drawPriceAxis(Canvas canvas) {
		// Draws only the full seven-label set built by refreshVisibleData.
		if(this.priceLabels == null || this.priceLabels.size() != 7) {
			return;
		}
		Paint mPaint = new Paint();
		mPaint.setTextSize(textSize);
		mPaint.setAntiAlias(true);
		for (int i = 0; i < 7; i++) {
			float tX = chartLeft; //绘制在左侧,与图无缝拼接
			// Label i sits on grid row i, lifted so its centre lines up with the grid line.
			float tY = topMargin + rowHeight * i + getTextHeight(mPaint) / 2 - 6; //数值在刻度中间
			mPaint.setColor(Color.GRAY);
			canvas.drawText(this.priceLabels.get(i), tX, tY, mPaint);
		}
	}
	
	/**
	 * 绘制技术指标刻度
     */
	private void drawIndicatorValues(Canvas canvas) {
		// Labels start one and a half rows below indicatorTop, so the single midpoint label sits
		// mid-panel.
		if(indicatorLabels == null) {
			return;
		}
		Paint mPaint = new Paint();
		mPaint.setTextSize(textSize);
		mPaint.setAntiAlias(true);
		for (int i = 0; i < indicatorLabels.size(); i++) {
			float tX = chartLeft; //绘制在左侧,与图无缝拼接
			float tY = indicatorTop + rowHeight * (i + 1) + rowHeight /2 + getTextHeight(mPaint) / 2 - 6; //数值在刻度中间
			mPaint.setColor(Color.GRAY);
			canvas.drawText(indicatorLabels.get(i), tX, tY, mPaint);
		}
	}

	/**
	 * 绘制均线的文本信息
     */
	private void drawMaLabels(Canvas canvas) {
		// Lays out up to three labels on one line, or on two lines of three when four or more
		// periods are enabled; it returns at the first empty list.
		if(ma1Values == null || ma1Values.size() == 0 || getOpenItemList().size() == 0) {
			return;
		}
		Paint mPaint = new Paint();
		mPaint.setColor(resources.getColor(R.color.ql_kline_1));
		mPaint.setTextSize(textSize);
		mPaint.setAntiAlias(true);
		// Fewer than four periods fit on one line centred in the top margin.
		if (getOpenItemList().size() < 4) {
			float tX = chartLeft + labelPadding;
			float tY = (topMargin - getTextHeight(mPaint)) / 2 + textSize;//只有一行显示时的位置
			String maStr = "";
			if (kLines.size() >= Integer.parseInt(getOpenItemList().get(0))) {
				// Without a crosshair the last entry (rightmost visible bar) is shown; with one,
				// entry hoverIndex - 1, the bar under the line. A series shorter than the period
				// shows "--".
				maStr = "MA" + getOpenItemList().get(0) + ": " + PriceFormatter.formatPrice(ma1Values.get((!crosshairOn ? ma1Values.size() : hoverIndex) - 1).MA, priceDigits, priceDigits);
			} else {
				maStr = "MA" + getOpenItemList().get(0) + ": --";
			}
			canvas.drawText(maStr, tX, tY, mPaint);
			if (ma2Values == null || ma2Values.size() == 0 || getOpenItemList().size() < 2) {
				return;
			}
			mPaint.setColor(resources.getColor(R.color.ql_kline_2));
			String maStr2 = "";
			if (kLines.size() >= Integer.parseInt(getOpenItemList().get(1))) {
				maStr2 = "MA" + getOpenItemList().get(1) + ": " + PriceFormatter.formatPrice(ma2Values.get((!crosshairOn ? ma2Values.size() : hoverIndex) - 1).MA, priceDigits, priceDigits);
			} else {
				maStr2 = "MA" + getOpenItemList().get(1) + ": --";
			}
			// Each label starts after the widths of the earlier ones plus 10 px per gap.
			canvas.drawText(maStr2, chartLeft + 1 + labelPadding + getTextWidth(mPaint, maStr) + 10, tY, mPaint);
			if (ma3Values == null || ma3Values.size() == 0 || getOpenItemList().size() < 3) {
				return;
			}
			mPaint.setColor(resources.getColor(R.color.ql_kline_3));
			String maStr3 = "";
			if (kLines.size() >= Integer.parseInt(getOpenItemList().get(2))) {
				maStr3 = "MA" + getOpenItemList().get(2) + ": " + PriceFormatter.formatPrice(ma3Values.get((!crosshairOn ? ma3Values.size() : hoverIndex) - 1).MA, priceDigits, priceDigits);
			} else {
				maStr3 = "MA" + getOpenItemList().get(2) + ": --";
			}
			canvas.drawText(maStr3, chartLeft + 1 + labelPadding + getTextWidth(mPaint, maStr) + getTextWidth(mPaint, maStr2) + 20, tY, mPaint);
		}else {
			float tX = chartLeft + labelPadding;
			// With two lines the first is raised and the second, at 895, sits one text height
			// lower.
			float tY = (topMargin - getTextHeight(mPaint)) / 2 + 5;//两行显示时第一行的位置
			String maStr = "";
			if (kLines.size() >= Integer.parseInt(getOpenItemList().get(0))){
				maStr = "MA" + getOpenItemList().get(0) + ": " + PriceFormatter.formatPrice(ma1Values.get((!crosshairOn ? ma1Values.size() : hoverIndex) - 1).MA, priceDigits, priceDigits);
			}else {
				maStr = "MA" + getOpenItemList().get(0) + ": --";
			}
	
			canvas.drawText(maStr, tX, tY, mPaint);
			if(ma2Values == null || ma2Values.size() == 0 || getOpenItemList().size() < 2) {
				return;
			}
			mPaint.setColor(resources.getColor(R.color.ql_kline_2));
			String maStr2 = "";
			if (kLines.size() >= Integer.parseInt(getOpenItemList().get(1))) {
				maStr2 = "MA" + getOpenItemList().get(1) + ": " + PriceFormatter.formatPrice(ma2Values.get((!crosshairOn ? ma2Values.size() : hoverIndex) - 1).MA, priceDigits, priceDigits);
			}else {
				maStr2 = "MA" + getOpenItemList().get(1) + ": --";
			}
			canvas.drawText(maStr2, chartLeft + 1 + labelPadding + getTextWidth(mPaint, maStr) + 10, tY, mPaint);
			if(ma3Values == null || ma3Values.size() == 0 || getOpenItemList().size() < 3) {
				return;
			}
			mPaint.setColor(resources.getColor(R.color.ql_kline_3));
			String maStr3 = "";
			if (kLines.size() >= Integer.parseInt(getOpenItemList().get(2))){
				maStr3 = "MA" + getOpenItemList().get(2) + ": " + PriceFormatter.formatPrice(ma3Values.get((!crosshairOn ? ma3Values.size() : hoverIndex) - 1).MA, priceDigits, priceDigits);
			}else {
				maStr3 = "MA" + getOpenItemList().get(2) + ": --";
			}
	
			canvas.drawText(maStr3, chartLeft + 1 + labelPadding + getTextWidth(mPaint, maStr) + getTextWidth(mPaint, maStr2) + 20, tY, mPaint);
			
			tY = (topMargin - getTextHeight(mPaint)) / 2 + getTextHeight(mPaint) + 5;//第二行的位置
			// Labels four to six repeat the same layout on the second line.
			if(ma4Values == null || ma4Values.size() == 0 || getOpenItemList().size() < 4) {
				return;
			}
			mPaint.setColor(resources.getColor(R.color.ql_kline_4));
			tX = chartLeft + labelPadding;
			String maStr4 = "";
			if (kLines.size() >= Integer.parseInt(getOpenItemList().get(3))){
				maStr4 = "MA" + getOpenItemList().get(3) + ": " + PriceFormatter.formatPrice(ma4Values.get((!crosshairOn ? ma4Values.size() : hoverIndex) - 1).MA, priceDigits, priceDigits);
			}else {
				maStr4 = "MA" + getOpenItemList().get(3) + ": --";
			}
	
			canvas.drawText(maStr4, tX, tY, mPaint);
			if(ma5Values == null || ma5Values.size() == 0 || getOpenItemList().size() < 5) {
				return;
			}
			mPaint.setColor(resources.getColor(R.color.ql_kline_5));
			String maStr5 = "";
			if (kLines.size() >= Integer.parseInt(getOpenItemList().get(4))){
				maStr5 = "MA" + getOpenItemList().get(4) + ": " + PriceFormatter.formatPrice(ma5Values.get((!crosshairOn ? ma5Values.size() : hoverIndex) - 1).MA, priceDigits, priceDigits);
			}else {
				maStr5 = "MA" + getOpenItemList().get(4) + ": --";
			}
			canvas.drawText(maStr5, chartLeft + 1 + labelPadding + getTextWidth(mPaint, maStr4) + 10, tY, mPaint);
			if(ma6Values == null || ma6Values.size() == 0 || getOpenItemList().size() < 6) {
				return;
			}
			mPaint.setColor(resources.getColor(R.color.ql_kline_6));
			String maStr6 ="";
			if (kLines.size() >= Integer.parseInt(getOpenItemList().get(5))){
				maStr6 = "MA" + getOpenItemList().get(5) + ": " + PriceFormatter.formatPrice(ma6Values.get((!crosshairOn ? ma6Values.size() : hoverIndex) - 1).MA, priceDigits, priceDigits);
			}else {
				maStr6 = "MA" + getOpenItemList().get(5) + ": --";
			}
			canvas.drawText(maStr6, chartLeft + 1 + labelPadding + getTextWidth(mPaint, maStr4) + getTextWidth(mPaint, maStr5) + 20, tY, mPaint);
		}

	}
	
	/**
	 * Writes the first and last visible dates on the time axis, then the indicator legend in the
	 * title strip.
	 */
	private void drawIndicatorLegend(final Canvas canvas) {
		// Empty until computeIndicator has run, which also guarantees visibleKLines is not empty
		// here.
		if(indicatorLines == null || indicatorLines.size() == 0) {
			return;
		}
		Paint mPaint = new Paint();
		mPaint.setTextSize(textSize);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.GRAY);
		float tX = chartLeft;
		float tY = timeAxisTop + getTextHeight(mPaint) + 2;//调整时间轴的文字位置
		canvas.drawText(DateUtils.formatTime(this.visibleKLines.get(0).time), tX, tY, mPaint);
		String text2 = DateUtils.formatTime(this.visibleKLines.get(this.visibleKLines.size() - 1).time);
		float txW = mPaint.measureText(text2);
		// The right date is right-aligned against the chart's right margin.
		float tX2 = viewWidth - rightMargin - txW;
		canvas.drawText(text2.trim(), tX2, tY, mPaint);

		tX = chartLeft + 1 + labelPadding;
		for(int i = 0; i < indicatorLines.size(); i++) {
			mPaint.setColor(indicatorLines.get(i).color);
			// Spacing grows with the index: 10 px before the second entry and 20 px before the
			// third.
			tX += i * 10;
			float baseline =(float) (timeAxisTop + ((titleHeight + getTextHeight(mPaint) * 1.5) / 2));
			canvas.drawText(indicatorLines.get(i).label + ":" + indicatorLines.get(i).value, tX, baseline + 2, mPaint);//加2 微调指标文字显示位置
			tX += getTextWidth(mPaint, indicatorLines.get(i).label + ":" + indicatorLines.get(i).value);
		}
	}
	/**
	 * One legend entry; computeIndicator builds new ones on each run.
	 */
	class IndicatorLine {
		public int color;
		public String label;
		public String value;
		
		public IndicatorLine(int color, String label, String value) {
			this.color = color;
			this.label = label;
			this.value = value;
		}
	}
	/**
	 * Chooses the enabled MA periods for the current setting period; an unlisted period gives an
	 * empty list, so no MA lines or labels are drawn.
	 */
	private List<String> getOpenItemList(){
		settingInfo = getKlineSetingInfor();
		List<String> openItemList = new ArrayList<>();
		// Keys are the setting period codes; each case picks the field named for that period.
		switch (settingInfo.period){
			case 1:
				openItemList = settingInfo.openItemListDay;
				break;
			case 12:
				openItemList = settingInfo.openItemListYear;
				break;
			case 2:
				openItemList = settingInfo.openItemListWeek;
				break;
			case 3:
				openItemList = settingInfo.openItemListMonth;
				break;
			case 4:
				openItemList = settingInfo.openItemList5Minute;
				break;
			case 5:
				openItemList = settingInfo.openItemList60Minute;
				break;
			case 6:
				openItemList = settingInfo.openItemList15Minute;
				break;
			case 7:
				openItemList = settingInfo.openItemList30Minute;
				break;
		}
		return openItemList;
	}
	/**
	 * Connects one MA list into a single path in the given color, scaled to the same price range
	 * as the candles.
	 */
	private void drawMaLine(Canvas canvas , List<KLineMA> values, int defaultColor) {
		  if(values == null || values.size() == 0) {
				return;
			  }
		    float x, y;
		    Paint mPaint = new Paint();
		    mPaint.setPathEffect(new CornerPathEffect(2));
	        mPaint.setAntiAlias(true);
	        mPaint.setStyle(Paint.Style.STROKE);
	        mPaint.setStrokeWidth(2);
	        mPaint.setColor(defaultColor);
	        Path mPath = new Path();
		 	int num = 0;
			boolean isMoveTo = true;
			// Same vertical scale as drawCandles, so MA points sit on the candles' price levels.
			int softDiffer = this.maxHigh - this.minLow;
			
			for(KLineMA item: values) {
				num++;
			    	// Entry num (one-based) is placed at the centre of candle slot num - 1,
			    	// matching the wick x in drawCandles.
			    	x = chartLeft + this.candleRadius * num + this.candleSpan * num - this.candleRadius / 2;
			    	y = topMargin + klineHeight / softDiffer * (this.maxHigh - item.MA);
				// Hidden points and points outside the visible price range are skipped without
				// breaking the path, so the line joins across the gap.
				if(!item.isShow || item.MA < minLow || item.MA > maxHigh) { // 均线值显示范围只限于MIN-MAX之间
					continue;
				}
				// The path starts at the first drawable point, not necessarily the first entry.
				if(isMoveTo) {
					mPath.moveTo(x, y);
					isMoveTo = false;
				} else {
		    		mPath.lineTo(x, y);
		    	}
			}
			canvas.drawPath(mPath, mPaint);
		  }

	/**
	 * Parses the cached settings afresh on every call.
	 */
	private KlineSetingInfor getKlineSetingInfor(){
		String settingJson = CacheStore.getInstance(getContext()).getString("k_setingdata");
		return new Gson().fromJson(settingJson, KlineSetingInfor.class);
	}

	/**
	 * 获取当前展示的合约信息
	 * @return
     */
	public ZxStockInfo getCurStockInfo() {
		// Reads the current instrument from spUtils; null when nothing is stored, which
		// requestKLineData dereferences directly.
		String hyInfoJson = app.spUtils.getString("hyinfo");
		if(TextUtils.isEmpty(hyInfoJson)) {
			return null;
		}

		return new Gson().fromJson(hyInfoJson, ZxStockInfo.class);
	}

	/**
	 * 获取当前选中的KLine数据
     * @return
     */
	public KLineInfo getCurrentKLine() {
		// Returns null on empty data; otherwise raises cursorPos to at least 1 and returns that
		// one-based bar.
		if(kLines.size() < 1) {
			return null;
		}
		if (cursorPos < 1) {
			cursorPos = 1;
		}
		return kLines.get(cursorPos - 1);
	}

	/**
	 * 设置K线数据，按设置合成周期后刷新界面
	 * @param result K线数据的JSON
	 */
	public void setKLineData(String result, QuanXiList quanXiList) {
		// A null result or an empty bar list leaves the current chart as it is.
		KLineData kLineData = new Gson().fromJson(result, KLineData.class);
		if (kLineData == null || kLineData.mKLineInfos.size() == 0){
			return;
		}

		// The JSON is parsed again for allKLines and kLines, so the two lists hold separate
		// KLineInfo objects and aggregating kLines does not alter the raw series.
		allKLines = new Gson().fromJson(result, KLineData.class).mKLineInfos;
		KLineData linedata = new KLineData();
		linedata.mKLineInfos = allKLines;
		// The raw series is cached so later code can find it under "k_linedata".
		CacheStore.getInstance(getContext()).putString("k_linedata", new Gson().toJson(linedata));
		kLines = new Gson().fromJson(result, KLineData.class).mKLineInfos;
		// The newest bar becomes the default selection; refreshVisibleData recomputes it for the
		// window.
		selectedIndex = kLines.size() - 1;
		settingInfo = getKlineSetingInfor();
		// periodPositon 5, 6 and 7 fold the raw bars into weekly, monthly and longer bars; the
		// JSON round trip yields fresh objects.
		if (settingInfo.periodPositon == 5) {
			kLines = parseKLineData(toWeeklyData(kLines)).mKLineInfos;
		}else if (settingInfo.periodPositon ==6) {
			kLines = parseKLineData(toMonthlyData(kLines)).mKLineInfos;
		} else if (settingInfo.periodPositon == 7) {
			kLines = parseKLineData(toLongerPeriodData(kLines)).mKLineInfos;
		}
		refreshVisibleData();
	}

	/**
	 * 滑动后再请求其他日期的K线数据
     */
	private void requestKLineData() {
		// Set first, so a second release cannot start a parallel request while this one is being
		// built.
		requesting = true;
		ZxStockInfo stockInfo = getCurStockInfo();
		KLineBean kBean = new KLineBean();
		kBean.code = stockInfo.zqdm;
		kBean.market = stockInfo.market;
		settingInfo = getKlineSetingInfor();
		// Period 12 sends no request, and requesting stays set.
		if (settingInfo.period == 12) {
			return;
		}
		// Periods 2 and 3 ask for period-1 bars, 600 or 900 of them; every other period asks for
		// 900 bars of its own period.
		if (settingInfo.period == 2 || settingInfo.period == 3) {
			if (settingInfo.period == 2) {
				kBean.num = 600;
			}else if (settingInfo.period == 3) {
				kBean.num = 900;
			}
			kBean.period = 1;
		}
		else {
			kBean.period = (byte) settingInfo.period;
			kBean.num = 900;
		}
		try {
			// The earliest cached raw bar's date, moved by DateUtils.shiftDate(1, ...), becomes
			// lastdate; it must parse as an int.
			String timeline1 = DateUtils.toDateString(allKLines.get(0).time);
			Logger.debug("时间1", "时间1:"+timeline1);
			String time  = DateUtils.shiftDate(1, timeline1);
			Logger.debug("时间2", "时间2:"+time);
			kBean.lastdate =  Integer.parseInt(time);
			// The handler is created lazily, before the request is sent, so the reply and the
			// later 111 message have somewhere to go.
			if (handler == null){
				initHandler();
			}
			// Routes quote replies for mHqNet1 to this view's handler, which forwards them to
			// handleResult.
			app.mHqNet1.setHandler(handler);
			HqRequests.requestKLine(app.mHqNet1,kBean);
		} catch (Exception e) {
			// Any failure while building or sending releases the request flag so the next release
			// can try again.
			e.printStackTrace();
			requesting = false;
		}
	}

	/**
	 * 将请求到的历史数据合并到已有数据之前
	 */
	public void mergeHistoryData(String jsonResult) {
		// Runs on the worker thread started by handleResult; kLines[0] is the oldest bar currently
		// on screen.
		KLineInfo curBeforeK = kLines.get(0);
		List<KLineInfo> allKBefor = new ArrayList<>();
		allKBefor.addAll(new Gson().fromJson(jsonResult, KLineData.class).mKLineInfos);
		settingInfo = getKlineSetingInfor();
		// For periods 2, 3 and 12, raw bars from allKLines up to and including the one whose time
		// equals kLines[0] are appended after the reply; with no match only allKLines[0] is added.
		if (settingInfo.period == 2 || settingInfo.period == 3 || settingInfo.period == 12) {
			//合成周期的数据需要带上缓存中当前第一根K线及其之前的日线数据，找不到时只带第一条
			int index = 0;
			for (int i = 0;i<allKLines.size();i++){
				KLineInfo curK = allKLines.get(i);
				if (curBeforeK.time == curK.time){
					index = i;
					break;
				}
			}
			for (int j=0;j<=index;j++){
				Logger.debug("数据mTotalKLinesOfBefor", "数据mTotalKLinesOfBefor:" + new Gson().toJson(allKLines));
				allKBefor.add(allKLines.get(j));
			}
		}
		// Reply bars plus any appended raw bars, round-tripped through JSON into fresh objects.
		List<KLineInfo> allKLineTemp = parseKLineData(toJsonString(allKBefor)).mKLineInfos;
		// The oldest aggregated bar is dropped and rebuilt from the history, because the period it
		// covers may continue into the new data.
		if (settingInfo.periodPositon == 5 || settingInfo.periodPositon == 6 || settingInfo.periodPositon == 7){
			//去掉当前第一根合成K线，与历史数据重新合成
			List<KLineInfo> needAddDataInfos = parseKLineData(toJsonString(kLines)).mKLineInfos;
			needAddDataInfos.remove(0);
			List<KLineInfo> needMergeInfos;
			// Example for case 5: history weeks W1..W3 plus the current bars minus their first
			// week, folded again so the boundary week is rebuilt from all its days.
			switch (settingInfo.periodPositon){
				case 5:
					needMergeInfos = parseKLineData(toWeeklyData(allKLineTemp)).mKLineInfos;
					needMergeInfos.addAll(needAddDataInfos);
					kLines = parseKLineData(toWeeklyData(needMergeInfos)).mKLineInfos;
					break;
				case 6:
					needMergeInfos = parseKLineData(toMonthlyData(allKLineTemp)).mKLineInfos;
					needMergeInfos.addAll(needAddDataInfos);
					kLines = parseKLineData(toMonthlyData(needMergeInfos)).mKLineInfos;
					break;
			}
		}
		else {
			// Other periods simply prepend the history to the bars on screen.
			allKLineTemp.addAll(kLines);
			kLines = parseKLineData(toJsonString(allKLineTemp)).mKLineInfos;
		}
		// The raw cache becomes reply + previous raw bars, so the next request starts from the new
		// earliest date.
		KLineData allKLineData = new Gson().fromJson(jsonResult, KLineData.class);
		allKLineData.mKLineInfos.addAll(allKLines);
		allKLines = parseKLineData(new Gson().toJson(allKLineData)).mKLineInfos;
		//更新缓存的数据
		KLineData linedata = new KLineData();
		linedata.mKLineInfos = allKLines;
		CacheStore.getInstance(getContext()).putString("k_linedata", new Gson().toJson(linedata));
		// The refresh is sent through the handler so refreshVisibleData runs on the handler's
		// thread.
		handler.sendEmptyMessage(111); //通知刷新界面
	}

	/**
	 * 移动视图
	 * @param dis 移动的距离
     */
	private void scrollBy(float dis) {
			// Moves exactly one bar per call whatever the distance; positive means older bars,
			// capped so the window never starts before index 0.
			if(dis >= 0) {
				Logger.log("moveNum:" + moveNum + " total len:"+ kLines.size() + " show len:" + visibleCount);
				if((moveNum ) < (kLines.size() - visibleCount)){
					moveNum += 1;
				}
			} else {
				// At the newest position a leftward drag does nothing.
				if(moveNum <= 0) {
					return;
				}
				moveNum -= 1;
			}

		// Recomputes window, scale and selection after each step.
		if(moveNum >= 0) { // 有移动
			refreshVisibleData();
		}

	}

	/**
	 * 按月合并K线
	 */
	private String toMonthlyData(List<KLineInfo> list) {
		// Groups consecutive bars that fall in the same month as the group's first bar, then
		// merges each group into one bar.
		List<List<KLineInfo>> groups = new ArrayList<>();
		int size = list.size();
		// Setting i to j - 1 makes the loop's i++ start the next group at j; at the last element i
		// jumps to the end. Example: Jan 3, Jan 4, Feb 1 give [Jan 3, Jan 4] and [Feb 1].
		for (int i = 0; i < size; i++) {
			KLineInfo first = list.get(i);
			List<KLineInfo> group = new ArrayList<>();
			group.add(first);
			for (int j = i + 1; j < size; j++) {
				KLineInfo next = list.get(j);
				// Times are compared as decimal strings of the time field; the input must be in
				// time order, since each bar is checked only against its group's first bar.
				if (!DateUtils.isSameMonth(String.valueOf(first.time), String.valueOf(next.time))) {
					i = j - 1;
					break;
				}
				group.add(next);
				if (j == size - 1) {
					i = j;
					break;
				}
			}
			groups.add(group);
		}
		Logger.debug("月线数据", "月线数据：" + new Gson().toJson(groups));
		// Returned as JSON so callers can parse it back into fresh objects.
		return toJsonString(mergeGroups(groups));
	}

	/**
	 * 按周合并K线
	 */
	private String toWeeklyData(List<KLineInfo> list) {
		// Same grouping as toMonthlyData, splitting on DateUtils.isSameWeek.
		List<List<KLineInfo>> groups = new ArrayList<>();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			KLineInfo first = list.get(i);
			List<KLineInfo> group = new ArrayList<>();
			group.add(first);
			for (int j = i + 1; j < size; j++) {
				KLineInfo next = list.get(j);
				if (!DateUtils.isSameWeek(String.valueOf(first.time), String.valueOf(next.time))) {
					i = j - 1;
					break;
				}
				group.add(next);
				if (j == size - 1) {
					i = j;
					break;
				}
			}
			groups.add(group);
		}
		Logger.debug("周线数据", "周线数据：" + new Gson().toJson(groups));
		return toJsonString(mergeGroups(groups));
	}

	/**
	 * 按更长的周期合并K线
	 */
	private String toLongerPeriodData(List<KLineInfo> list) {
		// Same grouping as toMonthlyData, splitting on DateUtils.isSameLongerPeriod.
		List<List<KLineInfo>> groups = new ArrayList<>();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			KLineInfo first = list.get(i);
			List<KLineInfo> group = new ArrayList<>();
			group.add(first);
			for (int j = i + 1; j < size; j++) {
				KLineInfo next = list.get(j);
				if (!DateUtils.isSameLongerPeriod(String.valueOf(first.time), String.valueOf(next.time))) {
					i = j - 1;
					break;
				}
				group.add(next);
				if (j == size - 1) {
					i = j;
					break;
				}
			}
			groups.add(group);
		}
		return toJsonString(mergeGroups(groups));
	}

	/**
	 * 把每组K线合成一根：开盘取第一根，收盘、时间、结算价取最后一根，量额累加
	 */
	private List<KLineInfo> mergeGroups(List<List<KLineInfo>> groups) {
		// Example: bars (open 10, high 12, low 9, close 11, volume 100) and (11, 13, 10, 12, 50)
		// merge into (10, 13, 9, 12, 150) with the second bar's time.
		List<KLineInfo> result = new ArrayList<>();
		for (List<KLineInfo> group : groups) {
			// Each group holds at least one bar, since the grouping always adds the first.
			KLineInfo first = group.get(0);
			KLineInfo last = group.get(group.size() - 1);
			int high = first.high;
			int low = first.low;
			long volume = 0L;
			long amount = 0L;
			long ccl = 0L;
			long volumeS = 0L;
			for (KLineInfo item : group) {
				high = Math.max(high, item.high);
				low = Math.min(low, item.low);
				volume += item.volume;
				volumeS += item.volume_s;
				ccl += item.ccl;
				amount += item.amount;
			}
			KLineInfo merged = new KLineInfo();
			merged.open = first.open;
			merged.close = last.close;
			merged.high = high;
			merged.low = low;
			merged.time = last.time;
			merged.volume = volume;
			merged.volume_s = volumeS;
			merged.ccl = ccl;
			merged.jsj = last.jsj;
			merged.amount = amount;
			result.add(merged);
		}
		// yesterday is the previous merged close; the first merged bar uses its own close.
		for (int i = 0; i < result.size(); i++) {
			if (i >= 1) {
				result.get(i).yesterday = result.get(i - 1).close;
			} else {
				result.get(i).yesterday = result.get(i).close;
			}
		}
		return result;
	}


	/**
	 * Fills the shared kLineData holder and serializes it; parsing the result gives copies of the
	 * bars.
	 */
	public String toJsonString(List<KLineInfo> mKLineList) {
		kLineData.mKLineInfos = mKLineList;
		return new Gson().toJson(kLineData);
	}


	public KLineData parseKLineData(String jsonString) {
		// Null or empty input yields a new empty KLineData instead of a Gson parse.
		if(jsonString == null || jsonString.isEmpty()) {
			return new KLineData();
		}
		Gson gson = new Gson();
		return gson.fromJson(jsonString, KLineData.class);
	}

	/**
	 * Draws the lower panel for indicatorType, scaled between the minValue and maxValue (or rsiMin
	 * and rsiMax) from computeIndicator.
	 */
	private void drawIndicatorChart(Canvas canvas) {
		if(this.visibleKLines.size() == 0) {
			return;
		}
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);

		float valueDiff = this.maxValue - this.minValue;  //指标数值区间
        // Pixels per indicator unit, used by the volume and KDJ branches.
        float scale = indicatorHeight/valueDiff;
        float startX, startY, stopX, stopY;
        
		switch (indicatorType) {
		// Volume bars span the same x range as their candles, from the value's height down to the
		// panel bottom.
		case 0: // 成交量
			mPaint.setStrokeWidth(2);
	        mPaint.setStyle(Paint.Style.FILL);
	        
	        int num = 0;
			for(KLineInfo item: this.visibleKLines) {
				if(item.open <=  item.close) {
					mPaint.setColor(resources.getColor(R.color.ql_price_up_column));
				} else {
					mPaint.setColor(resources.getColor(R.color.ql_price_down_column));
				}
				
				// Example: maxValue 8000, panel 160 px high (scale 0.02), volume 2000 gives a bar
				// top 120 px below indicatorTop.
				startY = indicatorTop + (maxValue - item.volume_s) * scale;
				startX = chartLeft + this.candleRadius * num + this.candleSpan * (num + 1);
				num++;
				stopX = chartLeft + this.candleRadius * num + this.candleSpan * num;
				stopY = indicatorBottom;

				canvas.drawRect(startX, startY, stopX, stopY, mPaint);
			}
			
			break;
		// MACD maps y = bottom - round((value - min) * height / range). Example: min -20, max 60,
		// height 160, DIF 20 gives bottom - 80.
		case 1: // MACD
			float dif_x = chartLeft + (this.candleRadius + this.candleSpan) * 0 + this.candleRadius/2;
			float dif_y = indicatorBottom - (int) ((difValues[this.startPos + 0] - minValue) * KLineBgView.indicatorHeight / valueDiff + 0.5);
			// y of the zero axis; the histogram bars start from it.
			stopY = KLineBgView.indicatorBottom - (int) ((0 - minValue) * KLineBgView.indicatorHeight / valueDiff + 0.5);
			Path difPath = new Path();
			// The dashed zero line is drawn only when it falls strictly inside the panel.
			if(stopY > KLineBgView.indicatorTop && stopY < KLineBgView.indicatorBottom) { // 零轴在区域内时画虚线
				mPaint.setAntiAlias(false);
				mPaint.setColor(Color.GRAY);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setPathEffect(new DashPathEffect( new float[] {4,4,4,4},0 )); //实线宽度长度，间隔宽度长度
				difPath.moveTo(chartLeft, stopY);
				difPath.lineTo(chartLeft + chartWidth, stopY);
				canvas.drawPath(difPath, mPaint);
			}

			//DIF线
			Path mPath0 = new Path();
			mPaint.setAntiAlias(true);
			mPath0.moveTo(dif_x, dif_y);
			// Steps one slot per bar, reading DIF from startPos onwards.
			for(int i=1; i<this.visibleCount-0; i++) {
				dif_x += this.candleRadius + this.candleSpan;
				dif_y = KLineBgView.indicatorBottom - (int) ((difValues[this.startPos + 0 + i] - minValue) * KLineBgView.indicatorHeight / valueDiff + 0.5);
				mPath0.lineTo(dif_x, dif_y);
			}
			mPaint.setColor(Color.BLUE);
			mPaint.setPathEffect(new CornerPathEffect(3));
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2);
			canvas.drawPath(mPath0, mPaint);

			//DEA线
	        float dea_x = chartLeft + (this.candleRadius + this.candleSpan) * 0 + this.candleRadius/2;
			float dea_y = indicatorBottom - (int) ((deaValues[this.startPos + 0] - minValue) * KLineBgView.indicatorHeight / valueDiff + 0.5);
			Path mPath1 = new Path();
			mPath1.moveTo(dea_x, dea_y);
			for(int i=1; i<this.visibleCount-0; i++) {
				dea_x += this.candleRadius + this.candleSpan;
				dea_y = indicatorBottom - (int) ((deaValues[this.startPos + 0 + i] - minValue) * KLineBgView.indicatorHeight / valueDiff + 0.5);
				mPath1.lineTo(dea_x, dea_y);
			}
			mPaint.setColor(Color.MAGENTA);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2);
			canvas.drawPath(mPath1, mPaint);

			//柱状线
			mPaint.setAntiAlias(false);
			float bar_x = chartLeft + (this.candleRadius + this.candleSpan) * 0 + this.candleRadius/2;
			float bar_y;
			for(int i=0; i<this.visibleCount-0; i++) {
				// Histogram value 2 * (DIF - DEA), up color above zero and down color otherwise,
				// drawn as a vertical line from the zero axis.
				float difference = (difValues[this.startPos + 0 + i] - deaValues[this.startPos + 0 + i]) * 2;
				bar_y = indicatorBottom - (int) ((difference - minValue) * KLineBgView.indicatorHeight / valueDiff + 0.5);
				if(difference > 0) {
					mPaint.setColor(resources.getColor(R.color.ql_price_up_column));
				} else {
					mPaint.setColor(resources.getColor(R.color.ql_price_down_column));
				}
				mPaint.setStrokeWidth(2);
				canvas.drawLine(bar_x, stopY, bar_x, bar_y, mPaint);
				bar_x += this.candleRadius + this.candleSpan;
			}
			break;
		// K, D and J use the shared scale, each from its own series starting at startPos.
		case 2: // KDJ
			// K
			mPaint.setAntiAlias(true);
			mPaint.setStrokeWidth(2);
			float k_x = chartLeft;
			float k_y = indicatorBottom - (int) ((kValues[this.startPos + 0] - minValue) * scale + 0.5);
			Path k_path = new Path();
			k_path.moveTo(k_x, k_y);
			
			for(int i=1; i<this.visibleCount; i++) {
				k_x += this.candleRadius + this.candleSpan;
				k_y = indicatorBottom - (int) ((kValues[this.startPos + i] - minValue) * scale + 0.5);
				k_path.lineTo(k_x, k_y);
			}
			mPaint.setColor(Color.BLACK);
			mPaint.setStrokeWidth(2);
			mPaint.setPathEffect(new CornerPathEffect(3));
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(k_path, mPaint);
			
			// D
			float d_x = chartLeft + candleRadius / 2;
			float d_y = indicatorBottom - (int) ((dValues[this.startPos + 0] - minValue) * scale + 0.5);
			Path d_path = new Path();
			d_path.moveTo(d_x, d_y);
			for(int i=1; i<this.visibleCount; i++) {
				d_x += this.candleRadius + this.candleSpan;
				d_y = indicatorBottom - 1 - (int) ((dValues[this.startPos + 0 + i] - minValue) * scale + 0.5);//D线向上偏移一个像素
				d_path.lineTo(d_x, d_y);
			}
		
			mPaint.setColor(Color.BLUE);
			mPaint.setStrokeWidth(2);
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(d_path, mPaint);
			// J
			float j_x = chartLeft + candleRadius / 2;
			float j_y = indicatorBottom - (int) ((jValues[this.startPos + 0] - minValue) * scale + 0.5);
			Path j_path = new Path();
			j_path.moveTo(j_x, j_y);
			for(int i=1; i<this.visibleCount; i++) {
				j_x += this.candleRadius + this.candleSpan;
				j_y = indicatorBottom - (int) ((jValues[this.startPos + 0 + i] - minValue) * scale + 0.5);
				j_path.lineTo(j_x, j_y);
			}
			mPaint.setColor(Color.MAGENTA);
			mPaint.setStrokeWidth(2);
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(j_path, mPaint);
			
			break;
		// Two RSI lines in blue and magenta, scaled between rsiMin and rsiMax.
		case 3: // RSI
			int[] colorArray = new int[] {Color.BLUE, Color.MAGENTA};
			for (int index = 0; index < colorArray.length; index++) {
				float x4 = chartLeft + this.candleRadius/2;
				Path mPath = new Path();
				boolean isFirst = true;
				for(int i=0; i<this.visibleCount; i++) {
					float y4 = KLineBgView.indicatorBottom - (int)((rsiValues[index][this.startPos + i] - rsiMin) * KLineBgView.indicatorHeight / (rsiMax -rsiMin) + 0.5);
					// Points whose y falls outside the panel are skipped; the path joins the next
					// point inside.
					if(y4 >= KLineBgView.indicatorTop && y4 <= KLineBgView.indicatorBottom) {  //只绘制在指标区域内的点
						if(isFirst) {
							mPath.moveTo(x4, y4);
							isFirst = false;
						} else {
							mPath.lineTo(x4, y4);
						}
					}
					
					x4 += this.candleRadius + this.candleSpan;
				}
				mPaint.setAntiAlias(true);
				mPaint.setColor(colorArray[index]);
				mPaint.setPathEffect(new CornerPathEffect(3));
		        mPaint.setStrokeWidth(2);
		        mPaint.setStyle(Paint.Style.STROKE);
		        canvas.drawPath(mPath, mPaint);
			}
			break;
		default:
			break;
		}
		
	}

	/**
	 * Created once; the cast requires the view's context to be a BaseActivity.
	 */
	protected  void initHandler(){
		if (handler == null){
			handler = new ActivityHandler(((BaseActivity) getContext())) {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Messages arriving after the view has lost its context are dropped.
					if (KLineView.this.getContext() == null) return;
					switch (msg.what) {
						// -100 closes the loading dialog and shows the error text.
						case -100:
							KLineView.this.dismissLoading();
							KLineView.this.showMessage((String) msg.obj);
							break;
						case 102:
							KLineView.this.dismissLoading();
							// Replies with arg1 232 or 26 close the loading dialog silently; arg1
							// 4 returns before handleResult.
							if (msg.arg1 == 232 || msg.arg1 == 26) {
								break;
							}
							if (msg.arg1 == 4) {
								return;
							}
							if (msg.obj instanceof String){
								String error = (String)msg.obj;
								// An error text is shown unless it is empty or contains either of
								// the two listed phrases.
								if (!TextUtils.isEmpty(error) && !error.contains("结果集没有记录") && !((String) msg.obj).contains("接收委托服务器应答数据超时")){
									KLineView.this.showMessage(error);
								}
							}
							break;
						// 106 and 107 show nothing.
						case 106:
							// 错误信息不提示
							((String) msg.obj).contains("接收委托服务器应答数据超时");
							break;
						case 107:
							// 错误信息不提示
							((String) msg.obj).contains("接收委托服务器应答数据超时");
							break;
					}
					// Every message that reaches this point also goes through handleResult, which
					// acts only on what 100 and 111.
					KLineView.this.handleResult(msg);
					// HqMessage objects with arg1 243 are passed on with the hosting activity.
					if (msg.arg1 == 243) {
						if (msg.obj != null && msg.obj instanceof HqMessage) {
							HqMessageDispatcher.getInstance().dispatch((Activity) KLineView.this.getContext(), (HqMessage)msg.obj);
						}
					}
				}
			};
		}
	}

	/**
	 * Filters K-line replies before merging and handles the refresh that mergeHistoryData sends.
	 */
	public void handleResult(Message msg) {
		Logger.info(TAG, "what:"+msg.what+ " arg1:"+msg.arg1);
		switch (msg.what) {
			case 100: { //K线数据
				if(msg.arg1 == Packet.FN_KLINE) {

					if (msg.obj instanceof KLineData) {
						KLineData klineData = (KLineData) msg.obj;

						// Only replies with pagerId 99 are merged; others leave requesting
						// unchanged.
						if (klineData.pagerId != 99) {
							return; // 只处理99的数据
						}
						// An empty reply ends the request without a redraw.
						if (klineData != null && klineData.mKLineInfos != null && klineData.mKLineInfos.size() != 0) {
						} else {
							// 未返回数据，不用刷新
							requesting = false;
							return;
						}
						// Serialized on this thread and passed to mergeHistoryData, which parses
						// it again.
						final String json = new Gson().toJson(klineData);
						//已包含在缓存中的数据不再合并
						for (int index = 0; index < allKLines.size(); index++) {
							// If any reply bar has the same time as any cached raw bar, the whole
							// reply is dropped, so data already held is never merged twice.
							for (int i = 0; i < klineData.mKLineInfos.size(); i++) {
								if (klineData.mKLineInfos.get(i) != null && klineData.mKLineInfos.get(i).time == allKLines.get(index).time) {
									requesting = false;
									return;
								}
							}
						}
						// Merging runs off the handler's thread; it reports back with message 111.
						new Thread() {
							@Override
							public void run() {
								mergeHistoryData(json);
							}
						}.start();
					}
				}
				break;
			}
			// Redraws with the merged bars, then allows the next history request.
			case 111: { //刷新界面
				refreshVisibleData();
				requesting = false;
				break;
			}
		}
	}

	public void showMessage(String msg) {

		// Empty messages show no dialog.
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		showDialog(msg, "" , true);
	}

	/**
	 * Both cancel and dismiss are called, and any exception is only logged, so closing twice is
	 * harmless.
	 */
	public void dismissLoading() {
		try {
			if (loadingDialog != null) {
				loadingDialog.cancel();
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only one dialog is shown at a time: an open one is closed and the static field replaced.
	 */
	public void showDialog(String msg, String title, boolean isHtml){
		try {
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.cancel();
					dialog.dismiss();
					dialog = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The dialog has no title text when called from showMessage; failures while creating
			// or showing it are only logged.
			dialog = new DialogUtils(getContext(), msg, title, null, isHtml);
			dialog.show();
			// Both buttons simply close the dialog.
			dialog.setonClick(new IClickCallBack() {
				@Override
				public void onClickOk() {
					dialog.dismiss();
				}

				@Override
				public void onClickCancel() {
					dialog.dismiss();
				}
			});
		} catch(Exception e) {
			Logger.error(TAG, "DialogShow--->"+e.toString() );
		}
	}
}
