/*
 * Forwards to android.util.Log, with overloads that build the message with String.format.
 */
package com.xiaomi.dist.utils;

/**
 * Logging of the dist library over android.util.Log, with String.format messages.
 */
public final class Log {
    private Log() {
    }

    /**
     * The format is always run through String.format, even if no arguments are given, so a literal
     * percent sign must be written as %%.
     */
    public static void v(String tag, String format, Object... args) {
        android.util.Log.v(tag, String.format(format, args));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    /**
     * String.format runs before android.util.Log decides whether to print, so the formatting cost
     * is paid even when debug output is off.
     */
    public static void d(String tag, String format, Object... args) {
        android.util.Log.d(tag, String.format(format, args));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    /**
     * The throwable comes before the format here, unlike the plain e overload, so the varargs
     * cannot absorb it.
     */
    public static void e(String tag, Throwable tr, String format, Object... args) {
        android.util.Log.e(tag, String.format(format, args), tr);
    }
}
