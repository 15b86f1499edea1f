/*
 * Request body for anonymous reporting: a client code, one environment block and a list of events,
 * built from the nested body types of the other two requests.
 */
package com.hikvision.ym.analytics.data.req;

import java.util.List;

/**
 * For: 匿名事件
 */
public class AnonEventInfoReq extends BaseRequest {
    private String clientCode;
    /**
     * Single field for the whole request, so every event in dataList is sent with this one
     * environment.
     */
    private EnvInfoBindReq.EnvReqBody envInfo;
    private List<EventInfoReq.EventBody> dataList;

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public EnvInfoBindReq.EnvReqBody getEnvInfo() {
        return envInfo;
    }

    public void setEnvInfo(EnvInfoBindReq.EnvReqBody envInfo) {
        this.envInfo = envInfo;
    }

    public List<EventInfoReq.EventBody> getDataList() {
        return dataList;
    }

    public void setDataList(List<EventInfoReq.EventBody> dataList) {
        this.dataList = dataList;
    }
}
