// Stand-in for MPAndroidChart's Description: only what SugarTrend calls.
package com.github.mikephil.charting.components;

/**
 * A text LineChart draws in its lower right corner when enabled and not empty.
 */
public class Description extends ComponentBase {

    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
