// Stand-in for the YM toolkit's YMLogger: writes through android.util.Log with the tag and lowest
// level of the LogConfig given to init (before init: VERBOSE, "YMLogger"). The *Tag methods and the
// two-argument e log under "<configured tag>-<tag>".
package com.hikvision.ym.toolkit.app.logger;

import android.util.Log;

public final class YMLogger {
    private static volatile LogLevel level = LogLevel.VERBOSE;
    private static volatile String tag = "YMLogger";
    private static volatile int methodCount;

    private YMLogger() {
    }

    /** Takes the config's values at the time of the call. */
    public static void init(LogConfig config) {
        if (config == null) {
            config = new LogConfig();
        }
        level = config.logLevel;
        tag = config.tag;
        methodCount = config.methodCount;
    }

    public static void d(String message) {
        log(LogLevel.DEBUG, tag, message);
    }

    public static void e(String message) {
        log(LogLevel.ERROR, tag, message);
    }

    public static void e(String subTag, String message) {
        eTag(subTag, message);
    }

    public static void dTag(String subTag, String message) {
        log(LogLevel.DEBUG, tag + "-" + subTag, message);
    }

    public static void eTag(String subTag, String message) {
        log(LogLevel.ERROR, tag + "-" + subTag, message);
    }

    private static void log(LogLevel at, String logTag, String message) {
        if (at.priority < level.priority) {
            return;
        }
        String text = String.valueOf(message);
        int count = methodCount;
        if (count > 0) {
            text += callers(count);
        }
        Log.println(at.priority, logTag, text);
    }

    /** " (at a.B.c:12 < ...)" for up to count frames outside this class. */
    private static String callers(int count) {
        StringBuilder out = new StringBuilder();
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (frame.getClassName().equals(YMLogger.class.getName())) {
                continue;
            }
            out.append(out.length() == 0 ? " (at " : " < ")
                    .append(frame.getClassName()).append('.').append(frame.getMethodName())
                    .append(':').append(frame.getLineNumber());
            if (--count == 0) {
                break;
            }
        }
        return out.length() == 0 ? "" : out.append(')').toString();
    }
}
