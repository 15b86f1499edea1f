/*
 * Holds a response's code, message and error description behind getters only. The code is an
 * Integer, so it can be null.
 */
package com.hikvision.ym.analytics.data.res;

/**
 * For: 响应实体基类 (code 0 is success).
 */
public class BaseResponse {
    private Integer code;
    private String message;
    private String errDesc;

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getErrDesc() {
        return errDesc;
    }
}
