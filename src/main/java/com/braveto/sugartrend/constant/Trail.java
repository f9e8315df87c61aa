package com.braveto.sugartrend.constant;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A trial period of SubscriptionDetails. Its end is a Unix time in seconds, null when absent.
 */
public class Trail {

    @Expose
    @SerializedName("end_date")
    private Integer endDate;

    public Integer getEndDate() {
        return endDate;
    }
}
