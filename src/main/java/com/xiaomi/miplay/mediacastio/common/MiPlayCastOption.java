/*
 * Supplies the fixed package name of the cast service app and a pure text check for dotted IPv4
 * addresses.
 */
package com.xiaomi.miplay.mediacastio.common;

public class MiPlayCastOption {
    private static final String CAST_SERVICE_PACKAGE = "com.xiaomi.miplay.cast";

    /**
     * Package of the cast service app that the client and server bind.
     */
    public static String getCastServicePackageName() {
        return CAST_SERVICE_PACKAGE;
    }

    /**
     * True for a dotted IPv4 address such as "127.0.0.1".
     */
    public static boolean isValidIpAddress(String ip) {
        return ip != null && ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }
}
