package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.mszq.sjqqb.R;

/**
 * Base of the K-line chart: the layout of its panels and the background grid.
 * From the top: the MA legend (topMargin), the price panel of six grid rows (klineRect), the time
 * labels and indicator legend (titleHeight, from timeAxisTop), the indicator panel of three rows.
 */
public class KLineBgView extends View {

    /** The indicator panel; one chart is shown at a time. */
    public static float indicatorTop, indicatorBottom, indicatorHeight;

    public float viewWidth;
    public float chartLeft;
    public float chartWidth;
    public float rightMargin;
    public float topMargin;
    public float klineHeight;
    public float rowHeight;
    public float timeAxisTop;
    public float titleHeight;
    public float textSize;
    public float labelPadding;
    public Rect klineRect = new Rect();
    public PathEffect dashEffect = new DashPathEffect(new float[] {8, 4}, 0);
    /** Where the host shows its read-out of the selected bar: top and height of the price panel. */
    public float popupY;
    public float popupHeight;

    private final Paint gridPaint = new Paint();

    public KLineBgView(Context context) {
        this(context, null);
    }

    public KLineBgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KLineBgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textSize = getResources().getDimension(R.dimen.text_coordinate);
        labelPadding = textSize / 2;
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStyle(Paint.Style.STROKE);
        // Until the first layout the chart takes the screen's width and half its height.
        layoutChart(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutChart(w, h);
    }

    private void layoutChart(int w, int h) {
        viewWidth = w;
        chartLeft = 2;
        rightMargin = 2;
        chartWidth = viewWidth - chartLeft - rightMargin;
        topMargin = textSize * 3;
        titleHeight = textSize * 3;
        rowHeight = Math.max(1, (h - topMargin - titleHeight - 2) / 9);
        klineHeight = rowHeight * 6;
        timeAxisTop = topMargin + klineHeight;
        indicatorTop = timeAxisTop + titleHeight;
        indicatorHeight = rowHeight * 3;
        indicatorBottom = indicatorTop + indicatorHeight;
        klineRect.set((int) chartLeft, (int) topMargin, (int) (chartLeft + chartWidth), (int) timeAxisTop);
        popupY = topMargin;
        popupHeight = klineHeight;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float right = chartLeft + chartWidth;
        for (int i = 0; i <= 6; i++) {
            float y = topMargin + rowHeight * i;
            canvas.drawLine(chartLeft, y, right, y, gridPaint);
        }
        canvas.drawLine(chartLeft, topMargin, chartLeft, timeAxisTop, gridPaint);
        canvas.drawLine(right, topMargin, right, timeAxisTop, gridPaint);
        canvas.drawRect(chartLeft, indicatorTop, right, indicatorBottom, gridPaint);
    }

    public float getTextHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    public float getTextWidth(Paint paint, String text) {
        return paint.measureText(text);
    }
}
