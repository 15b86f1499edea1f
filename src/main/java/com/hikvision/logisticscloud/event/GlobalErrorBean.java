/*
 * Event carrying an int error code; BaseCall posts one on HTTP 401.
 */
package com.hikvision.logisticscloud.event;

public class GlobalErrorBean {
    int Error;

    public int getError() {
        return Error;
    }

    public void setError(int error) {
        Error = error;
    }
}
