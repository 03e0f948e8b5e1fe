/*
 * Unlike MPAndroidChart's BarChart, this one draws no axes, axis labels, legend or value texts,
 * and setVisibleYRange and setDrawGridBackground do nothing; only the left axis limits scale the
 * bars.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Stand-in for MPAndroidChart's BarChart: draws each bar scaled between the left axis minimum and
 * maximum, an optional border and the description text. No grid background is drawn.
 */
public class BarChart extends View {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData mData;
    private Description mDescription;
    private boolean mDrawBorders = false;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setVisibleYRange(float minYRange, float maxYRange, YAxis.AxisDependency axis) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setData(BarData data) {
        mData = data;
    }

    public BarData getData() {
        return mData;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float w = getWidth(), h = getHeight();
        final float yMin = mAxisLeft.getAxisMinimum(), yRange = mAxisLeft.getAxisMaximum() - yMin;
        mPaint.setStyle(Paint.Style.FILL);
        if (mData != null && yRange > 0) {
            // The x range spans every bar with half a bar width on each side.
            final float half = mData.getBarWidth() / 2;
            float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE;
            for (BarDataSet set : mData.getDataSets())
                for (BarEntry e : set.getValues()) {
                    xMin = Math.min(xMin, e.getX() - half);
                    xMax = Math.max(xMax, e.getX() + half);
                }
            for (BarDataSet set : mData.getDataSets()) {
                mPaint.setColor(set.getColor());
                for (BarEntry e : set.getValues()) {
                    float y = Math.max(0f, Math.min(1f, (e.getY() - yMin) / yRange));
                    canvas.drawRect((e.getX() - half - xMin) / (xMax - xMin) * w, h - y * h,
                            (e.getX() + half - xMin) / (xMax - xMin) * w, h, mPaint);
                }
            }
        }
        mPaint.setColor(Color.BLACK);
        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(0, 0, w - 1, h - 1, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
        }
        if (mDescription != null) {
            mPaint.setTypeface(mDescription.getTypeface());
            // The text is always 12sp and centred on the position here, while MPAndroidChart's
            // Description has a settable size and right-aligns its text by default.
            mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mDescription.getText(), mDescription.getX(), mDescription.getY(), mPaint);
        }
    }
}
