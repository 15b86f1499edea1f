package com.hikvision.logisticscloud.http;

/**
 * Gson body of the backend's answers; code "0" means success (BaseCall).
 */
public class BaseResObj {
    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
