package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's axis base: only the range is kept. The stand-in chart draws no
 * axis lines, labels or grid lines, so those switches change nothing.
 */
public abstract class AxisBase {
    private float mAxisMinimum = 0f;
    private float mAxisMaximum = 100f;

    public void setEnabled(boolean enabled) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawLabels(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }

    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mAxisMaximum = max;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }
}
