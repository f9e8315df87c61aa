// Stand-in for MPAndroidChart's Legend: only what SugarTrend calls.
package com.github.mikephil.charting.components;

/**
 * The chart's legend; SugarTrend only switches it off, and the stand-in draws none.
 */
public class Legend extends ComponentBase {
}
