// Part of the stand-in for the YM toolkit's logger: the lowest level YMLogger writes; NONE writes
// nothing.
package com.hikvision.ym.toolkit.app.logger;

import android.util.Log;

public enum LogLevel {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
    NONE(Integer.MAX_VALUE);

    final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }
}
