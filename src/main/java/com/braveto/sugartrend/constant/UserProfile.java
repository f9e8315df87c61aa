package com.braveto.sugartrend.constant;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson reply of getUserProfile. The list stays null when the JSON has no "data" key.
 */
public class UserProfile {

    @Expose
    @SerializedName("data")
    private List<ProfileDetails> data = null;

    public List<ProfileDetails> getData() {
        return data;
    }
}
