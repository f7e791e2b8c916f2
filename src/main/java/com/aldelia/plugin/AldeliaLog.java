/*
 * A thin static front over android.util.Log. The d, i and e variants run String.format only when
 * arguments are given, and trace logs an event name with its JSON text at info level.
 */
package com.aldelia.plugin;

import android.util.Log;

public final class AldeliaLog {

    private AldeliaLog() {
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    public static void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void trace(String tag, String event, String json) {
        Log.i(tag, "trace " + event + ":" + json);
    }

    private static String format(String format, Object[] args) {
        // With no arguments the text is logged as it is, so a lone message with a percent sign
        // can't throw; for example, d(tag, "100%") logs 100%.
        return args.length == 0 ? format : String.format(format, args);
    }
}
