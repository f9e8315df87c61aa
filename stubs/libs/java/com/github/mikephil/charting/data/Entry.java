// Stand-in for MPAndroidChart's Entry: only what SugarTrend calls.
package com.github.mikephil.charting.data;

/**
 * One point of a chart: x (the report uses the time as hours.minutes) and y (the value).
 */
public class Entry {

    private float x;
    private float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    @Override
    public String toString() {
        return "Entry x: " + x + " y: " + y;
    }
}
