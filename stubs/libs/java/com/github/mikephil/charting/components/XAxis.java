// Stand-in for MPAndroidChart's XAxis: only what SugarTrend calls.
package com.github.mikephil.charting.components;

/**
 * The horizontal axis of a LineChart; its labels are drawn along the bottom.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
