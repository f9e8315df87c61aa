// Stand-in for MPAndroidChart's YAxis: only what SugarTrend calls.
package com.github.mikephil.charting.components;

/**
 * A vertical axis of a LineChart (left or right); a disabled one draws neither labels nor grid lines.
 */
public class YAxis extends AxisBase {
}
