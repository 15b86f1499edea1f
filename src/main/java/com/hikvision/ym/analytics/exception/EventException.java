/*
 * Unchecked exception that pairs a message with an integer code, taken from an EventErrorCode or
 * given directly with an optional cause; the producers pass it to failure callbacks.
 */
package com.hikvision.ym.analytics.exception;

import com.hikvision.ym.analytics.cst.EventErrorCode;

public class EventException extends RuntimeException {

    private int code;

    public EventException(EventErrorCode eventErrorCode) {
        super(eventErrorCode.getMsg());
        this.code = eventErrorCode.getCode();
    }

    public EventException(int code, String message) {
        super(message);
        this.code = code;
    }

    public EventException(int code, String message, Throwable t) {
        super(message, t);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Lets a caller replace the code after construction without changing the message.
     */
    public void setCode(int code) {
        this.code = code;
    }
}
