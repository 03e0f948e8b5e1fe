package com.github.mikephil.charting.components;

import android.graphics.Typeface;

/** Stand-in for MPAndroidChart's description: a text drawn at a position in chart pixels. */
public class Description {
    /**
     * Empty by default here, while MPAndroidChart's Description starts as "Description Label".
     */
    private String mText = "";
    private Typeface mTypeface = Typeface.DEFAULT;
    private float mX, mY;

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    public void setPosition(float x, float y) {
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
