package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for MPAndroidChart's bar data: data sets and a bar width. Values are never drawn. */
public class BarData {
    private final List<BarDataSet> mDataSets = new ArrayList<>();
    private float mBarWidth = 0.85f;

    public void addDataSet(BarDataSet set) {
        mDataSets.add(set);
    }

    public List<BarDataSet> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public void setBarWidth(float width) {
        mBarWidth = width;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    /**
     * Ignored here, while MPAndroidChart passes both settings on to every data set.
     */
    public void setValueTypeface(Typeface typeface) {
    }

    public void setDrawValues(boolean enabled) {
    }
}
