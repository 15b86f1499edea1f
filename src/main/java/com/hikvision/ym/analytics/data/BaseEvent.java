/*
 * Empty serializable parent for event classes, adding no fields or behavior.
 */
package com.hikvision.ym.analytics.data;

import java.io.Serializable;

/**
 * 事件基础类
 */
public class BaseEvent implements Serializable {

    private static final long serialVersionUID = -7155505909075945462L;

    public BaseEvent (){
    }
}
