package com.braveto.sugartrend.constant;

/**
 * One line "name;code" of assets/PrefissIntern.txt, e.g. "Italy;0039". The spinner shows the name.
 */
public class CountrySpinnerItem {

    private String name;
    private String code;

    public CountrySpinnerItem(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    /**
     * The dialling prefix with "00" in front, e.g. "0039"; "-1" for the hint row.
     */
    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
