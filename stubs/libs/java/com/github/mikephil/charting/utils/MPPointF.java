// Stand-in for MPAndroidChart's MPPointF: only what SugarTrend calls.
package com.github.mikephil.charting.utils;

/**
 * A point in pixels; a MarkerView gives its drawing offset as one.
 */
public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
