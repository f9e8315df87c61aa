package com.braveto.sugartrend.utils;

/**
 * The server address setting and the PHP endpoint URL built on the login base.
 */
public class HttpUtil {

    /**
     * The Java system property "sugartrend.server" (a base URL such as "http://127.0.0.1:8181/").
     * When set, every server URL of the app starts with it; null when unset.
     */
    public static String getServerBase() {
        return System.getProperty("sugartrend.server");
    }

    /**
     * The login base with the (encrypted) action name decrypted into the query string.
     */
    public static String getPHPUrlWithAction(String action) {
        return HttpCommonUtil.getLoginUrl() + "?action=" + EncryDecryHelper.getInstance().decrypt(action);
    }
}
