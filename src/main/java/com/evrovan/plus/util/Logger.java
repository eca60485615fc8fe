/*
 * Thin static pass-through to android.util.Log with no level filtering of its own; each method
 * maps to one Log level.
 */
package com.evrovan.plus.util;

import android.util.Log;

/**
 * SogouPlus内部日志输出
 */
public class Logger {

    private Logger() {
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable t) {
        // Passing the Throwable makes Log print its stack trace along with the message.
        Log.e(tag, msg, t);
    }
}
