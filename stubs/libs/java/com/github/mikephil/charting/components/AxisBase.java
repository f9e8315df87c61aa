// Stand-in for MPAndroidChart's AxisBase: only what SugarTrend calls.
package com.github.mikephil.charting.components;

/**
 * An axis: its range (set by the app, or taken from the data), its label values and what of it is drawn.
 */
public abstract class AxisBase extends ComponentBase {

    private static final int LABEL_COUNT = 5;

    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean customMinimum;
    private boolean customMaximum;
    private float axisMinimum;
    private float axisMaximum;
    private float[] labels = new float[0];

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setAxisMinimum(float min) {
        customMinimum = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customMaximum = true;
        axisMaximum = max;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** The values labelled on this axis, evenly spread from its minimum to its maximum. */
    public float[] getLabels() {
        return labels;
    }

    /**
     * Takes the range of the data for the ends the app did not set, widens an empty range by one on
     * each side, and spreads the labels over it.
     */
    public void calculate(float dataMin, float dataMax) {
        if (!customMinimum) {
            axisMinimum = dataMin;
        }
        if (!customMaximum) {
            axisMaximum = dataMax;
        }
        if (axisMaximum <= axisMinimum) {
            if (!customMinimum) {
                axisMinimum -= 1f;
            }
            if (!customMaximum || axisMaximum <= axisMinimum) {
                axisMaximum = axisMinimum + 2f;
            }
        }
        labels = new float[LABEL_COUNT];
        float step = (axisMaximum - axisMinimum) / (LABEL_COUNT - 1);
        for (int i = 0; i < LABEL_COUNT; i++) {
            labels[i] = axisMinimum + i * step;
        }
    }

    /** A label's text: whole numbers without decimals, others with at most two. */
    public String getFormattedLabel(float value) {
        if (value == Math.round(value)) {
            return String.valueOf(Math.round(value));
        }
        return String.valueOf(Math.round(value * 100f) / 100f);
    }
}
