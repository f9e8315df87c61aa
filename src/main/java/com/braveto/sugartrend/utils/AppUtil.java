package com.braveto.sugartrend.utils;

import android.content.Context;

public class AppUtil {

    /**
     * Density-independent pixels to pixels, rounded: 12 dp is 36 px at density 3.
     */
    public static int dptopxl(int dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
