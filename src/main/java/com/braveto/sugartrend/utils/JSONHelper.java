package com.braveto.sugartrend.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lenient JSON parsing: text that does not parse gives an empty object or array.
 */
public class JSONHelper {

    public static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * The value under key as text, or "" when it is absent or the object is null.
     */
    public static String getString(JSONObject jsonObject, String key) {
        if (jsonObject == null) {
            return "";
        }
        return jsonObject.optString(key, "");
    }

    public static JSONArray getJsonArray(String text) {
        try {
            return new JSONArray(text);
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
