package com.braveto.sugartrend.utils;

import android.content.Context;

/**
 * Centred toasts in the app's own toast layout (see PopToast).
 */
public class UIToastUtil {

    public static void setToast(Context context, String text) {
        PopToast.popShortToast(context, text);
    }

    public static void setMRLongToast(Context context, String text) {
        PopToast.popMyreportLongToast(context, text);
    }
}
