// Stand-in for MPAndroidChart's XAxis: only what SugarTrend calls.
package com.github.mikephil.charting.components;

/**
 * The horizontal axis of a LineChart; its labels are drawn along the bottom.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    /** Ignored: the labels are always drawn along the bottom. */
    public void setPosition(XAxisPosition position) {
    }
}
