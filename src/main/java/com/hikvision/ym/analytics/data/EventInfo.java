/*
 * Plain holder of one stored event: its row id, code, type, business field, status and two
 * timestamps, each with a getter and a setter, plus a toString that prints every field.
 */
package com.hikvision.ym.analytics.data;

/**
 * 事件信息: one row of an event table.
 */
public class EventInfo extends BaseEvent {

    private long id;
    private String eventCode;
    /**
     * Held as a String rather than EventType, so it carries the type text itself, such as click.
     */
    private String eventType;
    private String eventBiz;
    private int status;
    /**
     * Both times are longs; the code here does not fix their unit.
     */
    private long eventTime;
    private long reportTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventBiz() {
        return eventBiz;
    }

    public void setEventBiz(String eventBiz) {
        this.eventBiz = eventBiz;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public long getReportTime() {
        return reportTime;
    }

    public void setReportTime(long reportTime) {
        this.reportTime = reportTime;
    }

    @Override
    public String toString() {
        // The string fields are wrapped in single quotes and the numbers are not, so a null string
        // field prints as 'null'.
        return "EventInfo{id=" + id + ", eventCode='" + eventCode + "', eventType='" + eventType
                + "', eventBiz='" + eventBiz + "', status=" + status + ", eventTime=" + eventTime
                + ", reportTime=" + reportTime + '}';
    }
}
