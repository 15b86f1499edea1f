package com.hikvision.logisticscloud.http.builder;

import com.hikvision.logisticscloud.http.request.OkHttpRequest;

/**
 * Collects what a request needs; build() makes the request that execute() sends.
 */
public abstract class OkHttpRequestBuilder {
    protected String url;

    public OkHttpRequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    public abstract OkHttpRequest build();
}
