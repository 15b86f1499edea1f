// Part of the stand-in for the YM toolkit's logger: YMLogger's settings, set fluently. Defaults:
// VERBOSE, tag "YMLogger", no caller lines. sortLog is kept but has no effect here.
package com.hikvision.ym.toolkit.app.logger;

public class LogConfig {
    LogLevel logLevel = LogLevel.VERBOSE;
    String tag = "YMLogger";
    boolean sortLog;
    int methodCount;

    public LogConfig logLevel(LogLevel logLevel) {
        this.logLevel = logLevel != null ? logLevel : LogLevel.VERBOSE;
        return this;
    }

    public LogConfig tag(String tag) {
        this.tag = tag != null && !tag.isEmpty() ? tag : "YMLogger";
        return this;
    }

    public LogConfig sortLog(boolean sortLog) {
        this.sortLog = sortLog;
        return this;
    }

    /** How many calling methods to append to each line; 0 for none. */
    public LogConfig methodCount(int methodCount) {
        this.methodCount = Math.max(0, methodCount);
        return this;
    }
}
