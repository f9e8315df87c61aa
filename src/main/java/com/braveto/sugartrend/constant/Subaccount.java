package com.braveto.sugartrend.constant;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One sub-account of SubAccountList. Every value is kept as text; a JSON number such as an age of
 * 7 becomes "7". sonidhelo is the sub-account's own user id.
 */
public class Subaccount {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("surname")
    private String surname;
    @Expose
    @SerializedName("dateborn")
    private String dateborn;
    @Expose
    @SerializedName("age")
    private String age;
    @Expose
    @SerializedName("nickname")
    private String nickname;
    @Expose
    @SerializedName("gender")
    private String gender;
    @Expose
    @SerializedName("sonidhelo")
    private String sonidhelo;

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getDateborn() {
        return dateborn;
    }

    public String getAge() {
        return age;
    }

    public String getNickname() {
        return nickname;
    }

    public String getGender() {
        return gender;
    }

    public String getSonidhelo() {
        return sonidhelo;
    }
}
