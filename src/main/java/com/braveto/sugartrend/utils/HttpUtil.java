package com.braveto.sugartrend.utils;

import java.net.InetSocketAddress;
import java.net.URI;

/**
 * The server address setting, the address of the reachability check and the PHP endpoint URL
 * built on the login base.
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
     * The address a reachability check connects to: the given one, or the server setting's host and
     * port when that is set.
     */
    public static InetSocketAddress getReachabilityAddress(String host, int port) {
        if (getServerBase() == null) {
            return new InetSocketAddress(host, port);
        }
        URI base = URI.create(getServerBase());
        return new InetSocketAddress(base.getHost(), base.getPort());
    }

    /**
     * The login base with the (encrypted) action name decrypted into the query string.
     */
    public static String getPHPUrlWithAction(String action) {
        return HttpCommonUtil.getLoginUrl() + "?action=" + EncryDecryHelper.getInstance().decrypt(action);
    }
}
