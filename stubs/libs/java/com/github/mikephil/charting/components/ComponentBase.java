// Stand-in for MPAndroidChart's ComponentBase: only what SugarTrend calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * What every part of a chart (axis, description, legend) has: whether it is shown and its text colour.
 */
public abstract class ComponentBase {

    private boolean enabled = true;
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
