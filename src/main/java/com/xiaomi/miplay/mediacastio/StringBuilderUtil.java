/*
 * Returns a new StringBuilder already holding str, ready for chained appends.
 */
package com.xiaomi.miplay.mediacastio;

public final class StringBuilderUtil {

    public static StringBuilder newBuilder(String str) {
        return new StringBuilder().append(str);
    }

}
