package com.hikvision.ym.analytics.cst;

/**
 * 事件类型: the type string is stored as _event_type and sent as ety.
 */
public enum EventType {
    CLICK("click"),
    ONLINE("online");

    private final String type;

    EventType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
