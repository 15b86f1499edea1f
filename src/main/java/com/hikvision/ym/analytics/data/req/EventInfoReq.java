/*
 * Request body for named event reports: a list of EventBody entries, each with a log class, an
 * event type, a record time and an occurrence time as longs, and a string map of business data.
 */
package com.hikvision.ym.analytics.data.req;

import java.util.List;
import java.util.Map;

/**
 * For: 上报数据
 */
public class EventInfoReq extends BaseRequest {

    private List<EventBody> dataList;

    public List<EventBody> getDataList() {
        return dataList;
    }

    public void setDataList(List<EventBody> dataList) {
        this.dataList = dataList;
    }

    /**
     * Static so it can be built without an outer request and reused by AnonEventInfoReq; rt and et
     * stay 0 and the other fields null until their setters run.
     */
    public static class EventBody {

        /**
         * log class 日志类
         */
        private String lc;
        /**
         * event type 事件类型
         */
        private String ety;
        /**
         * record time 记录时间
         */
        private long rt;

        /**
         * event time 事件实际发生时间
         */
        private long et;
        /**
         * biz 业务数据
         */
        private Map<String, String> biz;

        public String getLc() {
            return lc;
        }

        public void setLc(String lc) {
            this.lc = lc;
        }

        public String getEty() {
            return ety;
        }

        public void setEty(String ety) {
            this.ety = ety;
        }

        public long getRt() {
            return rt;
        }

        public void setRt(long rt) {
            this.rt = rt;
        }

        public long getEt() {
            return et;
        }

        public void setEt(long et) {
            this.et = et;
        }

        public Map<String, String> getBiz() {
            return biz;
        }

        public void setBiz(Map<String, String> biz) {
            this.biz = biz;
        }
    }
}
