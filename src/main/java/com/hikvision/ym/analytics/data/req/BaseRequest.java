/*
 * Empty serializable parent of the request bodies, giving them a common type.
 */
package com.hikvision.ym.analytics.data.req;

import java.io.Serializable;

/**
 * For: 请求实体基类
 */
public class BaseRequest implements Serializable {

    private static final long serialVersionUID = 8869655757196629339L;

    public BaseRequest() {

    }
}
