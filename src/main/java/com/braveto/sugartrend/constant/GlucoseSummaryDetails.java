package com.braveto.sugartrend.constant;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The "data" of GlucoseReportSummary: the readings of the requested range and their lowest and
 * highest value. The values are null when the keys are absent.
 */
public class GlucoseSummaryDetails {

    @Expose
    @SerializedName("resultdata")
    private List<Resultdatum> resultdata = null;
    @Expose
    @SerializedName("minValue")
    private Double minValue;
    @Expose
    @SerializedName("maxValue")
    private Double maxValue;

    public List<Resultdatum> getResultdata() {
        return resultdata;
    }

    public Double getMinValue() {
        return minValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }
}
