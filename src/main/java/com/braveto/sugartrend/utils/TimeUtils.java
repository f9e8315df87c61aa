package com.braveto.sugartrend.utils;

import java.util.TimeZone;

/**
 * The time zone values sent in request headers, in milliseconds.
 */
public class TimeUtils {

    /**
     * Raw offset plus DST savings, e.g. "7200000" for UTC+1 with a one-hour DST.
     */
    public static String offSetTimeZone() {
        TimeZone timeZone = TimeZone.getDefault();
        return (timeZone.getDSTSavings() + timeZone.getRawOffset()) + "";
    }

    public static String offSetSummerTimeZone() {
        return TimeZone.getDefault().getDSTSavings() + "";
    }
}
