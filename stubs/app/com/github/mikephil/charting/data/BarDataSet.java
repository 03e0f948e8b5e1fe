package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's bar data set: entries in one colour. The stand-in chart neither
 * highlights nor caches anything, so those calls change nothing.
 */
public class BarDataSet {
    private final List<BarEntry> mValues;
    private int mColor = 0xFF8CEAFF;

    public BarDataSet(List<BarEntry> values, String label) {
        mValues = values;
    }

    public List<BarEntry> getValues() {
        return mValues;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setHighlightEnabled(boolean enabled) {
    }

    public void notifyDataSetChanged() {
    }
}
