package com.github.mikephil.charting.data;

/** Stand-in for MPAndroidChart's bar entry: one bar at x with height y. */
public class BarEntry {
    private final float mX, mY;

    public BarEntry(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
