package com.braveto.sugartrend.constant;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson reply of getAppUpdate: the newest build first. The list stays null when "data" is absent.
 */
public class ApkUpdate {

    @Expose
    @SerializedName("data")
    private List<ApkUpdateData> data = null;

    public List<ApkUpdateData> getData() {
        return data;
    }
}
