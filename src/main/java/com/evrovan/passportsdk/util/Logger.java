/*
 * Logs to Logcat with a "PassportSDK." tag prefix, and mirrors each entry to the SogouPlus logger
 * when an application context was found. A message is written only if logLevel is at or below that
 * method's level, so the default INFO drops d() calls and setLogLevel(3) turns them on. The three
 * constants equal android.util.Log's DEBUG, INFO and ERROR values.
 */
package com.evrovan.passportsdk.util;

import android.content.Context;
import android.util.Log;

import com.evrovan.plus.SogouPlus;

public class Logger {
    private final static int DEBUG = 3;
    private final static int INFO = 4;
    private final static int ERROR = 6;
    private static int logLevel = INFO;

    private Logger() {
    }

    /**
     * Resolved once, when the class loads. If ContextUtil returns null at that moment, mirroring
     * stays off for the life of the class.
     */
    private static volatile Context appContext = ContextUtil.getAppContext();

    public static void d(String tag, String content) {
        if (logLevel <= DEBUG) {
            String newTag = buildTag(tag);
            Log.d(newTag, content);
            if (appContext != null) {
                SogouPlus.d(appContext, newTag, content);
            }
        }
    }

    public static void i(String tag, String content) {
        if (logLevel <= INFO) {
            String newTag = buildTag(tag);
            Log.i(newTag, content);
            if (appContext != null) {
                SogouPlus.i(appContext, newTag, content);
            }
        }
    }

    public static void e(String tag, String content) {
        if (logLevel <= ERROR) {
            String newTag = buildTag(tag);
            Log.e(newTag, content);
            if (appContext != null) {
                SogouPlus.e(appContext, newTag, content);
            }
        }
    }

    /**
     * Accepts any int without checks. For example, 7 silences all three methods, since ERROR is 6.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    private static String buildTag(String tag) {
        return "PassportSDK." + tag;
    }
}
