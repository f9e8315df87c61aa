// Stand-in for MPAndroidChart's OnChartValueSelectedListener: only what SugarTrend calls.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * A chart's selection listener. SugarTrend implements it but sets it on no chart, so nothing calls it.
 */
public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
