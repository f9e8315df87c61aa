package com.braveto.sugartrend.utils;

import android.content.Context;

/**
 * Reads the user ids that the login flow stores with PrefUtils. Both are "" until a user has
 * signed in.
 */
public class UserInformationUtils {

    public static String getUserIDOrig(Context context) {
        return PrefUtils.getString(context, "User_Info_UserId_Helo", "");
    }

    public static String getUserIDLocal(Context context) {
        return PrefUtils.getString(context, "User_Info_UserId", "");
    }
}
