/*
 * Fixed analytics failure codes 1001 to 1006, each paired with an English message read through
 * getCode and getMsg.
 */
package com.hikvision.ym.analytics.cst;

/**
 * 错误码: the code and message that EventException carries to EventCallback.onFailure.
 */
public enum EventErrorCode {
    /**
     * Codes 1001 and 1002 are the two checks for the named tracker; 1003 and 1004 are the same two
     * checks for the anonymous one.
     */
    UNINITIALIZED_SUCCESSFULLY(1001, "Event analytics is not initialized"),
    EVENT_TRACKER_NOT_ENABLE(1002, "Event tracker is not enabled"),
    ANON_UNINITIALIZED_SUCCESSFULLY(1003, "Anonymous event analytics is not initialized"),
    ANON_EVENT_TRACKER_NOT_ENABLE(1004, "Anonymous event tracker is not enabled"),
    UNABLE_TO_CONNECT_TO_THE_NETWORK(1005, "Unable to connect to the network"),
    BUSINESSTOKEN_IS_NULL(1006, "Business token is null or invalid");

    private final int code;
    private final String msg;

    EventErrorCode(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
