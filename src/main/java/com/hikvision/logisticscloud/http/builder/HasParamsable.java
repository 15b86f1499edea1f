/*
 * Lets a request builder take string parameters, each call returning an OkHttpRequestBuilder.
 */
package com.hikvision.logisticscloud.http.builder;

import java.util.Map;

public interface HasParamsable
{
    OkHttpRequestBuilder params(Map<String, String> params);
    OkHttpRequestBuilder addParams(String key, String val);
}
