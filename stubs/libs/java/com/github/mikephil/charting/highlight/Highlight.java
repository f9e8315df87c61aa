// Stand-in for MPAndroidChart's Highlight: only what SugarTrend calls.
package com.github.mikephil.charting.highlight;

/**
 * The selected point of a chart: the index of its data set.
 */
public class Highlight {

    private final int dataSetIndex;

    public Highlight(int dataSetIndex) {
        this.dataSetIndex = dataSetIndex;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
