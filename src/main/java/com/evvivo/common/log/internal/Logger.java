/*
 * Static wrapper over android.util.Log that passes tag, message and, for the three-argument error,
 * the throwable straight through. It does no level filtering or formatting of its own.
 */
package com.evvivo.common.log.internal;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
