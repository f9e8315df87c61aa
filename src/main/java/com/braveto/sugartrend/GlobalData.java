package com.braveto.sugartrend;

/**
 * State shared between screens for the life of the process.
 */
public class GlobalData {

    /**
     * True while the meter is connected; ScanBLE keeps it up to date.
     */
    public static boolean status_Connected = false;
    public static boolean isMain = false;
    public static boolean isMainFragment = false;
    public static boolean isFriendMainPage = false;

    /**
     * The email or the phone number the user typed at registration; one of the two is "".
     */
    public static String INTIAL_EMAIL = "";
    public static String INTIAL_PHONE = "";

    /**
     * Date data cached for the signed-in user; cleared at logout.
     */
    public static String GlobalData_datedata;
}
